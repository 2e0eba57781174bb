/*
 * Admin screen for one sensor, keyed by a String id, that binds to SensorService from onStart to
 * onStop and maps menu items to service calls. Connect, disconnect, forget and share each look the
 * sensor up by id first and do nothing when the service or the sensor is missing; forget then
 * closes the screen. Refresh only asks the service to notify its update listeners, and operations
 * opens a dialog without using the service.
 */
package com.torrolix.and.gliderun;

import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.fragment.SensorAdminFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.SensorOperationsDialogFragment;
import com.torrolix.and.util.Share;

public class SensorAdminActivity extends AbstractTopActivity {
    private static final String TAG = "SensorAdminActivity";
    /**
     * Created anew in onStart and unbound in onStop; menu actions read its service field.
     */
    private ServiceBinder<SensorService> serviceConnection;

    @Override
    public final String getArgumentKey() {
        return "com.torrolix.and.gliderun.id";
    }

    @Override
    public final String getFragmentClassName() {
        return SensorAdminFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sensor_admin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh binder each start pairs with the unbind in onStop, and neither callback adds
        // behavior of its own.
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


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // May be null, so each service action checks it yet still returns true to consume the
        // item.
        SensorService service = serviceConnection.service;
        switch (item.getItemId()) {
            case R.id.action_sensor_connect:
                if (service != null) {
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
            case R.id.action_sensor_forget:
                if (service != null) {
                    TrackSensor sensor = service.findSensor((String) getValue("com.torrolix.and.gliderun.id"));
                    if (sensor != null) {
                        service.forgetSensor(sensor);
                        finish();
                    }
                }
                return true;
            case R.id.action_sensor_operations:
                // The dialog is shown under its own TAG through the support fragment manager and
                // does not touch the bound service.
                new SensorOperationsDialogFragment().show(getSupportFragmentManager(), SensorOperationsDialogFragment.TAG);

                return true;
            case R.id.action_sensor_refresh:
                if (service != null) {
                    // Refresh is only a notification to the service's update listeners; nothing is
                    // fetched in this activity.
                    service.notifyUpdateListeners();
                }
                return true;
            case R.id.action_sensor_share:
                if (service != null) {
                    TrackSensor sensor = service.findSensor((String) getValue("com.torrolix.and.gliderun.id"));
                    if (sensor != null) {
                        // Builds the report text from getSummary, with its two flags set to false
                        // and true, and hands it to Share.sendEmail with this activity as context.
                        // Without a found sensor, nothing is sent.
                        Share.sendEmail("contact@mail.example", "Sensor report", service.getSummary(sensor, false, true), this);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
