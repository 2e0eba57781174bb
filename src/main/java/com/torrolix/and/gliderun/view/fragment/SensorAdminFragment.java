/*
 * Shows an HTML summary of one sensor whose id comes from the fragment arguments. In onResume it
 * binds the sensor service, fills in the summary once bound and registers as a sensor listener;
 * onPause unbinds, which removes the listener. Each onSensor callback recomputes the summary on
 * the main thread the same way, reading the service from the binder rather than from the callback
 * argument.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

public class SensorAdminFragment extends Fragment implements SensorListener {
    private static final String TAG = "SensorAdminFragment";
    private TextView summaryView;
    private String sensorId;

    private ServiceBinder<SensorService> sensorBinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container, no view is created.
        if (container == null) {
            return null;
        }

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_sensor_admin, container, false);

        summaryView = (TextView) rootView.findViewById(R.id.sensor_summary);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem sensorOperation = menu.findItem(R.id.action_sensor_operations);
        // The operations menu item is enabled only when the app setting is on, and the setting
        // defaults to off.
        boolean sensorOperationsEnabled = AppSettings.getBoolean2("sensor_operations_enabled", false);
        ViewUtils.setMenuItemEnabled(sensorOperation, sensorOperationsEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The id is read again on each resume; a null id leaves the summary unchanged.
        sensorId = ArgumentReader.getStringArgument("com.torrolix.and.gliderun.id", this);
        sensorBinder = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceUnbound(SensorService service) {
                super.onServiceUnbound(service);
                service.removeSensorListener(SensorAdminFragment.this);
            }

            @Override
            public void onServiceBound(SensorService service) {
                // The summary is written only while the fragment is attached and a sensor with
                // this id is found, but the listener is registered in every case.
                if (SensorAdminFragment.this.isAdded()) {
                    SensorService sensorService = SensorAdminFragment.this.sensorBinder.service;
                    if (sensorService != null) {
                        TrackSensor sensor = null;

                        if (sensorId != null && sensorService != null) {
                            TrackSensor operator = sensorService.findSensor(SensorAdminFragment.this.sensorId);
                            if (operator!= null) {
                                sensor = operator;
                            }
                        }
                        if (sensor != null) {
                            // The second argument is always true and the third follows whether the
                            // app is debuggable; the result is parsed as HTML.
                            summaryView.setText(Html.fromHtml(sensorService.getSummary(sensor, true, AppUtils.isDebuggable())));
                        }
                    }
                }

                service.addSensorListener(SensorAdminFragment.this);
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding also removes this listener through onServiceUnbound. The binder is created in
        // onResume, so this call depends on onResume having run first.
        sensorBinder.unbind(getActivity());
    }

    @Override
    public void onSensor(SensorService sensorService) {
        // Posts to the main looper so the TextView is updated on the UI thread, whichever thread
        // calls onSensor.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked inside the posted task, because the fragment can be detached between the
                // callback and the run.
                if (SensorAdminFragment.this.isAdded()) {
                    // Reads the service from the binder, which may be unset if it was unbound in
                    // the meantime; the callback's own argument is not used.
                    SensorService sensorService = SensorAdminFragment.this.sensorBinder.service;
                    if (sensorService != null) {
                        TrackSensor sensor = null;

                        if (sensorId != null && sensorService != null) {
                            TrackSensor operator = sensorService.findSensor(SensorAdminFragment.this.sensorId);
                            if (operator!= null) {
                                sensor = operator;
                            }
                        }
                        if (sensor != null) {
                            summaryView.setText(Html.fromHtml(sensorService.getSummary(sensor, true, AppUtils.isDebuggable())));
                        }
                    }
                }
            }
        };

        handler.post(r);
    }
}
