/*
 * Lists the sensors known to SensorService and lets the user switch each one on or off for
 * tracking, open one in SensorActivity, or start SensorsDiscoveryActivity from the floating
 * button. Each onResume creates a new ServiceBinder, which registers this fragment as a sensor
 * listener once connected and builds the list once bound; onPause clears the refresh listener and
 * unbinds, which removes the sensor listener again. Service events, pull-to-refresh and binding
 * all lead to updateSensorList. That method reads the sorted sensors from the service, then posts
 * to the main looper to filter and re-sort them and swap in a new adapter. The serviceBinder field
 * is shared by the list build, the row toggles and the lifecycle methods, and its service is null
 * until the connection exists.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorActivity;
import com.torrolix.and.gliderun.SensorsDiscoveryActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.view.fragment.util.SwipeRefreshListFragment;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SensorsSetupListFragment extends SwipeRefreshListFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, SensorListener {

    private static final String TAG = "SensorsSetupListFragment";
    private FloatingActionButton floatingActionButton;

    /**
     * Replaced on every onResume and unbound in onPause; code that reads its service field must
     * treat null as "not connected yet" and do nothing.
     */
    ServiceBinder<SensorService> serviceBinder;
    /**
     * Reloaded from settings on each resume; when true, rows backed by an AbstractSensor get an
     * extra small bracketed suffix with the known-sensor flag and the sensor's debug info.
     */
    boolean sensorOperationsEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);


        //FAB-------------
        setHasOptionsMenu(true);
        // The floating button layout is inflated into the superclass's contentView so it sits over
        // the list, and it is then found through the returned root view.
        inflater.inflate(R.layout.widget_floating_action_button, (ViewGroup) contentView);
        floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        floatingActionButton.setDrawable(getResources().getDrawable(R.drawable.ic_action_new_inverse));
        floatingActionButton.setOnClickListener(this);
        //FAB-------------
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list view only exists after onCreateView has returned, so the button is attached to
        // it here and not at creation time.
        floatingActionButton.attachToListView(getListView());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Swipe-to-refresh is switched off while paused, so a refresh cannot run against the
        // binder that is being unbound on the next line.
        setOnRefreshListener(null);
        serviceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        setOnRefreshListener(this);

        // The refresh spinner stays on until the first list build in updateSensorList calls
        // setRefreshing(false).
        setRefreshingLater(true);
        sensorOperationsEnabled = AppSettings.getBoolean2("sensor_operations_enabled", false);
        // The callbacks keep listener registration balanced: onServiceConnected adds this fragment
        // as a sensor listener, onServiceUnbound removes it, and onServiceBound triggers the first
        // list build.
        serviceBinder = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceConnected(SensorService service) {
                super.onServiceConnected(service);

                service.addSensorListener(SensorsSetupListFragment.this);
            }

            @Override
            public void onServiceBound(SensorService service) {
                updateSensorList();
            }

            @Override
            public void onServiceUnbound(SensorService service) {
                service.removeSensorListener(SensorsSetupListFragment.this);
            }
        };
        getListView().setOnItemClickListener(this);
    }

    protected void updateSensorList() {
        // Service callbacks can arrive after the fragment has been detached, when getActivity and
        // resources are no longer usable.
        if (!isAdded()) {
            return;
        }

        final SensorService service = serviceBinder.service;
        if (service == null) {
            return;
        }

        // The sensor list is taken on the calling thread, which may be a service thread, and all
        // view work is posted to the main looper below.
        final List<TrackSensor> sensors = service.sortedSensors();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed between the post and this run, so nothing is
                // touched in that case.
                if (getView() != null) {
                    // The list state is saved before the adapter is replaced and restored
                    // afterwards, so a refresh keeps the scroll position instead of jumping to the
                    // top.
                    Parcelable state = getListView().onSaveInstanceState();
                    SensorsSetupListFragment.this.setListAdapter(new SelectableArrayAdapter<TrackSensor>(getActivity(), R.layout.list_item_sensor, getSelectableSensors(sensors)) {
                        @Override
                        public void bindView(View view, TrackSensor sensor, int position) {
                            TextView labelView = (TextView) view.findViewById(R.id.list_item_sensor_data);
                            ImageView stateView = (ImageView) view.findViewById(R.id.list_item_sensor_state);
                            TextView titleView = (TextView) view.findViewById(R.id.list_item_sensor_family);
                            ProgressBar progressView = (ProgressBar) view.findViewById(R.id.indicator_progress);
                            CompoundButton enabledView = (CompoundButton) view.findViewById(R.id.list_item_sensor_enabled);
                            // Rows are recycled, so the old listener is removed first; otherwise
                            // setChecked below would call setSensorEnabled with the value for
                            // another sensor.
                            enabledView.setOnCheckedChangeListener(null);
                            boolean loading;

                            Sensor sensor2 = sensor.sensorManager;

                            // Each badge follows one capability query on sensorManager; a null
                            // sensorManager hides all of them, and the altitude badge is always
                            // hidden.
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_location), sensor2 != null && sensor2.supportsTemperature());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_pedometer), sensor2 != null && sensor2.supportsSpeed());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_heart_rate), sensor2 != null && sensor2.supportsPower());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_cadence), sensor2 != null && sensor2.supportsCadence());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_orientation), sensor2 != null && sensor2.supportsCalories());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_power), sensor2 != null && sensor2.supportsHeartRate());
                            ViewUtils.setViewVisible(view.findViewById(R.id.sensor_type_altitude), false);


                            // The row icon comes from the TrackSensor's own state, while the text
                            // label and the progress spinner use the state of its sensorManager.
                            SensorState state = sensor.getSensorState();
                            stateView.setImageDrawable(SensorsSetupListFragment.this.getResources().getDrawable(state.iconRes));
                            StringBuilder builder = new StringBuilder();
                            // The text is built as HTML for Html.fromHtml, for example
                            // "<big>LABEL</big><br/><small><b>STATE</b></small>", with the state
                            // label upper-cased in the default locale.
                            builder.append("<big>");
                            builder.append(sensor.getTrackSensorManagerLabel(getActivity()));
                            builder.append("</big>").append("<br/>");

                            SensorState connectionState = sensor.sensorManager.getState();
                            builder.append("<small><b>");
                            builder.append(SensorsSetupListFragment.this.getString(connectionState.labelRes).toUpperCase(Locale.getDefault()));
                            if (sensorOperationsEnabled) {
                                if (sensor.sensorManager instanceof AbstractSensor) {
                                    AbstractSensor s = (AbstractSensor) sensor.sensorManager;

                                    builder.append("<small> [kn=" + serviceBinder.service.isKnownSensor(sensor.getId()) + ", " + s.getDebugInfo() + "]</small>");
                                }
                            }
                            builder.append("</b></small>");
                            labelView.setText(Html.fromHtml(builder.toString()));
                            // The progress bar spins only in CONNECTING or CONNECTING_WAIT; every
                            // other state leaves it non-indeterminate.
                            loading = SensorState.CONNECTING.equals(connectionState) || SensorState.CONNECTING_WAIT.equals(connectionState);
                            progressView.setIndeterminate(loading);
                            {
                                titleView.setText(Html.fromHtml((sensor.sensorManager).getConnectionType() + "<br/><small>" + String.valueOf((sensor.sensorManager).getSensorName()) + "</small>"));
                            }
                            enabledView.setChecked(sensor.useForTracking);
                            enabledView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                                    // The service is read when the switch is toggled, not when the
                                    // row is bound, because the binder may have lost it since
                                    // then; a null service drops the change.
                                    SensorService service = serviceBinder.service;
                                    if (service == null) {
                                        return;
                                    }
                                    service.setSensorEnabled(sensor, checked);
                                }
                            });
                        }
                    });
                    getListView().onRestoreInstanceState(state);
                    setRefreshing(false);
                }
            }


        });
    }

    /**
     * Sensors of family INT that are needed and in state NO are left out. The rest are sorted so
     * that sensors in state NO come last, then INT sensors after all other families, then by
     * label. For example, a Bluetooth sensor and an INT sensor in the same state sort with the
     * Bluetooth one first.
     */
    private List<TrackSensor> getSelectableSensors(List<TrackSensor> sensors) {
        List<TrackSensor> selectableSensors = new ArrayList<>();
        for (TrackSensor trackSensor : sensors) {
            if (trackSensor.getSensorFamily().equals(ConnectionType.INT) && trackSensor.isNeeded() && trackSensor.getSensorState().equals(SensorState.NO)) {
                continue;
            }
            selectableSensors.add(trackSensor);
        }
        Collections.sort(selectableSensors, new Comparator<TrackSensor>() {
            @Override
            public int compare(TrackSensor o1, TrackSensor o2) {
                //Status:

                if (!o1.getSensorState().equals(o2.getSensorState())) {
                    // State only matters when exactly one of the two is NO; two different states
                    // that are both not NO fall through to the family check.
                    if (SensorState.NO.equals(o1.getSensorState())) {
                        return 1;
                    } else if (SensorState.NO.equals(o2.getSensorState())) {
                        return -1;
                    }
                }

                if (!o1.getSensorFamily().equals(o2.getSensorFamily())) {
                    if (ConnectionType.INT.equals(o1.getSensorFamily())) {
                        return 1;
                    } else if (ConnectionType.INT.equals(o2.getSensorFamily())) {
                        return -1;
                    }
                }
                // Labels are compared with String.compareTo, so the order is case-sensitive.
                return o1.getTrackSensorManagerLabel(getActivity()).compareTo(o2.getTrackSensorManagerLabel(getActivity()));
            }
        });
        return selectableSensors;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSensor(SensorService service) {
        // This may be called from a service thread; updateSensorList posts its view work to the
        // main looper.
        updateSensorList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are the TrackSensor objects that updateSensorList passed to the
        // SelectableArrayAdapter.
        TrackSensor ts = (TrackSensor) getListAdapter().getItem(position);


        Intent intent = new Intent();
        intent.setClass(getActivity(), SensorActivity.class);

        // The sensor id is passed under this extra key so SensorActivity can open that sensor.
        intent.putExtra("com.torrolix.and.gliderun.id", ts.getId());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        updateSensorList();
    }


    @Override
    public void onClick(View v) {
        // Only the floating button is handled, so clicks from any other view are ignored.
        if (v.getId() == R.id.floating_action_button) {
            startActivity(new Intent(getContext(), SensorsDiscoveryActivity.class));
        }
    }
}
