/*
 * Analytics screen keyed by the session analytics config argument, with a menu whose discard item
 * closes it.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.SessionsAnalyticsFragment;

public class SessionsAnalyticsActivity extends AbstractTopTabbedActivity {
    private static final String TAG = "SessionsAnalyticsActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.session_analytics);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sessions_analytics, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Discard finishes the activity but still returns the base handler's result rather
            // than true.
            case R.id.action_item_discard:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public final String getArgumentKey() {
        // Shares this key with the setup screen, so both read the same config argument name.
        return "com.torrolix.and.gliderun.session_analytics_config";
    }

    @Override
    public final String getFragmentClassName() {
        return SessionsAnalyticsFragment.class.getName();
    }
}
