/*
 * Handles the save action of a tracked-session editor by calling saveAndClose and returning false,
 * and passes every other menu item to the superclass.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.view.MenuItem;

import com.torrolix.and.gliderun.R;

public class SessionTrackedFinishedEditFragment extends AbstractSessionTrackedEditFragment {

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean exitEditor = false;

        switch (item.getItemId()) {
        case R.id.action_save:
            saveAndClose();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return exitEditor;
    }
}
