/*
 * Alarm setup screen for one sensor, keyed by the String id that SensorActivity forwards. It shows
 * the alarm fragment, inflates its menu and holds a SensorService binding from onStart to onStop,
 * but handles no menu items itself.
 */
package com.torrolix.and.gliderun;

import android.view.Menu;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.fragment.SensorAlarmFragment;

public class SensorAlarmActivity extends AbstractTopActivity {
    private static final String TAG = "SensorAlarmActivity";
    private ServiceBinder<SensorService> serviceConnection;

    @Override
    public final String getArgumentKey() {
        return "com.torrolix.and.gliderun.id";
    }

    @Override
    public final String getFragmentClassName() {
        return SensorAlarmFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor_alarm, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on each start so the unbind in onStop acts on the binder from the same start;
        // this activity never reads the service itself.
        serviceConnection = new ServiceBinder<SensorService>(SensorService.class, this) {
            @Override
            public final void onServiceConnected(SensorService service) {
                super.onServiceConnected(service);
            }

            @Override
            public final void onServiceDisconnected(SensorService service) {
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        serviceConnection.unbind(this);
    }
}
