/*
 * Tabbed routes screen with two pages, the routes list and a route search, which are added to the
 * pager once the adapter is ready. The options menu is chosen from whichever page is current, and
 * the routes page is the fallback.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.RoutesFragment;
import com.torrolix.and.gliderun.view.fragment.RoutesSearchFragment;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.util.ViewUtils;

public class RoutesActivity extends AbstractTopTabbedActivity {
    private static final String TAG = ActivityStatsDayPlotActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.routes_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The third argument names RoutesFragment as the fallback page, the same class that
        // getFragmentClassName returns as the default.
        String currentPageClass = ViewUtils.getCurrentPage(pagerAdapter, viewPager, RoutesFragment.class.getName());

        // Any page other than the routes list gets the search menu, and with only two pages that
        // is the search page.
        if (RoutesFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_routes, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_route_search_list, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final void onAdapterReady(FragmentPagerAdapter pagerAdapter) {
        // The order of the addPage calls fixes the tab order: routes first, search second.
        pagerAdapter.addPage(R.string.routes_title, RoutesFragment.class.getName());
        pagerAdapter.addPage(R.string.routes_search_title, RoutesSearchFragment.class.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getArgumentKey() {
        return null;
    }

    @Override
    public final String getFragmentClassName() {
        return RoutesFragment.class.getName();
    }

}
