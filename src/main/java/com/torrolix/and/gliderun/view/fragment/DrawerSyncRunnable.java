/*
 * Runnable that calls syncState on the fragment's drawer toggle so its indicator matches the
 * drawer's current state.
 */
package com.torrolix.and.gliderun.view.fragment;

public final class DrawerSyncRunnable implements Runnable {
    final NavigationDrawerFragment fragment;

    public DrawerSyncRunnable(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.drawerToggle.syncState();
    }
}
