/*
 * Setup screen for session analytics that reads its config under the same key as the analytics
 * screen; save simply closes it.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.SessionsAnalyticsSetupFragment;

public class SessionsAnalyticsSetupActivity extends AbstractTopTabbedActivity {
    private static final String TAG = "SessionsAnalyticsSetupActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.session_analytics);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sessions_analytics_setup, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Save only finishes the activity. No data is written in this method, and the base
            // handler's result is still returned.
            case R.id.action_save:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getArgumentKey() {
        // Same config key as SessionsAnalyticsActivity, so both screens read one argument name.
        return "com.torrolix.and.gliderun.session_analytics_config";
    }

    @Override
    public final String getFragmentClassName() {
        return SessionsAnalyticsSetupFragment.class.getName();
    }
}
