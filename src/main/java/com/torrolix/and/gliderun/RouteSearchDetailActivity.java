/*
 * Hosts RouteSearchDetailFragment with its own options menu, and names the route's origin URL as
 * the argument key the base activity works with.
 */
package com.torrolix.and.gliderun;

import android.view.Menu;
import android.view.MenuInflater;

import com.torrolix.and.gliderun.view.fragment.RouteSearchDetailFragment;

public class RouteSearchDetailActivity extends AbstractTopActivity {
	private static final String TAG = RouteSearchDetailActivity.class.getSimpleName();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_route_search_detail, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final String getFragmentClassName() {
		return RouteSearchDetailFragment.class.getName();
	}

	@Override
	public final String getArgumentKey() {
		return "com.torrolix.and.gliderun.track_route_origin_url";
	}

}
