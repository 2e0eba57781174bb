/*
 * Shows one route across stats, map and plot pages, with an options menu that depends on the page
 * currently shown. The user can mark the route as active, which stores its id under the
 * track_route_active setting. The select and discard items are refreshed from that setting and the
 * database each time the menu is built. They are also refreshed whenever that setting changes,
 * through a preferences listener that is registered in onCreate and removed in onDestroy.
 */
package com.torrolix.and.gliderun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.gliderun.view.fragment.RouteStatsFragment;
import com.torrolix.and.gliderun.view.fragment.SessionMapFragment;
import com.torrolix.and.gliderun.view.fragment.SessionPlotFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.SessionPlotConfigDialogFragment;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

public class RouteDetailActivity extends AbstractTrackDetailActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String TAG = RouteDetailActivity.class.getSimpleName();

	/**
	 * Kept so updateMenuIcons can refresh these items later; each is null when the menu for the
	 * current page has no such item.
	 */
	private MenuItem selectItem;

	private MenuItem discardItem;

	public RouteDetailActivity() {
	}

	@Override
	public final void onAdapterReady(FragmentPagerAdapter adapter) {
		// The pages are added in this order: stats, then map, then plot.
		adapter.addPage(R.string.general_stats, RouteStatsFragment.class.getName());
		adapter.addPage(R.string.general_map, SessionMapFragment.class.getName());
		adapter.addPage(R.string.general_plot, SessionPlotFragment.class.getName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String currentPage = ViewUtils.getCurrentPage(pagerAdapter, viewPager, RouteStatsFragment.class.getName());

		// The menu resource follows the current page; any page other than map or plot, including
		// stats, gets the plain route menu.
		if (SessionMapFragment.class.getName().equals(currentPage)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_route_detail_map, menu);
		}
		else if (SessionPlotFragment.class.getName().equals(currentPage)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_route_detail_plot, menu);
		}
		else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_route_detail, menu);
		}
		// findItem returns null when the inflated menu lacks the item, and updateMenuIcons checks
		// for that before using either field.
		selectItem = menu.findItem(R.id.action_track_route_select);
		discardItem = menu.findItem(R.id.action_track_route_discard);

		updateMenuIcons();

		return super.onCreateOptionsMenu(menu);
	}

	private void updateMenuIcons() {
		// With no route id available, the icons are left as inflated.
		Integer id = (Integer) getValue("com.torrolix.and.gliderun.id");
		if (id == null) {
			return;
		}
		if (selectItem != null) {
			// The filled bookmark means this route is the active one; -1 is the default when no
			// active route is stored, so the outline icon is shown.
			if (AppSettings.readInt("track_route_active", -1) == id) {
				selectItem.setIcon(R.drawable.ic_fa_bookmark);
			}
			else {
				selectItem.setIcon(R.drawable.ic_fa_bookmark_o);
			}
		}

		if (discardItem != null) {
			// Discard is enabled only when the route exists in the database and is not a session.
			TrackActivity a = DataAccess.getInstance().getTrackActivityById(id);
			ViewUtils.setMenuItemEnabled(discardItem, a != null && !a.isSession());
		}

	}

	@Override
	public final String getFragmentClassName() {
		return RouteStatsFragment.class.getName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// Toggles the active route: selecting the already-active route clears the setting to
			// -1, and any other id replaces it; e.g. stored 7 with id 7 gives -1, and stored 3
			// with id 7 gives 7.
			case R.id.action_track_route_select: {
				Integer id = (Integer) getValue("com.torrolix.and.gliderun.id");

				if (id != null) {
					if (AppSettings.readInt("track_route_active", -1) == id) {
						AppSettings.putInt("track_route_active", -1);
					}
					else {
						// The icons are not changed here; they are refreshed when
						// onSharedPreferenceChanged sees this key change.
						AppSettings.putInt("track_route_active", id);
					}
				}
				return true;
			}

			case R.id.action_track_route_settings_plot: {
				MetricType[] metricTypes = MetricType.values();
				// The dialog gets every MetricType value together with the session_plot_config key
				// and two false flags.
				SessionPlotConfigDialogFragment df = SessionPlotConfigDialogFragment
						.newInstance("session_plot_config", metricTypes, false, false);
				df.show(getSupportFragmentManager(), SessionPlotConfigDialogFragment.TAG);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.session_route);
		// Registered here and removed in onDestroy, so changes to the active route update the
		// bookmark icon for as long as the screen exists.
		AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the active-route key matters here; changes to any other preference are ignored.
		if ("track_route_active".equals(key)) {
			updateMenuIcons();
		}
	}
}
