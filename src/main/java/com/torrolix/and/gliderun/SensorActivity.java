/*
 * Binds to SensorService between onStart and onStop and routes menu actions either to other sensor
 * screens, passing the same sensor id along, or to the bound service. Each service action looks
 * the sensor up again by id on every tap, so a sensor the service cannot find is simply ignored.
 * Forget also closes the screen, since the sensor it shows is gone.
 */
package com.torrolix.and.gliderun;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.fragment.SensorFragment;

/**
 * Detail screen for one sensor, identified by the String id under "com.torrolix.and.gliderun.id".
 * Connect, disconnect and forget act on that sensor through SensorService.
 */
public class SensorActivity extends AbstractTopActivity {
    private static final String TAG = "SensorActivity";
    /**
     * Recreated in each onStart and unbound in onStop; its service field is what the menu actions
     * read.
     */
    private ServiceBinder<SensorService> serviceConnection;

    @Override
    public final String getArgumentKey() {
        return "com.torrolix.and.gliderun.id";
    }

    @Override
    public final String getFragmentClassName() {
        return SensorFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new binder per start keeps each binding paired with the unbind in onStop. The
        // connected callback only defers to the base binder, and disconnection does nothing.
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
        // Ends the binding made in onStart.
        serviceConnection.unbind(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read once per tap. It can be null, so every service action below checks it and still
        // returns true, consuming the item without effect.
        SensorService service = serviceConnection.service;
        switch (item.getItemId()) {
            case R.id.action_sensor_alarm:
                Intent intentAlarm = new Intent();
                intentAlarm.setClass(this, SensorAlarmActivity.class);
                // The id is forwarded as a String under the same key, so the alarm screen opens
                // for the same sensor.
                intentAlarm.putExtra("com.torrolix.and.gliderun.id", (String) getValue("com.torrolix.and.gliderun.id"));
                startActivity(intentAlarm);

                return true;
            case R.id.action_notification_setup:
                // The notification list declares no argument key, so no sensor id is passed.
                Intent intentNotifications = new Intent(this, SensorNotificationListActivity.class);
                startActivity(intentNotifications);

                return true;
            case R.id.action_sensor_connect:
                if (service != null) {
                    // A null result skips the action, and the item is still consumed.
                    TrackSensor sensor = service.findSensor((String) getValue("com.torrolix.and.gliderun.id"));
                    if (sensor != null) {
                        service.connectSensor(sensor);
                    }
                }
                return true;
            case R.id.action_sensor_disconnect:
                if (service != null) {
                    TrackSensor sensor = service.findSensor((String) getValue("com.torrolix.and.gliderun.id"));
                    if (sensor != null) {
                        service.disconnectSensor(sensor);
                    }
                }
                return true;
            case R.id.action_sensor_admin:
                Intent intentAdmin = new Intent();
                intentAdmin.setClass(this, SensorAdminActivity.class);
                intentAdmin.putExtra("com.torrolix.and.gliderun.id", (String) getValue("com.torrolix.and.gliderun.id"));
                startActivity(intentAdmin);

                return true;

            case R.id.action_sensor_forget:
                if (service != null) {
                    TrackSensor sensor = service.findSensor((String) getValue("com.torrolix.and.gliderun.id"));
                    if (sensor != null) {
                        service.forgetSensor(sensor);
                        // The screen closes only after the sensor is forgotten; if the lookup
                        // fails, the screen stays open.
                        finish();
                    }
                }
                return true;
            default:
                // Any other item goes to the base activity's handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
