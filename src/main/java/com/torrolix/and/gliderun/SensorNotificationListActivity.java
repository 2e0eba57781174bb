/*
 * List of sensor notifications with no argument key; its menu opens the notification preferences.
 */
package com.torrolix.and.gliderun;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.SensorNotificationListFragment;

public class SensorNotificationListActivity extends AbstractTopActivity {
    private static final String TAG = "SensorNotificationListActivity";


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notification_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Starts the preferences screen, then still returns the base handler's result rather
            // than true.
            case R.id.action_notification_preferences:
                Intent intent = new Intent(this, PreferencesNotificationActivity.class);
                startActivity(intent);
                break;
        }
        // Every item, handled here or not, reaches the base handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getArgumentKey() {
        return null;
    }

    @Override
    public final String getFragmentClassName() {
        return SensorNotificationListFragment.class.getName();
    }
}
