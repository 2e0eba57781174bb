/*
 * Edits one health measurement (glucose, temperature, systolic and diastolic pressure) stored
 * under a date and time. On resume the fragment takes the date from the host activity when the
 * host is a PropertyStore, or else uses the current minute. It reads the default units and creates
 * a session-service binder. Once the service is bound, it loads the track point for that date into
 * the fields and attaches a watcher to the date and time fields. When the watcher sees a new date
 * or time, it saves the form under that timestamp and reloads the point stored there. Save and
 * Discard in the menu work through DataAccess. Save does nothing until the service is bound, and
 * Discard does nothing until the bound service is available. onPause unbinds the service.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TimePicker;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.GlucoseUnit;
import com.torrolix.and.gliderun.util.PressureUnit;
import com.torrolix.and.gliderun.util.TemperatureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.view.util.DatePickerFragment;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class HealthMeasurementFragment extends Fragment implements View.OnClickListener {
    static final String TAG = HealthMeasurementFragment.class.getSimpleName();

    EditText dateField;

    EditText timeField;

    EditText glucoseField;

    EditText temperatureField;

    EditText systolicField;

    EditText diastolicField;

    /**
     * The timestamp the form is tied to. It is the key for lookups and saves and is kept across
     * recreation through the instance state.
     */
    Date measurementDate;

    /**
     * The track point loaded for measurementDate, or a new empty one when none is stored there.
     */
    TrackPoint measurement;

    private ServiceBinder<SessionService> sessionServiceRef;

    /**
     * The watcher now attached to both date and time fields, kept so that a later bind can remove
     * it instead of stacking a second one.
     */
    private TextWatcher boundDateTimeWatcher;

    GlucoseUnit glucoseUnit;

    TemperatureUnit temperatureUnit;

    PressureUnit bloodPressureUnit;

    /**
     * The same formats are used to show and to parse the date and time fields, so the field text
     * must round-trip through them.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_health_measurement, container, false);

        dateField = view.findViewById(R.id.health_measurement_date);
        timeField = view.findViewById(R.id.health_measurement_time);
        timeField.setOnClickListener(this);
        // Because the time field is not focusable in touch mode, a tap goes to onClick and opens
        // the time picker instead of the keyboard.
        timeField.setFocusableInTouchMode(false);

        // The date picker is wired with the same dateFormat that the watcher later uses to parse
        // this field.
        DatePickerFragment.attach(dateField, dateFormat, getActivity(), null);

        glucoseField = view.findViewById(R.id.health_measurement_glucose);
        ViewUtils.setDrawable(glucoseField, Metric.GLUCOSE);
        temperatureField = view.findViewById(R.id.health_measurement_temperature);
        ViewUtils.setDrawable(temperatureField, Metric.TEMPERATURE);
        systolicField = view.findViewById(R.id.health_measurement_blood_pressure_systolic);
        ViewUtils.setDrawable(systolicField, Metric.BLOOD_PRESSURE_SYSTOLIC);
        diastolicField = view.findViewById(R.id.health_measurement_blood_pressure_diastolic);
        ViewUtils.setDrawable(diastolicField, Metric.BLOOD_PRESSURE_DIASTOLIC);

        // A restored date is used only when none is set yet. onResume replaces it when the host is
        // a PropertyStore, and also when the host returns null, in which case the current minute
        // is used.
        if (measurementDate == null && savedInstanceState != null) {
            measurementDate = (Date) savedInstanceState.getSerializable("com.torrolix.and.gliderun.health_measurement_date");
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        // The picker opens at the hour and minute parsed from the text now in the time field.
        Calendar time = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(timeField));

        int hourOfDay = time.get(Calendar.HOUR_OF_DAY);

        int minute = time.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(
                HealthMeasurementFragment.this.getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Only the time of day matters here, because only the time part is
                        // formatted into the field. Seconds and milliseconds are zeroed to match
                        // the minute precision.
                        Calendar calendar = Calendar.getInstance();

                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        ViewUtils.setValue(timeField, timeFormat.format(calendar.getTime()));
                    }
                }, hourOfDay, minute, true
        );
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        sessionServiceRef.unbind(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save:
                // Saves under measurementDate, the timestamp the form is currently tied to.
                saveMeasurement(measurementDate);

                break;
            case R.id.action_discard:

                // Discard runs only while the bound service is available, although the work is
                // done through DataAccess. It clears the sensor values of the point stored at
                // measurementDate and leaves the form fields as they are.
                SessionService discardService = sessionServiceRef.service;

                if (discardService != null) {
                    TrackPoint trackPoint = DataAccess.getInstance().getTrackPointByDate(measurementDate);

                    if (trackPoint != null) {
                        DataAccess.getInstance().clearTrackPointSensors(trackPoint);
                    }
                }

                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity instanceof PropertyStore) {
            measurementDate = (Date) ((PropertyStore) activity).getValue("com.torrolix.and.gliderun.health_measurement_date");
        }
        if (measurementDate == null) {
            // Truncation drops seconds and milliseconds. For example, 10:42:37.512 becomes
            // 10:42:00.000, matching the minute precision of the SHORT time format shown in the
            // field.
            measurementDate = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.MINUTE);
        }

        // Units are read on every resume, so a changed default takes effect when the user comes
        // back to this screen.
        glucoseUnit = GlucoseUnit.defaultUnit();
        temperatureUnit = TemperatureUnit.getDefault();
        bloodPressureUnit = PressureUnit.getDefault();

        ViewUtils.setLabel(glucoseField, Metric.GLUCOSE, glucoseUnit);
        ViewUtils.setLabel(temperatureField, Metric.TEMPERATURE, temperatureUnit);
        ViewUtils.setLabel(systolicField, Metric.BLOOD_PRESSURE_SYSTOLIC, bloodPressureUnit);
        ViewUtils.setLabel(diastolicField, Metric.BLOOD_PRESSURE_DIASTOLIC, bloodPressureUnit);

        sessionServiceRef = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {

            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            public void onServiceBound(SessionService service) {
                // Removing the old watcher first means the setText calls below fire no watcher,
                // and each field keeps at most one.
                if (boundDateTimeWatcher != null) {
                    dateField.removeTextChangedListener(boundDateTimeWatcher);
                    timeField.removeTextChangedListener(boundDateTimeWatcher);
                    boundDateTimeWatcher = null;
                }
                Date date = measurementDate;

                // Initial load always refreshes the form
                if (isAdded()) {
                    measurementDate = date;

                    // The lookup uses the exact Date, and null means nothing is stored at that
                    // minute.
                    measurement = DataAccess.getInstance().getTrackPointByDate(measurementDate);

                    dateField.setText(dateFormat.format(date));
                    timeField.setText(timeFormat.format(date));

                    if (measurement == null) {
                        measurement = new TrackPoint();
                    } else {
                        // An existing measurement locks the date and time fields, so a stored
                        // point cannot be moved to another timestamp here. A new one leaves them
                        // editable.
                        dateField.setEnabled(false);
                        timeField.setEnabled(false);
                    }
                    glucoseField.setText(GlucoseUnit.formatValue(measurement.glucose, glucoseUnit, Double.MIN_VALUE));

                    temperatureField.setText(TemperatureUnit.formatConverted(measurement.temperature, temperatureUnit, Double.MIN_VALUE));

                    systolicField.setText(PressureUnit.formatConverted(measurement.bloodPressureSystolic, bloodPressureUnit, Double.MIN_VALUE));
                    diastolicField.setText(PressureUnit.formatConverted(measurement.bloodPressureDiastolic, bloodPressureUnit, Double.MIN_VALUE));
                }

                TextWatcher dateTimeWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs on any change to either field, but does nothing until both texts
                        // parse, so half-typed input is ignored.
                        Date currentDate = ViewUtils.parseDate(dateField, dateFormat);
                        Date currentTime = ViewUtils.parseDate(timeField, timeFormat);

                        if (currentDate != null && currentTime != null) {
                            Date currentValue = TimeFormat.mergeTime(currentDate, currentTime);

                            // The values now in the fields are saved under the new timestamp
                            // before the point stored there is loaded back.
                            if (!currentValue.equals(measurementDate)) {
                                saveMeasurement(currentValue);
                            }

                            Date date = currentValue;

                            if (isAdded()) {
                                if (date == null || !date.equals(measurementDate)) {
                                    // measurementDate is updated before the setText calls that
                                    // re-enter this watcher. When the reformatted text parses back
                                    // to the same Date, the nested call then neither saves nor
                                    // reloads.
                                    measurementDate = date;

                                    measurement = DataAccess.getInstance().getTrackPointByDate(measurementDate);

                                    dateField.setText(dateFormat.format(date));
                                    timeField.setText(timeFormat.format(date));

                                    if (measurement == null) {
                                        measurement = new TrackPoint();
                                    } else {
                                        // As on first load, finding a stored point locks the date
                                        // and time fields.
                                        dateField.setEnabled(false);
                                        timeField.setEnabled(false);
                                    }
                                    glucoseField.setText(GlucoseUnit.formatValue(measurement.glucose, glucoseUnit, Double.MIN_VALUE));

                                    temperatureField.setText(TemperatureUnit.formatConverted(measurement.temperature, temperatureUnit, Double.MIN_VALUE));

                                    systolicField.setText(PressureUnit.formatConverted(measurement.bloodPressureSystolic, bloodPressureUnit, Double.MIN_VALUE));
                                    diastolicField.setText(PressureUnit.formatConverted(measurement.bloodPressureDiastolic, bloodPressureUnit, Double.MIN_VALUE));
                                }
                            }
                        }
                    }
                };

                dateField.addTextChangedListener(dateTimeWatcher);
                timeField.addTextChangedListener(dateTimeWatcher);
                boundDateTimeWatcher = dateTimeWatcher;
            }
        };
    }

    @Override
    public void onSaveInstanceState(
            Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreateView when the fragment is recreated.
        outState.putSerializable("com.torrolix.and.gliderun.health_measurement_date", measurementDate);
    }

    /**
     * Builds a new TrackPoint from the four fields, parsed in the current units, and gives it the
     * given date. It returns without saving while the service is unbound, even though the write
     * itself goes through DataAccess.
     */
    final void saveMeasurement(Date date) {
        SessionService service = sessionServiceRef.service;
        if (service == null) {
            return;
        }

        TrackPoint trackPoint = new TrackPoint();

        trackPoint.date = date;
        trackPoint.glucose = GlucoseUnit.parseValue(glucoseField.getText().toString(), glucoseUnit, Double.MIN_VALUE);

        trackPoint.temperature = TemperatureUnit.parseConverted(temperatureField.getText().toString(), temperatureUnit, Double.MIN_VALUE);

        trackPoint.bloodPressureSystolic = PressureUnit.parseConverted(systolicField.getText().toString(), bloodPressureUnit, Double.MIN_VALUE);

        trackPoint.bloodPressureDiastolic = PressureUnit.parseConverted(diastolicField.getText().toString(), bloodPressureUnit, Double.MIN_VALUE);

        DataAccess.getInstance().saveTrackPoint(trackPoint);
    }

}
