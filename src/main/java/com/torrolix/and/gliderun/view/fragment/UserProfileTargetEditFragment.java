/*
 * Edits the personal profile's daily targets for distance, steps, calories burned, calories eaten,
 * hydration and sleep, and binds each target's notification switch to a stored preference.
 * onCreateView binds the views. onResume picks the display units, chooses which rows to show from
 * a target id, and loads the profile in the background to fill the inputs. The save menu action
 * parses the inputs in those same units and writes the profile on the same serial executor, but
 * only if a value changed. The discard action resets the stored targets whose code matches the
 * target id.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.ProfileTarget;
import com.torrolix.and.gliderun.domain.entity.UserProfileTargetPeriod;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.TimeSpanPickerFragment;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class UserProfileTargetEditFragment extends DialogFragment {
    public static final String TAG = "UserProfileTargetEditFragment";

    private View distanceTargetContainer;
    private View stepTargetContainer;
    private View calorieTargetContainer;
    private View hydrationTargetContainer;
    private View calorieInTargetContainer;
    private View sleepTargetContainer;

    EditText distanceTargetInput;
    EditText stepTargetInput;
    EditText calorieTargetInput;
    EditText hydrationTargetInput;
    EditText calorieInTargetInput;
    EditText sleepTargetInput;

    private CompoundButton distanceNotifySwitch;
    private CompoundButton stepNotifySwitch;
    private CompoundButton calorieNotifySwitch;
    private CompoundButton calorieInNotifySwitch;
    private CompoundButton hydrationNotifySwitch;
    private CompoundButton sleepNotifySwitch;
    private Spinner hydrationReminderSpinner;

    /**
     * These converters are assigned in onResume and read both when the loaded profile is formatted
     * and when the inputs are parsed on save, so typed values are read in the unit they were shown
     * in.
     */
    MeasureUnit volumeConverter;
    DistanceUnit distanceConverter;
    EnergyUnit calorieConverter;

    /**
     * Kept so that onPause can cancel a profile load that has not yet finished.
     */
    private AsyncTask<Void, Void, PersonalProfile> loadTask;
    /**
     * When null, every target row is shown. Otherwise only the row whose daily target code equals
     * this id is shown, and the discard action resets the targets with this code.
     */
    private String userProfileTargetId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        // getDialog() is null when the fragment is embedded rather than shown as a dialog. The
        // title is only removed in dialog mode, and requestFeature has to run before the dialog's
        // content is set.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Without this, the save and discard menu items would not be delivered to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_user_profile_targets, container, false);

        distanceTargetContainer = view.findViewById(R.id.personal_profile_day_distance_target_container);
        stepTargetContainer = view.findViewById(R.id.personal_profile_pedometer_day_step_target_container);
        calorieTargetContainer = view.findViewById(R.id.personal_profile_calorie_day_target_container);
        calorieInTargetContainer = view.findViewById(R.id.personal_profile_calorie_in_day_target_container);
        hydrationTargetContainer = view.findViewById(R.id.personal_profile_hydration_day_target_container);
        sleepTargetContainer = view.findViewById(R.id.personal_profile_sleep_day_target_container);

        distanceTargetInput = (EditText) view.findViewById(R.id.personal_profile_day_distance_target);
        distanceNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_distance_day_target_notification);

        stepTargetInput = (EditText) view.findViewById(R.id.personal_profile_pedometer_day_step_target);
        stepNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_pedometer_step_day_target_notification);

        calorieTargetInput = (EditText) view.findViewById(R.id.personal_profile_calorie_day_target);
        calorieNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_calorie_day_target_notification);

        calorieInTargetInput = (EditText) view.findViewById(R.id.personal_profile_calorie_in_day_target);
        calorieInNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_calorie_in_day_target_notification);

        hydrationTargetInput = (EditText) view.findViewById(R.id.personal_profile_hydration_day_target);
        hydrationNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_hydration_day_target_notification);
        hydrationReminderSpinner = (Spinner) view.findViewById(R.id.personal_profile_hydration_day_target_notification_reminder_minutes);


        sleepTargetInput = (EditText) view.findViewById(R.id.personal_profile_sleep_day_target);
        sleepNotifySwitch = (CompoundButton) view.findViewById(R.id.personal_profile_sleep_day_target_notification);

        ViewUtils.setDrawable(distanceTargetInput, Metric.DISTANCE);
        ViewUtils.setDrawable(stepTargetInput, Metric.PEDOMETER_STEPS);
        ViewUtils.setDrawable(calorieTargetInput, Metric.CALORIES);
        ViewUtils.setDrawable(calorieInTargetInput, Metric.CALORIES_IN);
        ViewUtils.setDrawable(hydrationTargetInput, Metric.HYDRATION);
        ViewUtils.setDrawable(sleepTargetInput, Metric.SLEEP_TARGET);

        // Each switch reads and writes its own boolean preference key, defaulting to off.
        AppSettings.bindBooleanPreference(distanceNotifySwitch, "personal_profile_target_notify_day_distance", false);
        AppSettings.bindBooleanPreference(stepNotifySwitch, "personal_profile_target_notify_day_step", false);
        AppSettings.bindBooleanPreference(calorieNotifySwitch, "personal_profile_target_notify_day_calorie", false);
        AppSettings.bindBooleanPreference(calorieInNotifySwitch, "personal_profile_target_notify_day_calorie_in", false);
        AppSettings.bindBooleanPreference(hydrationNotifySwitch, "personal_profile_target_notify_day_hydration", false);
        AppSettings.bindIntSpinner(hydrationReminderSpinner, "personal_profile_target_notify_day_hydration_reminder_minutes");

        // Drop a stored sleep notification value that can no longer be read as a boolean
        try {
            AppSettings.getBoolean2("personal_profile_target_notify_day_sleep", false);
        } catch (Exception ex) {
            AppSettings.remove("personal_profile_target_notify_day_sleep");
        }
        // Binding runs after the cleanup above, so it reads either a readable boolean or the
        // default false.
        AppSettings.bindBooleanPreference(sleepNotifySwitch, "personal_profile_target_notify_day_sleep", false);
        // The sleep target is entered through a time span picker rather than as free-typed text.
        TimeSpanPickerFragment.attach(sleepTargetInput, getActivity(), null);

        // The saved id is restored only if none is set yet. onResume can still replace it with the
        // id held by a PropertyStore activity.
        if ((userProfileTargetId == null) && (bundle != null)) {
            userProfileTargetId = (String) bundle.getSerializable("com.torrolix.and.gliderun.user_profile_target_id");
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling keeps the pending load's onPostExecute from writing into views of a paused
        // fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_save: {
                // All values are read here on the main thread into finals, because the background
                // task below must not touch the views.
                final double distanceTarget = DistanceUnit.parseValue(distanceTargetInput.getText().toString(), distanceConverter, 0d);

                // The step and calorie values are truncated toward zero by the long cast. For
                // example, 2500.9 typed into the calorie row becomes 2500.
                final long stepTarget = (long) ViewUtils.parseNumber(stepTargetInput.getText().toString());
                final long calorieTarget = (long) EnergyUnit.parseValue(calorieTargetInput.getText().toString(), calorieConverter, 0d);
                final long calorieInTarget = (long) EnergyUnit.parseValue(calorieInTargetInput.getText().toString(), calorieConverter, 0d);
                final long sleepTarget = TimeFormat.parseDuration(ViewUtils.getViewValueOrEmpty(sleepTargetInput));
                final double hydrationTarget = MeasureUnit.parseValue(hydrationTargetInput.getText().toString(), volumeConverter, 0d);

                // This task uses the same serial executor as the load in onResume, so a save never
                // overlaps a pending load of the same profile.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        PersonalProfile personalProfile = DataAccess.getInstance().getOrCreatePersonalProfile();

                        // The flag becomes true only if at least one target differs from the
                        // stored one, so pressing save with nothing changed causes no write. The
                        // doubles are compared exactly with !=.
                        boolean valueChange = false;

                        if (distanceTarget != personalProfile.pedometerDayDistanceTarget) {
                            personalProfile.pedometerDayDistanceTarget = distanceTarget;
                            valueChange = true;
                        }
                        if (stepTarget != personalProfile.pedometerDayStepTarget) {
                            personalProfile.pedometerDayStepTarget = stepTarget;
                            valueChange = true;
                        }
                        if (calorieTarget != personalProfile.calorieDayTarget) {
                            personalProfile.calorieDayTarget = calorieTarget;
                            valueChange = true;
                        }
                        if (calorieInTarget != personalProfile.calorieInDayTarget) {
                            personalProfile.calorieInDayTarget = calorieInTarget;
                            valueChange = true;
                        }
                        if (sleepTarget != personalProfile.sleepDayTarget) {
                            personalProfile.sleepDayTarget = sleepTarget;
                            valueChange = true;
                        }
                        if (hydrationTarget != personalProfile.hydrationDayTarget) {
                            personalProfile.hydrationDayTarget = hydrationTarget;
                            valueChange = true;
                        }

                        if (valueChange) {
                            DataAccess.getInstance().savePersonalProfile(personalProfile, true);
                        }

                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);
                // After this break, control falls through to the superclass handler, whose return
                // value is passed back.
                break;
            }
            case R.id.action_discard: {
                // Without a target id, discard does nothing. With an id, the whole lookup and
                // reset runs on the main thread.
                if (userProfileTargetId != null) {
                    DataAccess dataAccess = DataAccess.getInstance();
                    String targetCode = userProfileTargetId;
                    // Every stored target whose code equals the id is collected, so several
                    // matches are all reset in one call.
                    List<ProfileTarget> targets = dataAccess.getTargets();
                    List<ProfileTarget> matchingTargets = new ArrayList<>();
                    for (ProfileTarget target : targets) {
                        if (target.getCode().equals(targetCode)) {
                            matchingTargets.add(target);
                        }
                    }
                    dataAccess.resetTargets(matchingTargets);
                }
                break;
            }
        }

        // Neither handled case returns true itself. The superclass result is always returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the id under the same key that onCreateView reads back after the fragment is
        // recreated.
        bundle.putSerializable("com.torrolix.and.gliderun.user_profile_target_id", userProfileTargetId);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The units are read again on every resume, so a unit setting changed elsewhere takes
        // effect when the user returns here.
        distanceConverter = DistanceUnit.defaultUnit();
        volumeConverter = MeasureUnit.getPreferred();
        calorieConverter = EnergyUnit.defaultUnit();

        ViewUtils.setLabel(distanceTargetInput, Metric.DISTANCE, distanceConverter);
        // Both calorie rows are labelled in the unit held by calorieConverter.
        ViewUtils.setLabel(calorieTargetInput, Metric.CALORIES, calorieConverter);
        ViewUtils.setLabel(calorieInTargetInput, Metric.CALORIES_IN, calorieConverter);
        ViewUtils.setLabel(hydrationTargetInput, Metric.HYDRATION, volumeConverter);

        // Only an activity that implements PropertyStore supplies the id, and it can supply null,
        // which shows all rows.
        if (getActivity() instanceof PropertyStore) {
            userProfileTargetId = (String) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.user_profile_target_id");
        }

        // Each row is visible when the id is null or equals the code for its metric with the DAILY
        // period. For example, an id equal to createCode(HYDRATION_TARGET, DAILY) matches only the
        // hydration row, so the other five rows are hidden.
        ViewUtils.setVisibleOnMainThread(distanceTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.PEDOMETER_DISTANCE_TARGET, UserProfileTargetPeriod.DAILY)));
        ViewUtils.setVisibleOnMainThread(stepTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.PEDOMETER_STEPS_TARGET, UserProfileTargetPeriod.DAILY)));
        ViewUtils.setVisibleOnMainThread(calorieTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.CALORIES_TARGET, UserProfileTargetPeriod.DAILY)));
        ViewUtils.setVisibleOnMainThread(calorieInTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.CALORIES_IN_TARGET, UserProfileTargetPeriod.DAILY)));
        ViewUtils.setVisibleOnMainThread(hydrationTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.HYDRATION_TARGET, UserProfileTargetPeriod.DAILY)));
        ViewUtils.setVisibleOnMainThread(sleepTargetContainer, (userProfileTargetId == null) || userProfileTargetId.equals(ProfileTarget.createCode(Metric.SLEEP_TARGET, UserProfileTargetPeriod.DAILY)));

        // The load is only started while the fragment is attached to an activity.
        if (isAdded()) {
            loadTask = new AsyncTask<Void, Void, PersonalProfile>() {
                @Override
                protected PersonalProfile doInBackground(Void... params) {
                    return DataAccess.getInstance().getOrCreatePersonalProfile();
                }

                @Override
                protected void onPostExecute(PersonalProfile pp) {
                    // This check is repeated because the fragment may have been detached while the
                    // profile was loading.
                    if (isAdded()) {
                        // The values are formatted with the converters chosen in onResume, the
                        // same ones the save path parses with.
                        distanceTargetInput.setText(DistanceUnit.formatOrBlank(pp.pedometerDayDistanceTarget, distanceConverter, 0d));
                        stepTargetInput.setText(ViewUtils.formatNumberOrEmpty(pp.pedometerDayStepTarget, 0d));
                        calorieTargetInput.setText(EnergyUnit.formatValue(pp.calorieDayTarget, calorieConverter, 0d));
                        calorieInTargetInput.setText(EnergyUnit.formatValue(pp.calorieInDayTarget, calorieConverter, 0d));
                        hydrationTargetInput.setText(MeasureUnit.formatValue(pp.hydrationDayTarget, volumeConverter, 0d));
                        // The stored sleep target is formatted from milliseconds into an hours,
                        // minutes and seconds string. Unlike the other rows, its text is set
                        // through the main-thread helper.
                        ViewUtils.setTextOnMainThread(sleepTargetInput, TimeFormat.formatHmsFromMillis(pp.sleepDayTarget, true, false));
                    }
                }
            }.executeOnExecutor(AppUtils.serialExecutor);
        }
    }
}
