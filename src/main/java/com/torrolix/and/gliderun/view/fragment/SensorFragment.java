/*
 * Shows the live state and readings of one sensor, looked up by an id from the fragment arguments
 * through a bound SensorService, and lets the user change that sensor's settings. Each onResume
 * reads the id and builds a ServiceBinder. When the service binds, the fragment draws the screen,
 * registers itself as a sensor listener and starts a timer; the timer and sensor callbacks both
 * post a redraw to the main looper. The redraw shows or hides each section depending on which
 * interfaces the sensor's manager implements. The toggle and click handlers cast the manager to
 * the matching interface and write the user's choice back. onPause stops the timer and unbinds.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrolix.and.gliderun.PreferencesNotificationActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SensorAlarmActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.domain.service.sensor.PowerSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDevice;
import com.torrolix.and.gliderun.domain.service.sensor.SensorMetrics;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.UiSensor;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.ui.picker.DialogUtil;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for swipe refresh, clicks, toggle changes and service updates, so each
 * handler tells its sources apart by comparing the event's view with the view fields assigned in
 * onCreateView.
 */
public class SensorFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, SensorListener {
	static final String TAG = "SensorFragment";

	/**
	 * Read again on each onResume; findSensor looks the sensor up by it, and the alarm screen
	 * receives it as an extra.
	 */
	private String sensorId;
	/**
	 * Null until the first onResume, which findSensor checks for; replaced on every resume and
	 * unbound on every pause.
	 */
	private ServiceBinder<SensorService> serviceBinder;
	private View rootView;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Set when the service binds and cancelled and cleared in onPause, so it is non-null only
	 * between a bind and the next pause.
	 */
	Timer refreshTimer;
	private View locationContainer;
	private View uiContainer;
	private View notifyContainer;
	private View heartRateContainer;
	private View powerContainer;
	/**
	 * Filled in by onCreateOptionsMenu; updateUi shows it only for a manager that is a
	 * SensorCallback.
	 */
	private MenuItem notificationMenuItem;
	private View synchronizeContainer;
	/**
	 * Filled in by onCreateOptionsMenu; updateUi shows it only for a manager that is a
	 * SensorConfig.
	 */
	private MenuItem alarmMenuItem;
	private View cyclingCadenceContainer;
	private View alarmsContainer;
	private View stepsContainer;
	private CompoundButton notifySystemSend;
	private CompoundButton synchronizeEnabled;
	private TextView latitudeData;
	private TextView longitudeData;
	private TextView heartRateData;
	private TextView stepsData;
	private TextView stepGoalData;
	private CompoundButton stepMonitorToggle;
	private CompoundButton heartRateContinuousToggle;
	private CompoundButton heartRateSleepToggle;
	private TextView powerData;
	private TextView crankCadenceData;
	private TextView wheelCadenceData;
	private TextView crankRevolutionsData;
	private TextView wheelRevolutionsData;
	private TextView alarmsData;
	private TextView synchronizeData;
	private CompoundButton sensorEnabled;
	private TextView sensorData;
	private CompoundButton uiHeartRateToggle;
	private CompoundButton uiDateToggle;
	private CompoundButton uiStepsToggle;
	private CompoundButton uiDistanceToggle;
	private CompoundButton uiCaloriesToggle;
	private CompoundButton uiBatteryToggle;
	private TextView sensorFamilyData;
	private TextView batteryData;
	private ProgressBar progressIndicator;
	private ImageView sensorStateIcon;

	/**
	 * Returns null when the binder, its service or the id is missing, so every caller must handle
	 * null. Callers that also need the service read serviceBinder.service again after a non-null
	 * result; at the moment findSensor ran, that field was non-null.
	 */
	private TrackSensor findSensor() {
		SensorService service;

		if (serviceBinder == null) {
			return null;
		}

		service = serviceBinder.service;

		return (service == null||sensorId==null) ? null : service.findSensor(sensorId);
	}

	@Override
	public void onRefresh() {
		synchronize();
	}

	/**
	 * Picks one action for a found sensor and does nothing when none is found. An unavailable
	 * manager is handed to the service to connect. An available ManagedSensor that is not already
	 * syncing starts a sync only if the sensor is used for tracking; otherwise a toast may be
	 * shown. Any other available manager, including one already syncing, just makes the service
	 * notify its update listeners.
	 */
	private void synchronize() {
		TrackSensor sensor = findSensor();
		if (sensor != null) {
			SensorService service = serviceBinder.service;

			Sensor sensorManager = sensor.sensorManager;
			if (sensorManager.isAvailable()) {
				if (sensorManager instanceof ManagedSensor && !((ManagedSensor) sensorManager).isSyncing()) {
					if (sensor.useForTracking) {
						((ManagedSensor) sensorManager).startSync();
					}
					else {
						// The toast shows unless this setting has been turned off, because a
						// missing setting counts as true.
						if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
							Toaster.showToast(getContext().getString(R.string.general_syncronize) + " " + getContext().getString(R.string.general_disabled));
						}
					}
				}
				else {
					service.notifyUpdateListeners();
				}
			}
			else {
				service.connectSensor(sensor);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The spinner turns on at once. The next updateUi that finds the sensor sets it from the
		// connecting and syncing states, so it stays on while either is true.
		if (item.getItemId() == R.id.action_sensor_refresh) {
			swipeRefresh.setRefreshing(true);
			synchronize();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dispatches by the identity of the toggled button. Each branch looks the sensor up again, so
	 * a toggle flipped while the service is unbound or the sensor is gone changes nothing.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (notifySystemSend.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				// Turning notifications on while the global wearable notification setting is off,
				// which is the default, offers to open the notification preferences. The sensor
				// setting below is applied whether or not the dialog is accepted.
				if (isChecked && !AppSettings.getBoolean2("notification_wearable_enable", false)) {
					new AlertDialog.Builder(getActivity()).setMessage(getActivity().getResources().getString(R.string.notification_wearable_enable_dialog_message)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button can be pressed after the fragment has left its activity,
							// so the activity is fetched again at click time and checked for null.
							FragmentActivity activity = getActivity();
							if (activity != null) {
								Intent localIntent = new Intent(activity, PreferencesNotificationActivity.class);
								startActivity(localIntent);
							}
						}
					}).setNegativeButton(android.R.string.no, null).show();
				}
				((SensorCallback) sensor.sensorManager).setSystemNotificationEnabled(isChecked);
				// Turning notifications on for a sensor that reports isNeeded while disconnected
				// also resets its manager; in any other state nothing further happens.
				if (isChecked && sensor.isNeeded() && SensorState.DISCONNECTED.equals(sensor.getSensorState())) {
					sensor.sensorManager.reset();
				}
			}
		}
		else if (synchronizeEnabled.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((ManagedSensor) sensor.sensorManager).setSyncEnabled(isChecked);

			}
		}
		else if (stepMonitorToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((SensorDataSource) sensor.sensorManager).setStepMonitorEnabled(isChecked);
			}
		}
		else if (heartRateSleepToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((SensorStatus) sensor.sensorManager).setSleepMonitorEnabled(isChecked);
			}
		}
		else if (heartRateContinuousToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((SensorStatus) sensor.sensorManager).setContinuousMonitorEnabled(isChecked);
			}
		}
		else if (sensorEnabled.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			// This branch needs the service itself, not only the sensor, so it reads the service
			// with its own null checks.
			SensorService service = serviceBinder!=null?serviceBinder.service:null;
			if (sensor != null&&service != null) {
				service.setSensorEnabled(sensor, isChecked);
			}
		}
		else if (uiBatteryToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setBatteryShown(isChecked);
			}
		}
		else if (uiCaloriesToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setCaloriesShown(isChecked);
			}
		}
		else if (uiStepsToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setStepsShown(isChecked);
			}
		}
		else if (uiDistanceToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setDistanceShown(isChecked);
			}
		}
		else if (uiDateToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setDateShown(isChecked);
			}
		}
		else if (uiHeartRateToggle.equals(buttonView)) {
			TrackSensor sensor = findSensor();
			if (sensor != null) {
				((UiSensor) sensor.sensorManager).setHeartRateShown(isChecked);
			}
		}
	}

	/**
	 * Every click is ignored while the sensor cannot be found, including the alarm link.
	 */
	@Override
	public void onClick(View v) {
		TrackSensor sensor = findSensor();
		if (sensor == null) {
			return;
		}

		Sensor sensorManager = sensor.sensorManager;

		if (sensorStateIcon.equals(v)) {
			// The state icon acts only in the DISCONNECTED state, where it resets the manager; a
			// tap in any other state does nothing.
			if (sensor.getSensorState().equals(SensorState.DISCONNECTED)) {
				sensor.sensorManager.reset();
			}
		}
		else if (alarmsData.equals(v)) {
			Intent notificationIntent = new Intent();
			notificationIntent.setClass(getContext(), SensorAlarmActivity.class);
			// The alarm screen gets the id under the same key this fragment reads its own id from.
			notificationIntent.putExtra("com.torrolix.and.gliderun.id", sensorId);
			startActivity(notificationIntent);
		}
		else if (stepGoalData.equals(v)) {
			// The picker opens only while the manager is available. It starts at the current goal
			// and passes the chosen number to setStepGoal. updateUi attaches this click listener
			// only when the goal is editable.
			if (sensorManager.isAvailable()) {
				final SensorDataSource dataSource = (SensorDataSource) sensorManager;
				DialogUtil.showNumberPicker(dataSource.getStepGoal(), number -> dataSource.setStepGoal(number), getActivity());
			}
		}
		else if (stepsData.equals(v)) {
			if (sensorManager.isAvailable()) {
				final SensorDataSource dataSource = (SensorDataSource) sensorManager;
				// Steps are a long but the picker takes an int, so the count is narrowed before it
				// is shown.
				DialogUtil.showNumberPicker((int) dataSource.getSteps(), number -> dataSource.setSteps(number), getActivity());
			}
		}
		else if (heartRateData.equals(v)) {
			// heart rate has no click action
		}
	}

	/**
	 * Keeps references to the two menu items so updateUi can show or hide them for each sensor
	 * type.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		alarmMenuItem = menu.findItem(R.id.action_sensor_alarm);
		notificationMenuItem = menu.findItem(R.id.action_notification_setup);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is built and every view
		// field stays null.
		if (container == null) {
			return null;
		}
		// Without this the fragment receives neither onCreateOptionsMenu nor
		// onOptionsItemSelected.
		setHasOptionsMenu(true);

		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_sensor, container, false);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
		swipeRefresh.setOnRefreshListener(this);

		sensorData = (TextView) rootView.findViewById(R.id.sensor_data);

		sensorData = (TextView) rootView.findViewById(R.id.sensor_data);
		sensorFamilyData = (TextView) rootView.findViewById(R.id.sensor_family);

		sensorStateIcon = (ImageView) rootView.findViewById(R.id.sensor_state);
		// Only the state icon, enable switch, heart rate, alarm and sync views get listeners here.
		// The step fields, the monitor toggles and the UI toggles are wired in updateUi, once the
		// manager's type is known.
		sensorStateIcon.setOnClickListener(this);

		progressIndicator = (ProgressBar) rootView.findViewById(R.id.indicator_progress);

		sensorEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_enabled);
		sensorEnabled.setOnCheckedChangeListener(this);
		batteryData = (TextView) rootView.findViewById(R.id.sensor_stats_battery);
		stepsContainer = rootView.findViewById(R.id.sensor_stats_step_container);
		stepsData = (TextView) rootView.findViewById(R.id.sensor_stats_step);
		stepGoalData = (TextView) rootView.findViewById(R.id.sensor_step_goal);
		stepMonitorToggle = (CompoundButton) rootView.findViewById(R.id.sensor_step_monitor);
		heartRateContainer = rootView.findViewById(R.id.sensor_stats_heart_rate_container);
		heartRateData = (TextView) rootView.findViewById(R.id.sensor_stats_heart_rate);
		heartRateData.setOnClickListener(this);
		heartRateContinuousToggle = (CompoundButton) rootView.findViewById(R.id.sensor_heart_rate_monitor_continuous);
		heartRateSleepToggle = (CompoundButton) rootView.findViewById(R.id.sensor_heart_rate_monitor_sleep);
		powerContainer = rootView.findViewById(R.id.sensor_stats_power_container);
		powerData = (TextView) rootView.findViewById(R.id.sensor_stats_power);
		cyclingCadenceContainer = rootView.findViewById(R.id.sensor_stats_cycling_cadence_container);
		crankCadenceData = (TextView) rootView.findViewById(R.id.sensor_stats_cycling_crank_cadence);
		wheelCadenceData = (TextView) rootView.findViewById(R.id.sensor_stats_cycling_wheel_cadence);
		crankRevolutionsData = (TextView) rootView.findViewById(R.id.sensor_stats_cycling_crank_revolutions);
		wheelRevolutionsData = (TextView) rootView.findViewById(R.id.sensor_stats_cycling_wheel_revolutions);
		locationContainer = rootView.findViewById(R.id.sensor_location_container);
		latitudeData = (TextView) rootView.findViewById(R.id.sensor_latitude);
		longitudeData = (TextView) rootView.findViewById(R.id.sensor_longitude);
		notifyContainer = rootView.findViewById(R.id.sensor_notify_container);
		notifySystemSend = (CompoundButton) rootView.findViewById(R.id.sensor_notify_system_send);
		alarmsContainer = rootView.findViewById(R.id.sensor_alarms_container);
		alarmsData = (TextView) rootView.findViewById(R.id.sensor_alarms_data);
		alarmsData.setOnClickListener(this);

		synchronizeContainer = rootView.findViewById(R.id.sensor_synchronize_container);
		synchronizeData = (TextView) rootView.findViewById(R.id.sensor_synchronize_data);
		synchronizeEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_synchronize_enabled);
		synchronizeEnabled.setOnCheckedChangeListener(this);

		uiContainer = rootView.findViewById(R.id.sensor_ui_container);
		uiHeartRateToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_heart_rate_enabled);
		uiDateToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_date_enabled);
		uiStepsToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_steps_enabled);
		uiDistanceToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_distance_enabled);
		uiCaloriesToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_calories_enabled);
		uiBatteryToggle = (CompoundButton) rootView.findViewById(R.id.sensor_ui_battery_enabled);

		return rootView;
	}

	/**
	 * Ends everything started by onResume and the bind. Stopping the spinner here means a
	 * pull-to-refresh still running does not carry over to the next resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		swipeRefresh.setRefreshing(false);
		// A cancelled Timer cannot be scheduled again, so it is cancelled, purged and cleared, and
		// onServiceBound builds a new one.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		// Relies on onResume having created serviceBinder before this pause.
		serviceBinder.unbind(getActivity());
	}

	@Override
    public void onResume() {
        super.onResume();

        // The id is read before the binder is built, so it is already set when onServiceBound
        // calls updateUi.
        sensorId = ArgumentReader.getStringArgument("com.torrolix.and.gliderun.id", this);
        // A new binder is needed each time because onPause unbinds the previous one.
        serviceBinder = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceUnbound(SensorService service) {
                super.onServiceUnbound(service);

                service.removeSensorListener(SensorFragment.this);
            }

            @Override
            public void onServiceBound(SensorService service) {
                // The first draw runs straight away rather than waiting up to five seconds for the
                // first timer tick.
                updateUi();

                // This listener is removed in onServiceUnbound, so it stays registered only while the
                // fragment is bound.
                service.addSensorListener(SensorFragment.this);

                // The timer thread is named after TAG. Its first run is after 5000 ms and then
                // every 5000 ms, and each run only posts an update, because views may only be
                // touched on the main thread.
                refreshTimer = new Timer(TAG);
                refreshTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        scheduleUiUpdate();
                    }
                }, 5000, 5000);
            }
        };
    }

	@Override
	public final void onSensor(SensorService service) {
		scheduleUiUpdate();
	}

    /**
     * This is reached both directly from onServiceBound and through posted updates, and the lock on the
     * fragment keeps those runs from overlapping.
     */
    synchronized final void updateUi() {
        // A posted update can arrive after the fragment is detached, when getString and
        // getResources would throw, so it returns before touching anything.
        if (!isAdded()) {
            return;
        }
        TrackSensor sensor = findSensor();
        if (sensor != null) {
            sensor.sensorManager.isAvailable();
            SensorState sensorState = sensor.getSensorState();

            String sensorLabel = sensor.getTrackSensorManagerLabel(getActivity());
            // The state label is upper-cased in the default locale and shrunk by two nested small
            // tags, so it appears as a smaller second line under the sensor label.
            String stateLabel = "<small><small>" + getString(sensorState.labelRes).toUpperCase(Locale.getDefault()) + "</small></small>";
            sensorData.setText(Html.fromHtml(sensorLabel + "<br/>" + stateLabel));
            // Only the two connecting states make the progress bar indeterminate; the same flag
            // later keeps the swipe spinner on.
            boolean indeterminate = SensorState.CONNECTING.equals(sensorState) || SensorState.CONNECTING_WAIT.equals(sensorState);
            progressIndicator.setIndeterminate(indeterminate);

            // String.valueOf turns a null sensor name into the text null instead of throwing.
            sensorFamilyData.setText(Html.fromHtml(sensor.sensorManager.getConnectionType() + "<br/><small>" + String.valueOf(sensor.sensorManager.getSensorName()) + "</small>"));
            sensorStateIcon.setImageDrawable(getResources().getDrawable(sensorState.iconRes));
            // The enable switch keeps the listener set in onCreateView, so when the stored value
            // differs from the switch this call also runs onCheckedChanged and calls
            // service.setSensorEnabled.
            sensorEnabled.setChecked(sensor.useForTracking);

            Sensor sensorManager = sensor.sensorManager;
            // Each type row is shown from one supports flag of the manager, exactly as paired
            // here; the altitude row is always hidden.
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_location), sensorManager != null && sensorManager.supportsTemperature());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_pedometer), sensorManager != null && sensorManager.supportsSpeed());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_heart_rate), sensorManager != null && sensorManager.supportsPower());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_cadence), sensorManager != null && sensorManager.supportsCadence());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_orientation), sensorManager != null && sensorManager.supportsCalories());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_power), sensorManager != null && sensorManager.supportsHeartRate());
            ViewUtils.setViewVisible(rootView.findViewById(R.id.sensor_type_altitude), false);

            // The steps section needs both the SensorDataSource type and supportsSpeed; if either
            // is missing, the whole container is hidden.
            if ((sensorManager instanceof SensorDataSource) && sensorManager.supportsSpeed()) {
	            final SensorDataSource dataSource = (SensorDataSource) sensorManager;
	            long steps = dataSource.getSteps();
                // The edit icon and click listener are only ever added here, never removed, so
                // once shown they stay on these views for the life of the view.
                if (dataSource.isStepsEditable()) {
                    stepsData.setOnClickListener(this);
                    stepsData.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_edit, 0);
                }
                // A negative count means there is no value and is shown as three dashes; for
                // example, -1 shows as --- and 0 shows as 0.
                stepsData.setText(steps >= 0 ? String.valueOf(steps) : "---");

                if (dataSource.isStepGoalEditable()) {
                    stepGoalData.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_edit, 0);
                    stepGoalData.setOnClickListener(this);
                }
                int stepGoal = dataSource.getStepGoal();
                stepGoalData.setText(stepGoal >= 0 ? String.valueOf(stepGoal) : "---");

	            if (dataSource.hasStepMonitor()) {
                    // The listener is attached before setChecked, so whenever the stored value
                    // differs from the button's current state, this update also runs
                    // onCheckedChanged and writes the value back to the sensor. The same holds for
                    // the other toggles wired here, except notifySystemSend.
                    stepMonitorToggle.setOnCheckedChangeListener(this);
                    stepMonitorToggle.setChecked(dataSource.isStepMonitorEnabled());
                } else {
                    ViewUtils.setViewVisible(stepMonitorToggle, false);
                }
                ViewUtils.setViewVisible(stepsContainer, true);
            } else {
                ViewUtils.setViewVisible(stepsContainer, false);
            }

            if (sensorManager instanceof SensorMetrics && sensorManager.supportsCadence()) {
                final SensorMetrics sensorMetrics = (SensorMetrics) sensorManager;
                double crankCadence = sensorMetrics.getCrankCadence();
                // Cadence uses Double.MIN_VALUE, the smallest positive double, as its no-value
                // marker, so only that exact value shows dashes and a negative cadence is printed
                // as a number.
                crankCadenceData.setText(crankCadence != Double.MIN_VALUE?String.valueOf(crankCadence):"---");
                double wheelCadence = sensorMetrics.getWheelCadence();
                wheelCadenceData.setText(wheelCadence != Double.MIN_VALUE?String.valueOf(wheelCadence):"---");

                long crankRevolutions = sensorMetrics.getCrankRevolutions();
                // Revolutions use the same rule as steps: below zero shows dashes.
                crankRevolutionsData.setText(crankRevolutions>=0?String.valueOf(crankRevolutions):"---");
                long wheelRevolutions = sensorMetrics.getWheelRevolutions();
                wheelRevolutionsData.setText(wheelRevolutions>=0?String.valueOf(wheelRevolutions):"---");

                ViewUtils.setViewVisible(cyclingCadenceContainer, true);
            } else {
                ViewUtils.setViewVisible(cyclingCadenceContainer, false);
            }

            if (sensorManager instanceof PowerSource && sensorManager.supportsHeartRate()) {
                final PowerSource powerSource = (PowerSource) sensorManager;
                int power = powerSource.getPower();
                powerData.setText(power>=0?String.valueOf(power):"---");
                ViewUtils.setViewVisible(powerContainer, true);
            } else {
                ViewUtils.setViewVisible(powerContainer, false);
            }

            if (sensorManager instanceof SensorStatus && sensorManager.supportsPower()) {
                final SensorStatus sensorStatus = (SensorStatus) sensorManager;
                heartRateData.setText(Html.fromHtml(HeartRateUnit.formatWithUnit(sensorStatus.getHeartRate(), true, true, null)));

                // A monitor toggle is wired and set only when the sensor reports that monitor;
                // otherwise the toggle is hidden and the rest of the heart rate section stays
                // visible.
                if (sensorStatus.hasSleepMonitor()) {
                    heartRateSleepToggle.setOnCheckedChangeListener(this);
                    heartRateSleepToggle.setChecked(sensorStatus.isSleepMonitorEnabled());
                } else {
                    ViewUtils.setViewVisible(heartRateSleepToggle, false);
                }

	            if (sensorStatus.hasContinuousMonitor()) {
                    heartRateContinuousToggle.setOnCheckedChangeListener(this);
                    heartRateContinuousToggle.setChecked(sensorStatus.isContinuousMonitorEnabled());
                } else {
                    ViewUtils.setViewVisible(heartRateContinuousToggle, false);
                }

	            ViewUtils.setViewVisible(heartRateContainer, true);
            } else {
                ViewUtils.setViewVisible(heartRateContainer, false);
            }

            if (sensorManager instanceof SensorCount) {
                final SensorCount sensorCount = (SensorCount) sensorManager;
                // Concatenating the Spanned from Html.fromHtml into a string keeps only its text
                // and drops any styling, so the line reads as the label, a space and the formatted
                // percentage.
                batteryData.setText(String.valueOf(getString(R.string.sensor_battery) + " " + Html.fromHtml(TextFormat.formatWithUnitSymbol(sensorCount.getBatteryLevel(), "%"))));
	            ViewUtils.setViewVisible(batteryData, true);
            } else {
                ViewUtils.setViewVisible(batteryData, false);
            }

            if (sensorManager instanceof SensorCallback) {
                final SensorCallback callback = (SensorCallback) sensorManager;
                // Removing the listener around setChecked keeps a redraw from running
                // onCheckedChanged, which could open the wearable dialog or reset the sensor on
                // every refresh.
                notifySystemSend.setOnCheckedChangeListener(null);
                notifySystemSend.setChecked(callback.isSystemNotificationEnabled());
                notifySystemSend.setOnCheckedChangeListener(this);
                ViewUtils.setViewVisible(notifyContainer, true);
                ViewUtils.setMenuItemVisible(notificationMenuItem, true);
            } else {
	            ViewUtils.setViewVisible(notifyContainer, false);
	            ViewUtils.setMenuItemVisible(notificationMenuItem, false);
            }

            if ((sensorManager instanceof SensorDevice) && sensorManager.supportsTemperature()) {
	            final SensorDevice sensorDevice = (SensorDevice) sensorManager;

                // The location comes from onCleared; a null result blanks both fields but still
                // shows the section.
                Location location = sensorDevice.onCleared();
                if (location != null) {
	                // FORMAT_SECONDS gives degrees, minutes and seconds separated by colons, so
	                // 12.5 degrees comes out as 12, 30 and 0 seconds, and a negative coordinate
	                // keeps its minus sign.
	                String longitudeDms = Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
	                String latitudeDms = Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
	                latitudeData.setText(latitudeDms);
	                longitudeData.setText(longitudeDms);
                } else {
	                latitudeData.setText("");
	                longitudeData.setText("");
                }
	            ViewUtils.setViewVisible(locationContainer, true);
            } else {
	            ViewUtils.setViewVisible(locationContainer, false);
            }

            // The alarm rows and the alarm menu item appear together, and only for a SensorConfig
            // manager.
            if (sensorManager instanceof SensorConfig) {
                final SensorConfig sensorSetup = (SensorConfig) sensorManager;
                alarmsData.setText(Html.fromHtml(sensorSetup.getAlarmSummary()));
	            ViewUtils.setViewVisible(alarmsContainer, true);
	            ViewUtils.setMenuItemVisible(alarmMenuItem, true);
            } else {
	            ViewUtils.setViewVisible(alarmsContainer, false);
	            ViewUtils.setMenuItemVisible(alarmMenuItem, false);
            }

            if (sensorManager instanceof UiSensor) {
                final UiSensor uiSensor = (UiSensor) sensorManager;
                uiBatteryToggle.setOnCheckedChangeListener(this);
                uiBatteryToggle.setChecked(uiSensor.isBatteryShown());

                uiCaloriesToggle.setOnCheckedChangeListener(this);
                uiCaloriesToggle.setChecked(uiSensor.isCaloriesShown());

                uiStepsToggle.setOnCheckedChangeListener(this);
                uiStepsToggle.setChecked(uiSensor.isStepsShown());

                uiDistanceToggle.setOnCheckedChangeListener(this);
                uiDistanceToggle.setChecked(uiSensor.isDistanceShown());

                uiDateToggle.setOnCheckedChangeListener(this);
                uiDateToggle.setChecked(uiSensor.isDateShown());

                uiHeartRateToggle.setOnCheckedChangeListener(this);
                uiHeartRateToggle.setChecked(uiSensor.isHeartRateShown());
                ViewUtils.setViewVisible(uiContainer, true);
            } else {
	            ViewUtils.setViewVisible(uiContainer, false);
            }

            // Stays false for a manager that is not a ManagedSensor, so then only the connecting
            // states keep the spinner on.
            boolean synchronizing = false;
            if (sensorManager instanceof ManagedSensor) {
                final ManagedSensor ss = (ManagedSensor) sensorManager;
                // synchronizeEnabled keeps the listener set in onCreateView, so when the stored
                // value differs this call also runs onCheckedChanged and writes it back through
                // setSyncEnabled.
                synchronizeEnabled.setChecked(ss.isSyncEnabled());
                synchronizeData.setText(Html.fromHtml(ss.getSyncSummary()));
	            ViewUtils.setViewVisible(synchronizeContainer, true);
	            synchronizing = ss.isSyncing();
            } else {
	            ViewUtils.setViewVisible(synchronizeContainer, false);
            }

            // For example, a connected sensor that is not syncing turns the spinner off, so a
            // manual refresh stops spinning at the first redraw after its sync ends.
            swipeRefresh.setRefreshing(indeterminate || synchronizing);
        }
    }

	/**
	 * Posts through a new Handler on the main looper, so it can be called from the timer thread or
	 * any other thread. The update runs later, in turn with other main-thread work, and any
	 * exception it throws is caught inside the posted run, so one failed redraw does not crash the
	 * app.
	 */
	final void scheduleUiUpdate() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					updateUi();
				}
				catch (Exception e) {
					// errors while refreshing the view are ignored
				}
			}
		});
	}

}
