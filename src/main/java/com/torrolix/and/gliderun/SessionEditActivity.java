/*
 * Session editor that picks one of three edit fragments and menus from a display mode read before
 * the fragment loads, then reacts to two navigation targets after the base navigation runs.
 * SessionDetailActivity sends mode 0 or 2. An unknown mode falls back to the finished-session
 * editor and inflates no menu of its own.
 */
package com.torrolix.and.gliderun;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.view.fragment.SessionManualEditFragment;
import com.torrolix.and.gliderun.view.fragment.SessionTrackedFinishedEditFragment;
import com.torrolix.and.gliderun.view.fragment.SessionTrackedTrackingEditFragment;

public class SessionEditActivity extends AbstractTopActivity {

    private static final String TAG = "SessionEditActivity";
    private int displayMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.general_setup);
    }

    @Override
    public final void loadFragment(Bundle savedIntanceState) {
        // Set before super.loadFragment so the mode is in place before the base loads its
        // fragment; a missing value defaults to 0.
        displayMode = (Integer) ArgumentReader.getSerializableOrDefault("com.torrolix.and.gliderun.session_display_mode", savedIntanceState, getIntent(), 0);

        super.loadFragment(savedIntanceState);
    }

    @Override
    public final String getArgumentKey() {
        return "com.torrolix.and.gliderun.id";
    }

    // display modes: 0 finished tracked session, 1 session being tracked, 2 manual session
    @Override
    public final String getFragmentClassName() {
        switch (displayMode) {
            case 0:
                return SessionTrackedFinishedEditFragment.class.getName();
            case 1:
                return SessionTrackedTrackingEditFragment.class.getName();
            case 2:
                return SessionManualEditFragment.class.getName();
        }
        // Any mode outside 0 to 2 uses the finished-session editor.
        return SessionTrackedFinishedEditFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Modes 0 and 2 share the generic edit menu; an unknown mode adds nothing here.
        switch (displayMode) {
            case 0:
                getMenuInflater().inflate(R.menu.menu_generic_edit, menu);

                break;
            case 1:
                getMenuInflater().inflate(R.menu.menu_session_tracking_edit, menu);
                break;
            case 2:
                getMenuInflater().inflate(R.menu.menu_generic_edit, menu);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void navigateTo(NavItem selectedItem, boolean closeCurrentActivity, Boolean newTask) {
        // Base navigation runs first. The handling below then either opens the equipment list or,
        // for tracking, sets MainActivity.displayedItem to the tracking item and closes this
        // editor.
        super.navigateTo(selectedItem, closeCurrentActivity, newTask);

        if ("NAV_ITEM_PREFIX_PERSONAL_PROFILE_EQUIPMENTS".equals(selectedItem.name)) {
            Intent intent = new Intent();
            intent.setClass(this, EquipmentListActivity.class);
            startActivity(intent);
        } else if ("NAV_ITEM_PREFIX_TRACKING".equals(selectedItem.name)) {
            MainActivity.displayedItem = NavItems.findByName("NAV_ITEM_PREFIX_TRACKING");
            finish();
        }
    }


}
