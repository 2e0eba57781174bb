/*
 * Edits one body-measurement entry (weight plus seven body sizes) for a chosen day and pre-fills
 * it from storage and, for a date within an hour of now, from a recent sensor reading.
 * onCreateView builds the form, onResume picks the date and units and creates a sensor-service
 * binder, and that binder's onServiceBound starts the background load and installs a date watcher.
 * When the typed date changes, the watcher saves the form under the old date and then loads the
 * new one. saveMeasurement and every load task run on AppUtils.serialExecutor, and each UI write
 * first checks isAdded() because results can arrive after the fragment is detached. The weight
 * unit, length unit and sensorConnection fields are set in onResume and read by later callbacks,
 * so they are null until onResume has run.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.sensor.SensorRecorder;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.fragment.dialog.WeightMonitorDialogFragment;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.DatePickerFragment;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class BodyMetricEditFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, SensorRecorder {
    static final String TAG = BodyMetricEditFragment.class.getSimpleName();
    /**
     * Rebuilt on every onResume and unbound in onPause; its service field is read by the load
     * tasks to reach the latest sensor reading.
     */
    ServiceBinder<SensorService> sensorConnection;
    EditText dateField;
    EditText weightField;
    EditText waistField;
    EditText hipField;
    EditText chestField;
    EditText neckField;
    EditText armField;
    EditText thighField;
    EditText calfField;
    private CompoundButton advancedCheckBox;
    /**
     * The day the form currently shows, and the date saveMeasurement stores under. It is kept in
     * the instance state, but an activity that implements PropertyStore overrides it in onResume.
     */
    Date measurementDate;
    WeightFormat weightUnit;
    DistanceUnit lengthUnit;
    /**
     * Holds only the most recent load so onPause can cancel it; a save task is never stored here.
     */
    AsyncTask<Void, Void, PersonalProfileMeasurement> loadTask;
    /**
     * Kept so a rebind can remove the previous watcher before adding a new one, which stops
     * watchers from stacking on dateField.
     */
    TextWatcher dateWatcher;
    /**
     * The same medium, locale-dependent format both shows and parses the date, so text written by
     * a load parses back to the same day.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);
        View v = inflater.inflate(
                R.layout.fragment_user_profile_measurement, container, false);

        // Each lookup casts without a null check, so every id must exist in
        // fragment_user_profile_measurement.
        advancedCheckBox = ((CompoundButton) v.findViewById(R.id.personal_profile_measurement_advanced));
        dateField = ((EditText) v.findViewById(R.id.personal_profile_measurement_date));
        DatePickerFragment.attach(dateField, dateFormat, getActivity(), null);
        weightField = ((EditText) v.findViewById(R.id.personal_profile_measurement_weight));
        ViewUtils.setDrawable(weightField, Metric.WEIGHT);
        waistField = ((EditText) v.findViewById(R.id.personal_profile_measurement_waist));
        ViewUtils.setDrawable(waistField, null);

        hipField = ((EditText) v.findViewById(R.id.personal_profile_measurement_hip));
        ViewUtils.setDrawable(hipField, null);

        chestField = ((EditText) v.findViewById(R.id.personal_profile_measurement_chest));
        ViewUtils.setDrawable(chestField, null);

        neckField = ((EditText) v.findViewById(R.id.personal_profile_measurement_neck));
        ViewUtils.setDrawable(neckField, null);

        armField = ((EditText) v.findViewById(R.id.personal_profile_measurement_arm));
        ViewUtils.setDrawable(armField, null);

        thighField = (EditText) v.findViewById(R.id.personal_profile_measurement_thight);
        ViewUtils.setDrawable(thighField, null);

        calfField = ((EditText) v.findViewById(R.id.personal_profile_measurement_calf));
        ViewUtils.setDrawable(calfField, null);

        // Restores the date only when the field is still unset, so a date already held by a
        // retained instance wins over the bundle.
        if ((measurementDate == null) && (savedInstanceState != null)) {

            measurementDate = (Date) savedInstanceState.getSerializable("com.torrolix.and.gliderun.personal_measurement_date");
        }

        // The advanced toggle is applied before its listener is attached, so restoring the saved
        // state does not write the same setting back.
        boolean advancedVisible = AppSettings.getBoolean2("personal_profile_measurement_advanced", false);
        advancedCheckBox.setChecked(advancedVisible);
        setAdvancedFieldsEnabled(advancedVisible);

        advancedCheckBox.setOnCheckedChangeListener(this);

        return v;
    }

    @Override
    public void onPause() {

        super.onPause();

        // A cancelled load may still finish its query, but its onPostExecute does not run, so it
        // cannot refill fields after the pause.
        if (loadTask != null) {

            loadTask.cancel(true);
        }
        // sensorConnection is only created in onResume, so this relies on onResume having run
        // before onPause.
        sensorConnection.unbind(getContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_discard:

                // Discard deletes only an entry dated exactly on measurementDate. An earlier entry
                // found by the on-or-before lookup is kept, and the fields are not cleared.
                PersonalProfileMeasurement saveMeasurement = DataAccess.getInstance().getMeasurementOnOrBefore(measurementDate, false);

                if ((saveMeasurement != null) && measurementDate.equals(saveMeasurement.date)) {

                    DataAccess.getInstance().deleteMeasurement(saveMeasurement);
                }
                break;
            case R.id.action_save:

                saveMeasurement(measurementDate);
                break;

            case R.id.action_weight_scan:

                WeightMonitorDialogFragment diag = new WeightMonitorDialogFragment();
                diag.show(getActivity().getSupportFragmentManager(), WeightMonitorDialogFragment.logTag);
                break;


        }

        // Every branch falls through to the superclass, so the return value comes from it even for
        // handled items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getActivity() instanceof PropertyStore) {

            measurementDate = (Date) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.personal_measurement_date");
        }

        if (measurementDate == null) {

            // With no date supplied, the form opens on today truncated to midnight. The one-hour
            // sensor check below compares against that midnight, so at 00:40 the gap is 2,400,000
            // ms and the sensor weight is used, while at 09:00 the gap is 32,400,000 ms and the
            // stored weight stays.
            measurementDate = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);
        }

        // Units are re-read on each resume, so a unit change in settings shows in the labels and
        // in later formatting and parsing.
        weightUnit = WeightFormat.defaultFormat();
        lengthUnit = DistanceUnit.defaultSmallUnit();

        ViewUtils.setLabel(weightField, Metric.WEIGHT, weightUnit);
        ViewUtils.setLabel(waistField, Metric.SIZE_WAIST, lengthUnit);
        ViewUtils.setLabel(hipField, Metric.SIZE_HIP, lengthUnit);
        ViewUtils.setLabel(chestField, Metric.SIZE_CHEST, lengthUnit);
        ViewUtils.setLabel(neckField, Metric.SIZE_NECK, lengthUnit);
        ViewUtils.setLabel(armField, Metric.SIZE_ARM, lengthUnit);
        ViewUtils.setLabel(thighField, Metric.SIZE_THIGHT, lengthUnit);
        ViewUtils.setLabel(calfField, Metric.SIZE_CALF, lengthUnit);

        // A new binder each resume; its bound callback attaches this fragment as a sensor
        // listener, and the unbound callback detaches it.
        sensorConnection = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceUnbound(SensorService service) {

                super.onServiceUnbound(service);

                service.removeStateListener(BodyMetricEditFragment.this);
            }

            @Override
            @TargetApi (Build.VERSION_CODES.HONEYCOMB_MR1)
            public void onServiceBound(SensorService sensorService) {

                sensorService.addStateListener(BodyMetricEditFragment.this);

                // Captures the current date. Because it equals measurementDate, the assignment
                // below keeps the value unchanged, and the load uses this captured copy even if
                // measurementDate moves before the task runs.
                final Date date = measurementDate;

                if (isAdded()) {

                    // Always reload once the service is bound
                    boolean force = true;

                    if (force || (date == null) || !date.equals(measurementDate)) {

                        measurementDate = date;

                        loadTask = new AsyncTask<Void, Void, PersonalProfileMeasurement>() {
                            @Override
                            protected PersonalProfileMeasurement doInBackground(Void[] voids) {

                                // Runs off the main thread. It returns the latest entry on or
                                // before the date, so a day without its own entry is pre-filled
                                // from the most recent earlier one.
                                return DataAccess.getInstance().getMeasurementOnOrBefore(date, false);
                            }

                            @Override
                            protected void onPostExecute(PersonalProfileMeasurement storeMeasurement) {

                                if (isAdded()) {

                                    // Writing the date text fires the date watcher, but the parsed
                                    // date then equals measurementDate, so the watcher neither
                                    // saves nor reloads again.
                                    dateField.setText(dateFormat.format(date));

                                    if (storeMeasurement == null) {

                                        // An empty entry stands in when nothing is stored, so
                                        // every field is formatted from its zero defaults.
                                        storeMeasurement = new PersonalProfileMeasurement();
                                    }

                                    double weight = storeMeasurement.weight;

                                    SensorService service = sensorConnection.service;

                                    // Within an hour of now, prefer a recent reading from the sensor
                                    if ((measurementDate != null) && (Math.abs(System.currentTimeMillis() - measurementDate.getTime()) < 3600000) && (service != null)) {

                                        double sensorWeight = 0;

                                        // The sensor value is taken only if its timestamp is
                                        // recent by the service's timeout, and a reading of
                                        // exactly zero is ignored, so a zero never replaces the
                                        // stored weight.
                                        if (SensorService.isRecent(service.lastDistanceTime, service.timeout)) {

                                            sensorWeight = service.lastDistance;
                                        }

                                        if (sensorWeight != 0) {

                                            weight = sensorWeight;
                                        }
                                    }

                                    weightField.setText(WeightFormat.formatWeight(weight, weightUnit, 0.0));

                                    // formatOrBlank is used for the seven sizes while weight uses
                                    // formatWeight, so the sizes and the weight can show a zero
                                    // value differently.
                                    waistField.setText(DistanceUnit.formatOrBlank(storeMeasurement.waist, lengthUnit, 0.0));
                                    hipField.setText(DistanceUnit.formatOrBlank(storeMeasurement.hip, lengthUnit, 0.0));
                                    chestField.setText(DistanceUnit.formatOrBlank(storeMeasurement.chest, lengthUnit, 0.0));
                                    armField.setText(DistanceUnit.formatOrBlank(storeMeasurement.arm, lengthUnit, 0.0));
                                    neckField.setText(DistanceUnit.formatOrBlank(storeMeasurement.neck, lengthUnit, 0.0));
                                    thighField.setText(DistanceUnit.formatOrBlank(storeMeasurement.thight, lengthUnit, 0.0));
                                    calfField.setText(DistanceUnit.formatOrBlank(storeMeasurement.calf, lengthUnit, 0.0));
                                }
                            }
                        };

                        // Uses the same executor as saveMeasurement, so loads and saves are queued
                        // in one place.
                        loadTask.executeOnExecutor(AppUtils.serialExecutor);
                    }
                }

                dateField.removeTextChangedListener(dateWatcher);
                dateField.addTextChangedListener(dateWatcher = (new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    public void afterTextChanged(Editable s) {

                        // Fires on every edit, including partial typing; text that does not parse
                        // to a date leaves everything unchanged.
                        Date date = ViewUtils.parseDate(dateField, dateFormat);

                        if (date != null) {

                            // The values still in the fields are stored under the previous date
                            // before the fields are reloaded for the newly typed one.
                            if (!date.equals(measurementDate)) {

                                saveMeasurement(measurementDate);
                            }

                            if (isAdded()) {

                                // Here a reload happens only when the parsed date differs from
                                // measurementDate, unlike the forced reload on bind.
                                boolean force = false;

                                if (force || (date == null) || !date.equals(measurementDate)) {

                                    // measurementDate moves to the new day before the load starts,
                                    // so the one-hour check in onPostExecute tests the new date.
                                    measurementDate = date;

                                    loadTask = new AsyncTask<Void, Void, PersonalProfileMeasurement>() {
                                        @Override
                                        protected PersonalProfileMeasurement doInBackground(Void[] voids) {

                                            return DataAccess.getInstance().getMeasurementOnOrBefore(date, false);
                                        }

                                        @Override
                                        protected void onPostExecute(PersonalProfileMeasurement storeMeasurement) {

                                            if (isAdded()) {

                                                // Rewrites the typed text in the canonical format,
                                                // which also re-fires this watcher with a date equal
                                                // to measurementDate.
                                                dateField.setText(dateFormat.format(date));

                                                if (storeMeasurement == null) {

                                                    storeMeasurement = new PersonalProfileMeasurement();
                                                }

                                                double weight = storeMeasurement.weight;

                                                SensorService service = sensorConnection.service;

                                                // Within an hour of now, prefer a recent reading from the sensor
                                                if ((measurementDate != null) && (Math.abs(System.currentTimeMillis() - measurementDate.getTime()) < 3600000) && (service != null)) {

                                                    double sensorWeight = 0;

                                                    if (SensorService.isRecent(service.lastDistanceTime, service.timeout)) {

                                                        sensorWeight = service.lastDistance;
                                                    }

                                                    if (sensorWeight != 0) {

                                                        weight = sensorWeight;
                                                    }
                                                }

                                                weightField.setText(WeightFormat.formatWeight(weight, weightUnit, 0.0));

                                                waistField.setText(DistanceUnit.formatOrBlank(storeMeasurement.waist, lengthUnit, 0.0));
                                                hipField.setText(DistanceUnit.formatOrBlank(storeMeasurement.hip, lengthUnit, 0.0));
                                                chestField.setText(DistanceUnit.formatOrBlank(storeMeasurement.chest, lengthUnit, 0.0));
                                                armField.setText(DistanceUnit.formatOrBlank(storeMeasurement.arm, lengthUnit, 0.0));
                                                neckField.setText(DistanceUnit.formatOrBlank(storeMeasurement.neck, lengthUnit, 0.0));
                                                thighField.setText(DistanceUnit.formatOrBlank(storeMeasurement.thight, lengthUnit, 0.0));
                                                calfField.setText(DistanceUnit.formatOrBlank(storeMeasurement.calf, lengthUnit, 0.0));
                                            }
                                        }
                                    };

                                    loadTask.executeOnExecutor(AppUtils.serialExecutor);
                                }
                            }
                        }
                    }
                }));
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putSerializable("com.torrolix.and.gliderun.personal_measurement_date", measurementDate);
    }

    /**
     * Reads all eight fields on the calling thread, including sizes hidden by the advanced toggle,
     * and then queues the write on the serial executor. Text that cannot be parsed falls back to
     * 0.0 through the parser's default argument.
     */
    private void saveMeasurement(Date date) {

        final PersonalProfileMeasurement measurement = new PersonalProfileMeasurement();
        measurement.date = date;

        measurement.weight = WeightFormat.parseWeight(weightField.getText().toString(), weightUnit, 0.0);
        measurement.waist = DistanceUnit.parseValue(waistField.getText().toString(), lengthUnit, 0.0);
        measurement.hip = DistanceUnit.parseValue(hipField.getText().toString(), lengthUnit, 0.0);
        measurement.chest = DistanceUnit.parseValue(chestField.getText().toString(), lengthUnit, 0.0);
        measurement.neck = DistanceUnit.parseValue(neckField.getText().toString(), lengthUnit, 0.0);
        measurement.arm = DistanceUnit.parseValue(armField.getText().toString(), lengthUnit, 0.0);
        measurement.thight = DistanceUnit.parseValue(thighField.getText().toString(), lengthUnit, 0.0);
        measurement.calf = DistanceUnit.parseValue(calfField.getText().toString(), lengthUnit, 0.0);

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void[] works) {

                // The profile is fetched or created on the background thread, before the lookup,
                // so every stored entry is linked to a profile.
                measurement.userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();

                DataAccess dataAccess = DataAccess.getInstance();
                // Finds what the form was most likely loaded from, so the write can update, skip
                // or insert.
                PersonalProfileMeasurement previous = dataAccess.getMeasurementOnOrBefore(measurement.date, false);

                if (previous != null) {

                    // Same day: the existing row is updated in place, and resetSync runs before
                    // saving so the edited row is marked for syncing again.
                    if (measurement.date.equals(previous.date)) {

                        previous.neck = measurement.neck;
                        previous.weight = measurement.weight;
                        previous.waist = measurement.waist;
                        previous.chest = measurement.chest;
                        previous.hip = measurement.hip;
                        previous.arm = measurement.arm;
                        previous.thight = measurement.thight;
                        previous.calf = measurement.calf;
                        previous.resetSync();
                        // Different earlier day: a new row is written only if some value differs.
                        // For example, an entry two days back with weight 70.0 and identical
                        // sizes, saved unchanged under today, writes nothing.
                        dataAccess.saveMeasurement(previous, true);
                    } else if (!(previous.neck == measurement.neck
                            && previous.weight == measurement.weight
                            && previous.waist == measurement.waist
                            && previous.chest == measurement.chest
                            && previous.hip == measurement.hip
                            && previous.arm == measurement.arm
                            && previous.thight == measurement.thight
                            && previous.calf == measurement.calf)) {

                        // Only store a new entry when its values differ from the found one
                        dataAccess.saveMeasurement(measurement, true);
                    }
                } else {

                    // No entry on or before the date, so the new entry is inserted directly
                    // through the DAO rather than through saveMeasurement.
                    dataAccess.getMeasurementDao().create(measurement);
                }
                return null;
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    @Override
    public void onDistance(final double weight, boolean cat, boolean inProgress, String source) {

        final BodyMetricEditFragment fragment = BodyMetricEditFragment.this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                // The post may run after detachment, when the views are no longer on screen.
                if (!fragment.isAdded()) {

                    return;
                }

                try {

                    // A zero reading is skipped, matching the zero check in the load tasks, so a
                    // blank scale reading never clears the field.
                    if (weight != 0) {

                        weightField.setText(WeightFormat.formatWeight(weight, weightUnit, 0.0));
                    }
                } catch (Exception e) {

                    String i = TAG;
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the advanced toggle is handled; other buttons that share this listener are ignored.
        if (buttonView.getId() == R.id.personal_profile_measurement_advanced) {

            // Persisted so onCreateView restores the same visibility next time.
            AppSettings.putBoolean("personal_profile_measurement_advanced", isChecked);
            setAdvancedFieldsEnabled(isChecked);
        }
    }

    /**
     * Shows or hides the seven size fields together; date and weight always stay visible. Hidden
     * fields keep their text, and saveMeasurement still stores it.
     */
    private void setAdvancedFieldsEnabled(boolean enabled) {

        ViewUtils.setViewVisible(waistField, enabled);
        ViewUtils.setViewVisible(hipField, enabled);
        ViewUtils.setViewVisible(chestField, enabled);
        ViewUtils.setViewVisible(armField, enabled);
        ViewUtils.setViewVisible(neckField, enabled);
        ViewUtils.setViewVisible(thighField, enabled);
        ViewUtils.setViewVisible(calfField, enabled);
    }
}
