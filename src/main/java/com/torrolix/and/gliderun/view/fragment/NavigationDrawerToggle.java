/*
 * Drawer toggle that refreshes the host activity's options menu each time the drawer opens or
 * closes, so NavigationDrawerFragment.onCreateOptionsMenu can switch between the empty menu and
 * the normal one. On the first open it also sets the fragment's drawerLearned flag and saves it
 * under the "navigation_drawer_learned" preference.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;

import com.torrolix.and.gliderun.R;

public final class NavigationDrawerToggle extends ActionBarDrawerToggle {
    final NavigationDrawerFragment fragment;
    public NavigationDrawerToggle(NavigationDrawerFragment fragment, Activity activity, DrawerLayout drawerLayout) {
        // The two string resources are the accessibility descriptions announced for opening and
        // closing the drawer.
        super(activity, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        this.fragment = fragment;
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        // Skipped when the fragment is no longer added, since it then has no activity to refresh.
        if (!this.fragment.isAdded()) {
            return;
        }
        this.fragment.getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        if (!this.fragment.isAdded()) {
            return;
        }
        // Only the first open writes the preference; later opens see the flag already true.
        if (!this.fragment.drawerLearned) {
            this.fragment.drawerLearned = true;
            // commit writes synchronously, so the flag is stored before the menu refresh.
            PreferenceManager.getDefaultSharedPreferences(this.fragment.getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
        }
        this.fragment.getActivity().supportInvalidateOptionsMenu();
    }


}
