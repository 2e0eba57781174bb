package com.torrolix.and.gliderun;

import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.SensorsDiscoveryFragment;

/**
 * Lists the sensors found nearby. Its menu's add action is handled by the fragment.
 */
public class SensorsDiscoveryActivity extends AbstractTopActivity {
    private static final String TAG = "SensorsDiscoveryActivity";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensors_discovery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final String getArgumentKey() {
        return null;
    }

    @Override
    public final String getFragmentClassName() {
        return SensorsDiscoveryFragment.class.getName();
    }
}
