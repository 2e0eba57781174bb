/*
 * Single-page screen that hosts the routes list fragment and declares no argument key.
 */
package com.torrolix.and.gliderun;

import com.torrolix.and.gliderun.view.fragment.RoutesListFragment;

public class RoutesListActivity extends AbstractTopActivity {

    @Override
    public final String getArgumentKey() {
        return null;
    }

    @Override
    public final String getFragmentClassName() {
        return RoutesListFragment.class.getName();
    }

}
