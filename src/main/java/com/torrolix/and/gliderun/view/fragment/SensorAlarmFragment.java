/*
 * Lets the user view and change the alarm settings of one sensor that is reached through a bound
 * SensorService: sixteen numbered alarm rows plus sedentary, hydration and disconnection sections.
 * onResume reads the sensor id argument and creates a fresh ServiceBinder. Once the binder is
 * bound, refreshAlarms fills the views from the sensor's SensorConfig, and later sensor events
 * from the service run it again on the main thread. The save menu item reads the visible rows and
 * sections back, pushes them to the SensorConfig, calls applyAlarms and finishes the activity.
 * Time fields open TimePickerDialogs instead of taking typed input.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.settings.Options;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class SensorAlarmFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SensorListener {
    /**
     * Tag passed to Logs.logException when an alarm setting string cannot be parsed in
     * refreshAlarms.
     */
    static final String TAG = SensorAlarmFragment.class.getSimpleName();
    /**
     * Read from the fragment arguments on every onResume; while it is null, getCurrentSensor
     * returns null, so nothing is shown or saved.
     */
    private String sensorId;
    /**
     * Created anew in each onResume and unbound in onPause; its service field stays null until the
     * service connects, which getCurrentSensor checks for.
     */
    private ServiceBinder<SensorService> sensorServiceRef;

    /**
     * Built in onCreateView with one row per layout container, in index order; refreshAlarms
     * reassigns each alarmIndex, using -1 for rows beyond the sensor's alarm count.
     */
    private List<AlarmRow> alarmRows;
    private View sedentaryContainer;
    private View hydrationContainer;
    private View disconnectionContainer;
    private View alarmsContainer;

    private CompoundButton sedentaryEnabled;
    private EditText sedentaryIntervalMinutes;
    private EditText sedentaryFrom;
    private EditText sedentaryTo;
    private CompoundButton sedentaryPauseEnabled;
    private EditText sedentaryPauseFrom;
    private EditText sedentaryPauseTo;

    private CompoundButton hydrationEnabled;
    private EditText hydrationFrom;
    private EditText hydrationTo;
    private EditText hydrationPeriod;
    private CompoundButton disconnectionEnabled;

    private View rootView;
    /**
     * Short locale time format used both to write the sedentary and hydration time fields and to
     * parse them back on save, so both sides must keep using this same instance.
     */
    private DateFormat timeFormat = DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

    /**
     * Returns null when the binder has not been created, the service is not yet connected, or no
     * sensor id is set; otherwise it returns whatever findSensor gives, which may also be null, so
     * every caller checks for null.
     */
    private TrackSensor getCurrentSensor() {
        if (sensorServiceRef == null) {
            return null;
        }

        SensorService sensorService = sensorServiceRef.service;
        if (sensorService == null || sensorId == null) {
            return null;
        } else {
            return sensorService.findSensor(sensorId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save path: if there is no sensor or its manager is not a SensorConfig, nothing is
        // written, but the activity is still finished below.
        if (item.getItemId() == R.id.action_save) {
            TrackSensor sensor = getCurrentSensor();
            if (sensor != null) {
                Sensor sensorManager = sensor.sensorManager;
                if (sensorManager instanceof SensorConfig) {
                    SensorConfig wsensor = (SensorConfig) sensorManager;

                    for (AlarmRow alarmRow : alarmRows) {
                        // Rows marked -1 by refreshAlarms have no matching alarm slot on the
                        // sensor and are skipped.
                        if (alarmRow.alarmIndex >= 0) {
                            boolean enabledFlag = alarmRow.enabledCheckBox.isChecked();
                            boolean repeatFlag = alarmRow.repeatCheckBox.isChecked();
                            boolean smartFlag = alarmRow.smartCheckBox.isChecked();
                            boolean mondayFlag = alarmRow.mondayCheckBox.isChecked();
                            boolean tuesdayFlag = alarmRow.tuesdayCheckBox.isChecked();
                            boolean wednesdayFlag = alarmRow.wednesdayCheckBox.isChecked();
                            boolean thursdayFlag = alarmRow.thursdayCheckBox.isChecked();
                            boolean fridayFlag = alarmRow.fridayCheckBox.isChecked();
                            boolean saturdayFlag = alarmRow.saturdayCheckBox.isChecked();
                            boolean sundayFlag = alarmRow.sundayCheckBox.isChecked();
                            // Only the hour and minute of the parsed time of day are used; the
                            // date part of the Calendar does not matter.
                            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(alarmRow.timeText));
                            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);

                            // Argument order is index, enabled, hour, minute, repeat, Monday
                            // through Sunday, and then smart, which comes last even though it is
                            // read third above.
                            wsensor.configure(alarmRow.alarmIndex, enabledFlag, hourOfDay, minute, repeatFlag, mondayFlag, tuesdayFlag, wednesdayFlag, thursdayFlag, fridayFlag, saturdayFlag, sundayFlag, smartFlag);
                        }
                    }
                    // Every sedentary time field falls back to a fixed value when it cannot be
                    // parsed: from 9:00, to 22:00, pause from 9:00, pause to 22:00. For example,
                    // an empty sedentaryTo gives x2 = 22 and y2 = 0. The x fields hold hours and
                    // the y fields hold minutes.
                    if (wsensor.isSedentaryAlarmSupported()) {
                        Options options1 = new Options();
                        options1.lapEnabled = sedentaryEnabled.isChecked();
                        // One Calendar is reused for all four fields; after each setTime only the
                        // hour and minute are read, so values from a previous field cannot leak
                        // into the next.
                        Calendar calendar = Calendar.getInstance();
                        Date fromDate = ViewUtils.parseDate(sedentaryFrom, timeFormat);
                        if (fromDate != null) {
                            calendar.setTime(fromDate);
                            options1.x1 = calendar.get(Calendar.HOUR_OF_DAY);
                            options1.y1 = calendar.get(Calendar.MINUTE);
                        } else {
                            options1.x1 = 9;
                            options1.y1 = 0;
                        }

                        Date toDate = ViewUtils.parseDate(sedentaryTo, timeFormat);
                        if (toDate != null) {
                            calendar.setTime(toDate);
                            options1.x2 = calendar.get(Calendar.HOUR_OF_DAY);
                            options1.y2 = calendar.get(Calendar.MINUTE);
                        } else {
                            options1.x2 = 22;
                            options1.y2 = 0;
                        }

                        options1.extraOn = sedentaryPauseEnabled.isChecked();
                        Date pauseFromDate = ViewUtils.parseDate(sedentaryPauseFrom, timeFormat);

                        if (pauseFromDate != null) {
                            calendar.setTime(pauseFromDate);
                            options1.x3 = calendar.get(Calendar.HOUR_OF_DAY);
                            options1.y3 = calendar.get(Calendar.MINUTE);
                        } else {
                            options1.x3 = 9;
                            options1.y3 = 0;
                        }

                        Date pauseToDate = ViewUtils.parseDate(sedentaryPauseTo, timeFormat);

                        if (pauseToDate != null) {
                            calendar.setTime(pauseToDate);
                            options1.x4 = calendar.get(Calendar.HOUR_OF_DAY);
                            options1.y4 = calendar.get(Calendar.MINUTE);
                        } else {
                            options1.x4 = 22;
                            options1.y4 = 0;
                        }
                        // The typed interval in minutes goes into size through
                        // TimeFormat.parseClamped.
                        options1.size = TimeFormat.parseClamped(ViewUtils.getViewValueOrEmpty(sedentaryIntervalMinutes));
                        wsensor.setSedentaryAlarm(options1);
                    }
                    // The disconnection alarm is a single on/off flag, with no times attached.
                    if (wsensor.isDisconnectionAlarmSupported()) {
                        wsensor.setDisconnectionAlarmEnabled(disconnectionEnabled.isChecked());
                    }

                    // Hydration follows the same pattern as sedentary, with 9:00 and 22:00 as
                    // fallbacks and the typed period stored in size.
                    if (wsensor.isHydrationAlarmSupported()) {
                        Options options2 = new Options();
                        options2.lapEnabled = hydrationEnabled.isChecked();
                        Calendar calendar = Calendar.getInstance();
                        Date fromDate = ViewUtils.parseDate(hydrationFrom, timeFormat);
                        if (fromDate != null) {
                            calendar.setTime(fromDate);
                            options2.x1 = calendar.get(Calendar.HOUR_OF_DAY);
                            options2.y1 = calendar.get(Calendar.MINUTE);
                        } else {
                            options2.x1 = 9;
                            options2.y1 = 0;
                        }

                        Date toDate = ViewUtils.parseDate(hydrationTo, timeFormat);

                        if (toDate != null) {
                            calendar.setTime(toDate);
                            options2.x2 = calendar.get(Calendar.HOUR_OF_DAY);
                            options2.y2 = calendar.get(Calendar.MINUTE);
                        } else {
                            options2.x2 = 22;
                            options2.y2 = 0;
                        }
                        options2.size = TimeFormat.parseClamped(ViewUtils.getViewValueOrEmpty(hydrationPeriod));
                        wsensor.setHydrationAlarm(options2);
                    }
                    // applyAlarms runs after every configure and set call, and it is told whether
                    // the app is debuggable.
                    wsensor.applyAlarms(AppUtils.isDebuggable());
                }
            }

            // The activity finishes whether or not anything was saved.
            getActivity().finish();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each of the six time fields is checked in turn against the clicked view. The dialog is
     * seeded with the field's current hour and minute and runs in 24-hour mode, which is the final
     * true argument.
     */
    @Override
    public void onClick(View v) {
        if (hydrationFrom.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(hydrationFrom));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The chosen time is written back through timeFormat, the same format the save path
            // parses with ViewUtils.parseDate.
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Seconds and milliseconds are zeroed; the date is today's, but only hour and
                    // minute reach the formatted text.
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(hydrationFrom, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }

        // Same picker flow, writing back to the hydration end time.
        if (hydrationTo.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(hydrationTo));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(hydrationTo, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }

        // Same picker flow for the sedentary start time.
        if (sedentaryFrom.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(sedentaryFrom));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(sedentaryFrom, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }

        // Same picker flow for the sedentary end time.
        if (sedentaryTo.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(sedentaryTo));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(sedentaryTo, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }

        // Same picker flow for the sedentary pause start.
        if (sedentaryPauseFrom.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(sedentaryPauseFrom));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(sedentaryPauseFrom, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }
        // Same picker flow for the sedentary pause end.
        if (sedentaryPauseTo.equals(v)) {
            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(sedentaryPauseTo));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    Calendar time = Calendar.getInstance();
                    time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    time.set(Calendar.MINUTE, minute);
                    time.set(Calendar.SECOND, 0);
                    time.set(Calendar.MILLISECOND, 0);
                    ViewUtils.setValue(sedentaryPauseTo, timeFormat.format(time.getTime()));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container there is no view to build, and none of the fields are set.
        if (container == null) {
            return null;
        } else {

            // Needed so the save item reaches onOptionsItemSelected.
            setHasOptionsMenu(true);
            rootView = inflater.inflate(R.layout.fragment_sensor_alarms, container, false);

            alarmsContainer = rootView.findViewById(R.id.sensor_alarms_container);

            alarmRows = new ArrayList<AlarmRow>();

            // List position matches the starting alarmIndex, from 0 to 15; refreshAlarms later
            // maps positions to sensor slots in the same order.
            alarmRows.add(new AlarmRow(0, rootView.findViewById(R.id.sensor_alarm0_container)));
            alarmRows.add(new AlarmRow(1, rootView.findViewById(R.id.sensor_alarm1_container)));
            alarmRows.add(new AlarmRow(2, rootView.findViewById(R.id.sensor_alarm2_container)));
            alarmRows.add(new AlarmRow(3, rootView.findViewById(R.id.sensor_alarm3_container)));
            alarmRows.add(new AlarmRow(4, rootView.findViewById(R.id.sensor_alarm4_container)));
            alarmRows.add(new AlarmRow(5, rootView.findViewById(R.id.sensor_alarm5_container)));
            alarmRows.add(new AlarmRow(6, rootView.findViewById(R.id.sensor_alarm6_container)));
            alarmRows.add(new AlarmRow(7, rootView.findViewById(R.id.sensor_alarm7_container)));

            alarmRows.add(new AlarmRow(8, rootView.findViewById(R.id.sensor_alarm8_container)));
            alarmRows.add(new AlarmRow(9, rootView.findViewById(R.id.sensor_alarm9_container)));
            alarmRows.add(new AlarmRow(10, rootView.findViewById(R.id.sensor_alarm10_container)));
            alarmRows.add(new AlarmRow(11, rootView.findViewById(R.id.sensor_alarm11_container)));
            alarmRows.add(new AlarmRow(12, rootView.findViewById(R.id.sensor_alarm12_container)));
            alarmRows.add(new AlarmRow(13, rootView.findViewById(R.id.sensor_alarm13_container)));
            alarmRows.add(new AlarmRow(14, rootView.findViewById(R.id.sensor_alarm14_container)));
            alarmRows.add(new AlarmRow(15, rootView.findViewById(R.id.sensor_alarm15_container)));

            sedentaryContainer = rootView.findViewById(R.id.sensor_alarm_sedentary_container);
            hydrationContainer = rootView.findViewById(R.id.sensor_alarm_hydration_container);
            disconnectionContainer = rootView.findViewById(R.id.sensor_alarm_disconnection_container);

            sedentaryEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_alarm_sedentary_enabled);
            // The sedentary interval and the hydration period are typed directly and have no
            // picker.
            sedentaryIntervalMinutes = (EditText) rootView.findViewById(R.id.sensor_alarm_sedentary_interval_minutes);
            sedentaryFrom = (EditText) rootView.findViewById(R.id.sensor_alarm_sedentary_from);
            sedentaryFrom.setOnClickListener(this);
            // With touch focus turned off, a tap on the field goes to the click listener and opens
            // the picker, rather than first taking focus for typing.
            sedentaryFrom.setFocusableInTouchMode(false);
            sedentaryTo = (EditText) rootView.findViewById(R.id.sensor_alarm_sedentary_to);
            sedentaryTo.setOnClickListener(this);
            sedentaryTo.setFocusableInTouchMode(false);
            sedentaryPauseEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_alarm_sedentary_pause_enabled);
            sedentaryPauseFrom = (EditText) rootView.findViewById(R.id.sensor_alarm_sedentary_pause_from);
            sedentaryPauseFrom.setOnClickListener(this);
            sedentaryPauseFrom.setFocusableInTouchMode(false);
            sedentaryPauseTo = (EditText) rootView.findViewById(R.id.sensor_alarm_sedentary_pause_to);
            sedentaryPauseTo.setOnClickListener(this);
            sedentaryPauseTo.setFocusableInTouchMode(false);

            hydrationEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_alarm_hydration_enabled);
            hydrationFrom = (EditText) rootView.findViewById(R.id.sensor_alarm_hydration_from);
            hydrationFrom.setOnClickListener(this);
            hydrationFrom.setFocusableInTouchMode(false);
            hydrationTo = (EditText) rootView.findViewById(R.id.sensor_alarm_hydration_to);
            hydrationTo.setOnClickListener(this);
            hydrationTo.setFocusableInTouchMode(false);
            hydrationPeriod = (EditText) rootView.findViewById(R.id.sensor_alarm_hydration_period);

            disconnectionEnabled = (CompoundButton) rootView.findViewById(R.id.sensor_alarm_disconnection_enabled);


            return rootView;
        }

    }

    @Override
    public void onPause() {
        // The listener is removed in the binder's onServiceUnbound, not here; this needs the
        // sensorServiceRef created in onResume.
        super.onPause();

        sensorServiceRef.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing every row's time text marks the row to be reloaded from the sensor in
        // refreshAlarms. Each resume therefore reloads the rows from the device and drops any
        // unsaved edits. Rows stay hidden until the refresh decides which to show.
        for (AlarmRow alarmRow : alarmRows) {
            alarmRow.timeText.setText("");
            ViewUtils.setViewVisible(alarmRow.container, false);
        }

        sensorId = ArgumentReader.getStringArgument("com.torrolix.and.gliderun.id", this);

        // onServiceConnected registers this fragment for sensor events, onServiceBound runs the
        // first refresh, and onServiceUnbound removes the registration again.
        sensorServiceRef = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SensorService service) {
                super.onServiceConnected(service);
                service.addSensorListener(SensorAlarmFragment.this);
            }

            @Override
            public final void onServiceBound(SensorService service) {
                refreshAlarms();
            }

            @Override
            public final void onServiceUnbound(SensorService service) {
                service.removeSensorListener(SensorAlarmFragment.this);
            }
        };
    }

    /**
     * Synchronized on the fragment, so calls from the bind callback and from the posted onSensor
     * refreshes run one at a time. It returns at once when the fragment is not attached. If there
     * is no current sensor, every view is left exactly as it was.
     */
    synchronized final void refreshAlarms() {
        if (!isAdded()) {
            return;
        }
        boolean showAlarms = false;
        boolean showDisconnectionAlert = false;
        boolean showActivityLap = false;
        boolean showHydrationLap = false;


        TrackSensor sensor = getCurrentSensor();

        if (sensor != null) {
            int alarmCount = 0;

            Sensor sensorManager = sensor.sensorManager;


            if (sensorManager instanceof SensorConfig) {
                SensorConfig wsensor = (SensorConfig) sensorManager;
                showAlarms = true;
                // The sensor's alarm count decides how many of the sixteen rows get a slot.
                alarmCount = wsensor.getAlarmCount();


                if (wsensor.isDisconnectionAlarmSupported()) {
                    showDisconnectionAlert = true;
                }

                if (wsensor.isHydrationAlarmSupported()) {
                    showHydrationLap = true;
                }
                if (wsensor.isSedentaryAlarmSupported()) {
                    showActivityLap = true;
                }
            }

            // Rows are left untouched for sensors without alarm support
            if (showAlarms) {
                // Example: with an alarmCount of 3, rows 0 to 2 get indices 0 to 2 and are shown,
                // while rows 3 to 15 get -1 and are hidden. With a count above 16, only 16 rows
                // are ever shown.
                int alarmIndex = 0;
                for (AlarmRow alarmRow : alarmRows) {
                    if (alarmIndex < alarmCount) {
                        alarmRow.alarmIndex = alarmIndex;
                    } else {
                        alarmRow.alarmIndex = -1;
                    }

                    if (alarmRow.alarmIndex < 0) {
                        ViewUtils.setViewVisible(alarmRow.container, false);
                    } else {
                        ViewUtils.setViewVisible(alarmRow.container, true);
                        // Only rows whose time text is empty are loaded from the sensor. Rows the
                        // user has already filled keep their values when later sensor events
                        // trigger a refresh.
                        if (ViewUtils.getViewValueOrEmpty(alarmRow.timeText).isEmpty()) {
                            // The setting is a comma-separated list: enabled, repeat, Monday
                            // through Sunday, hour, minute, and an optional smart flag at position
                            // 11. A null setting resets the row to its defaults.
                            String as = ((SensorConfig) sensorManager).getAlarmSetting(alarmRow.alarmIndex);

                            if (as == null) {
                                alarmRow.setDefaults();
                            } else {
                                try {
                                    // Fewer than eleven fields, or a non-numeric hour or minute,
                                    // throws here. The error is logged and setDefaults runs, but
                                    // the repeat box keeps any value set before the failure,
                                    // because setDefaults does not touch it.
                                    String params[] = as.split(",");
                                    alarmRow.enabledCheckBox.setChecked(Boolean.parseBoolean(params[0]));
                                    alarmRow.repeatCheckBox.setChecked(Boolean.parseBoolean(params[1]));
                                    alarmRow.mondayCheckBox.setChecked(Boolean.parseBoolean(params[2]));
                                    alarmRow.tuesdayCheckBox.setChecked(Boolean.parseBoolean(params[3]));
                                    alarmRow.wednesdayCheckBox.setChecked(Boolean.parseBoolean(params[4]));
                                    alarmRow.thursdayCheckBox.setChecked(Boolean.parseBoolean(params[5]));
                                    alarmRow.fridayCheckBox.setChecked(Boolean.parseBoolean(params[6]));
                                    alarmRow.saturdayCheckBox.setChecked(Boolean.parseBoolean(params[7]));
                                    alarmRow.sundayCheckBox.setChecked(Boolean.parseBoolean(params[8]));
                                    alarmRow.timeText.setText(TimeFormat.formatClockHm(Integer.parseInt(params[9]), Integer.parseInt(params[10])));
                                    // When the smart field is absent, the smart box keeps its
                                    // current state.
                                    if (params.length >= 12) {
                                        alarmRow.smartCheckBox.setChecked(Boolean.parseBoolean(params[11]));
                                    }
                                } catch (Exception e) {
                                    Logs.logException(TAG, e);
                                    alarmRow.setDefaults();
                                }
                            }
                        }

                        // Runs for every shown row, whether or not it was reloaded, so enable,
                        // visibility and connection state stay in step.
                        alarmRow.updateState();
                    }

                    alarmIndex++;
                }
            }


            // A section is hidden when the sensor lacks support for it, and only supported
            // sections are filled from the sensor below.
            ViewUtils.setViewVisible(alarmsContainer, showAlarms);
            ViewUtils.setViewVisible(disconnectionContainer, showDisconnectionAlert);
            if (showDisconnectionAlert) {
                // Re-read from the sensor on every refresh, so an unsaved toggle is overwritten by
                // the next sensor event.
                disconnectionEnabled.setChecked(((SensorConfig) sensorManager).isDisconnectionAlarmEnabled());
            }

            ViewUtils.setViewVisible(hydrationContainer, showHydrationLap);
            if (showHydrationLap) {
                // Unlike the alarm rows, the hydration fields are rewritten from the sensor on
                // every refresh. x holds the hour and y holds the minute.
                Options hydration = ((SensorConfig) sensorManager).getHydrationAlarm();
                hydrationEnabled.setChecked(hydration.lapEnabled);

                // The Calendar starts at the current time; only hour and minute are replaced
                // before formatting with the short time format.
                Calendar clock = Calendar.getInstance();
                clock.set(Calendar.HOUR_OF_DAY, hydration.x1);
                clock.set(Calendar.MINUTE, hydration.y1);
                hydrationFrom.setText(timeFormat.format(clock.getTime()));

                clock.set(Calendar.HOUR_OF_DAY, hydration.x2);
                clock.set(Calendar.MINUTE, hydration.y2);
                hydrationTo.setText(timeFormat.format(clock.getTime()));

                ViewUtils.setValue(hydrationPeriod, String.valueOf(hydration.size));
            }

            ViewUtils.setViewVisible(sedentaryContainer, showActivityLap);
            if (showActivityLap) {
                Options activity = ((SensorConfig) sensorManager).getSedentaryAlarm();
                sedentaryEnabled.setChecked(activity.lapEnabled);

                ViewUtils.setValue(sedentaryIntervalMinutes, String.valueOf(activity.size));

                // Without pause support, the start, end and pause views are hidden, but they are
                // still filled here and still read back on save.
                boolean activityPauseSupport = ((SensorConfig) sensorManager).isSedentaryPauseSupported();

                ViewUtils.setViewVisible(sedentaryFrom, activityPauseSupport);
                ViewUtils.setViewVisible(sedentaryTo, activityPauseSupport);
                ViewUtils.setViewVisible(sedentaryPauseEnabled, activityPauseSupport);
                ViewUtils.setViewVisible(sedentaryPauseFrom, activityPauseSupport);
                ViewUtils.setViewVisible(sedentaryPauseTo, activityPauseSupport);

                Calendar clock = Calendar.getInstance();
                clock.set(Calendar.HOUR_OF_DAY, activity.x1);
                clock.set(Calendar.MINUTE, activity.y1);
                sedentaryFrom.setText(timeFormat.format(clock.getTime()));
                clock.set(Calendar.HOUR_OF_DAY, activity.x2);
                clock.set(Calendar.MINUTE, activity.y2);
                sedentaryTo.setText(timeFormat.format(clock.getTime()));

                sedentaryPauseEnabled.setChecked(activity.extraOn);

                clock.set(Calendar.HOUR_OF_DAY, activity.x3);
                clock.set(Calendar.MINUTE, activity.y3);
                sedentaryPauseFrom.setText(timeFormat.format(clock.getTime()));

                clock.set(Calendar.HOUR_OF_DAY, activity.x4);
                clock.set(Calendar.MINUTE, activity.y4);
                sedentaryPauseTo.setText(timeFormat.format(clock.getTime()));
            }
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }

    /**
     * Posts the refresh to the main looper because it updates views. Any exception from the
     * refresh is swallowed, so the caller in the service never sees it.
     */
    @Override
    public final void onSensor(SensorService service) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    refreshAlarms();
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Holds the views of one alarm row and the sensor slot it maps to. It enables or disables its
     * controls from the enabled box and the sensor's connection state, and it opens a time picker
     * for its time field.
     */
    final class AlarmRow implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
        int alarmIndex;
        View container;
        CompoundButton enabledCheckBox;
        CheckBox repeatCheckBox;
        CheckBox smartCheckBox;
        CheckBox mondayCheckBox;
        CheckBox tuesdayCheckBox;
        CheckBox wednesdayCheckBox;
        CheckBox thursdayCheckBox;
        CheckBox fridayCheckBox;
        CheckBox saturdayCheckBox;
        CheckBox sundayCheckBox;
        EditText timeText;

        /**
         * Looks up the row's views inside its own container, so all rows can share the same child
         * ids. Only the enabled box and the time field get listeners.
         */
        public AlarmRow(int alarmIndex, View container) {
            super();
            this.alarmIndex = alarmIndex;
            this.container = container;

            enabledCheckBox = (CompoundButton) this.container.findViewById(R.id.sensor_alarm_enable);
            repeatCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_repeat);
            smartCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_smart);
            mondayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_monday);
            tuesdayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_tuesday);
            wednesdayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_wednesday);
            thursdayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_thursday);
            fridayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_friday);
            saturdayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_saturday);
            sundayCheckBox = (CheckBox) this.container.findViewById(R.id.sensor_alarm_sunday);
            timeText = (EditText) this.container.findViewById(R.id.sensor_alarm_time);

            enabledCheckBox.setOnCheckedChangeListener(this);
            timeText.setOnClickListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only toggling the enabled box changes which controls are shown or usable.
            if (enabledCheckBox.equals(buttonView)) {
                updateState();
            }
        }

        @Override
        public void onClick(View v) {
            // A disabled time field ignores taps. It becomes disabled when the alarm is off or the
            // sensor is disconnected.
            if (!timeText.isEnabled()) return;

            Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(timeText));
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            TimePickerDialog tpd1 = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Written with formatClockHm, the same form refreshAlarms uses for row times
                    // and the save path parses with parseTimeOfDay.
                    ViewUtils.setValue(timeText, TimeFormat.formatClockHm(hourOfDay, minute));
                }
            }, hourOfDay, minute, true);
            tpd1.show();
        }

        /**
         * The defaults are: disabled, not smart, every day checked, and the repeat box left
         * unchanged. The time is now plus 8 hours in the locale's medium format; for example,
         * 20:00 becomes 04:00, wrapping past midnight.
         */
        final void setDefaults() {
            enabledCheckBox.setChecked(false);
            smartCheckBox.setChecked(false);
            mondayCheckBox.setChecked(true);
            tuesdayCheckBox.setChecked(true);
            wednesdayCheckBox.setChecked(true);
            thursdayCheckBox.setChecked(true);
            fridayCheckBox.setChecked(true);
            saturdayCheckBox.setChecked(true);
            sundayCheckBox.setChecked(true);
            GregorianCalendar calendar = new GregorianCalendar();
            Date now = new Date();
            calendar.setTime(now);
            calendar.add(GregorianCalendar.HOUR, 8);

            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());

            String formatDateTime = timeFormat.format(calendar.getTime());
            timeText.setText(formatDateTime);
        }

        /**
         * connected comes from the sensor, and features is true only when the sensor is connected
         * and its SensorConfig supports alarm options. The option boxes are visible only when the
         * row is enabled and features is true. They, and the time field, are usable only when the
         * row is enabled and the sensor is connected. For example, a checked row on a disconnected
         * sensor hides its options and locks its time.
         */
        final void updateState() {
            boolean connected = false;
            boolean features = false;
            boolean editable = false;

            TrackSensor sensor = getCurrentSensor();

            if (sensor != null) {
                connected = sensor.sensorManager.isConnected();
                if (connected) {
                    Sensor sensorManager = sensor.sensorManager;
                    if (sensorManager instanceof SensorConfig) {
                        features = ((SensorConfig) sensorManager).isAlarmOptionsSupported();
                    }
                }
            }

            editable = enabledCheckBox.isChecked();
            boolean editableAndConnected = editable && connected;
            // While disconnected, the enabled box itself cannot be toggled, so the row cannot be
            // switched on or off.
            enabledCheckBox.setEnabled(connected);


            ViewUtils.setViewVisible(smartCheckBox, editable && features);
            ViewUtils.setViewVisible(repeatCheckBox, editable && features);
            ViewUtils.setViewVisible(mondayCheckBox, editable && features);
            ViewUtils.setViewVisible(tuesdayCheckBox, editable && features);
            ViewUtils.setViewVisible(wednesdayCheckBox, editable && features);
            ViewUtils.setViewVisible(thursdayCheckBox, editable && features);
            ViewUtils.setViewVisible(fridayCheckBox, editable && features);
            ViewUtils.setViewVisible(saturdayCheckBox, editable && features);
            ViewUtils.setViewVisible(sundayCheckBox, editable && features);

            repeatCheckBox.setEnabled(editableAndConnected);
            smartCheckBox.setEnabled(editableAndConnected);
            mondayCheckBox.setEnabled(editableAndConnected);
            tuesdayCheckBox.setEnabled(editableAndConnected);
            wednesdayCheckBox.setEnabled(editableAndConnected);
            thursdayCheckBox.setEnabled(editableAndConnected);
            fridayCheckBox.setEnabled(editableAndConnected);
            saturdayCheckBox.setEnabled(editableAndConnected);
            sundayCheckBox.setEnabled(editableAndConnected);
            timeText.setEnabled(editableAndConnected);
        }
    }
}
