/*
 * Tabbed synchronization screen with three pages, one per sync target, added in tab order. The
 * options menu follows the current page, with the first page as the fallback.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.SynchronizeFitnessSyncerFragment;
import com.torrolix.and.gliderun.view.fragment.SynchronizeGliderunServerFragment;
import com.torrolix.and.gliderun.view.fragment.SynchronizeGoogleFitFragment;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.util.ViewUtils;

public class SynchronizeActivity extends AbstractTopTabbedActivity {
    private static final String TAG = "SynchronizeActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.general_syncronize);
    }

    @Override
    public final void onAdapterReady(FragmentPagerAdapter pagerAdapter) {
        // The order of these calls is the tab order, and the first page matches
        // getFragmentClassName.
        pagerAdapter.addPage(R.string.synchronize_fitnesssyncer, SynchronizeFitnessSyncerFragment.class.getName());
        pagerAdapter.addPage(R.string.synchronize_googlefit, SynchronizeGoogleFitFragment.class.getName());
        pagerAdapter.addPage(R.string.synchronize_gliderunserver, SynchronizeGliderunServerFragment.class.getName());
    }

    @Override
    public final String getFragmentClassName() {
        return SynchronizeFitnessSyncerFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The first page's class is passed as the fallback, matching getFragmentClassName.
        String currentPageClass = ViewUtils.getCurrentPage(pagerAdapter, viewPager, SynchronizeFitnessSyncerFragment.class.getName());

        // Each page has its own menu. A class matching none of the three adds nothing here before
        // the base call.
        if (SynchronizeGoogleFitFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_synchronize_googlefit, menu);
        }else if (SynchronizeFitnessSyncerFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_synchronize_fitnesssyncer, menu);
        }else if (SynchronizeGliderunServerFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_synchronize_gliderunserver, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public final String getArgumentKey() {
        return null;
    }


}
