/*
 * Edits one nutrition log entry, made of date, time, water and calories, inside its host activity.
 * onResume reads the preferred units, labels the quick-step buttons, takes an optional entry id
 * from the host when it implements PropertyStore, and binds SessionService; once the service is
 * bound a background task loads that entry, or the entry at the current minute, or builds a new
 * one, and fills the fields. Step buttons add fixed amounts to the parsed field value or clear the
 * field. Save writes the fields back into session, then deletes the entry when both amounts are
 * zero or saves it, invalidates stats and sends a local broadcast; discard asks for confirmation,
 * deletes and finishes the activity. onPause cancels the load and unbinds, so each resume binds
 * and loads again.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.DatePickerFragment;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class NutritionDetailFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "NutritionDetailFragment";
    /**
     * Created anew in each onResume and unbound in onPause; its service field, read by save and
     * discard, holds SessionService while bound.
     */
    private ServiceBinder<SessionService> sessionServiceHolder;
    /**
     * Load started once the service binds, and cancelled in onPause.
     */
    private AsyncTask<String, Void, Nutrition> loadTask;

    /**
     * Entry id taken from the host activity, or null to load or create the entry at the current
     * time.
     */
    Integer nutritionId;

    /**
     * The entry being edited; it stays null until the load finishes, and save and discard do
     * nothing while it is null.
     */
    Nutrition session;
    MeasureUnit hydrationUnit;
    EnergyUnit calorieUnit;


    EditText dateField;
    EditText timeField;
    EditText waterField;
    EditText caloriesField;
    private Button hydrationPlus1Button;
    private Button hydrationPlus2Button;
    private Button hydrationPlus3Button;
    private Button hydrationZeroButton;
    private Button caloriesZeroButton;
    private Button caloriesPlus1Button;
    private Button caloriesPlus2Button;
    private Button caloriesPlus3Button;
    MenuItem discardItem;
    /**
     * Calorie increments for the three plus buttons, set to 10, 25 and 100 in onResume.
     */
    private double calorieStep1;
    private double calorieStep2;
    private double calorieStep3;

    /**
     * Hydration increments for the three plus buttons, chosen in onResume by unit; indexes 0 to 2
     * are read, so the array must hold at least three values.
     */
    private double[] hydrationSteps;

    /**
     * The same formats fill the date and time fields and parse them back on save, so the two uses
     * stay in step.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    @Override

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so the load can enable discard only for stored entries.
        discardItem = menu.findItem(R.id.action_discard);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment's menu callbacks.
        setHasOptionsMenu(true);


        View root = inflater.inflate(R.layout.fragment_nutrition, container, false);

        dateField = (EditText) root.findViewById(R.id.nutrition_date);

        timeField = (EditText) root.findViewById(R.id.nutrition_time);
        // The time field cannot take focus by touch, so a tap opens the time picker instead of the
        // keyboard.
        timeField.setOnClickListener(this);
        timeField.setFocusableInTouchMode(false);

        hydrationZeroButton = (Button) root.findViewById(R.id.hydration_set_zero);
        hydrationZeroButton.setOnClickListener(this);
        hydrationPlus1Button = (Button) root.findViewById(R.id.hydration_set_plus1);
        hydrationPlus1Button.setOnClickListener(this);
        hydrationPlus2Button = (Button) root.findViewById(R.id.hydration_set_plus2);
        hydrationPlus2Button.setOnClickListener(this);
        hydrationPlus3Button = (Button) root.findViewById(R.id.hydration_set_plus3);
        hydrationPlus3Button.setOnClickListener(this);

        caloriesZeroButton = (Button) root.findViewById(R.id.calories_in_set_zero);
        caloriesZeroButton.setOnClickListener(this);
        caloriesPlus1Button = (Button) root.findViewById(R.id.calories_in_set_plus1);
        caloriesPlus1Button.setOnClickListener(this);
        caloriesPlus2Button = (Button) root.findViewById(R.id.calories_in_set_plus2);
        caloriesPlus2Button.setOnClickListener(this);
        caloriesPlus3Button = (Button) root.findViewById(R.id.calories_in_set_plus3);
        caloriesPlus3Button.setOnClickListener(this);

        // The date field gets no click listener here; it is handed to DatePickerFragment.attach
        // together with dateFormat, the same format save parses it with.
        DatePickerFragment.attach(dateField, dateFormat, getActivity(), null);


        waterField = (EditText) root.findViewById(R.id.nutrition_water);
        // Each amount field gets the drawable for its metric: hydration here, calories intake
        // below.
        ViewUtils.setDrawable(waterField, Metric.HYDRATION);
        caloriesField = (EditText) root.findViewById(R.id.nutrition_calories);
        ViewUtils.setDrawable(caloriesField, Metric.CALORIES_IN);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            // cancel(true) asks to interrupt the load; a cancelled AsyncTask does not deliver
            // onPostExecute.
            loadTask.cancel(true);
        }
        // Unbinds the binder created in the matching onResume.
        sessionServiceHolder.unbind(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.action_discard:
                // Only a stored entry, with a positive id, can be discarded; a new or not yet
                // loaded entry ignores the action.
                if ((session == null) || (session.id <= 0)) {
                    break;
                }

                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.general_remove_confirm_title)
                        .setMessage(R.string.general_remove_confirm_message)
                        .setPositiveButton(R.string.general_discard_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                SessionService sessionService = sessionServiceHolder.service;
                                if (sessionService != null) {
                                    // If the service is not bound nothing is deleted, yet the
                                    // activity still finishes.
                                    sessionService.deleteDailyLog(session.id);
                                }
                                getActivity().finish();
                            }
                        })
                        .setNegativeButton(R.string.general_cancel, null)
                        .setCancelable(true)
                        .show();
                break;
            case R.id.action_save:
                if (session == null) {
                    break;
                }

                // An id of 0 marks an entry that has not been stored yet.
                boolean isNew = (session.id == 0);

                // The parsed date field and parsed time field go to TimeFormat.mergeTime, and its
                // result becomes the entry's date.
                Date date = TimeFormat.mergeTime(ViewUtils.parseDate(dateField, dateFormat), ViewUtils.parseDate(timeField, timeFormat));

                session.date = date;
                // Both amounts are parsed in the units chosen in onResume, the same units the
                // fields were filled and stepped with.
                session.calories = EnergyUnit.parseValue(caloriesField.getText().toString(), calorieUnit, 0d);
                session.water = MeasureUnit.parseValue(waterField.getText().toString(), hydrationUnit, 0d);

                SessionService sessionService = sessionServiceHolder.service;

                // Example: both fields cleared with the zero buttons gives noData; a stored entry
                // is then deleted, and a new one is simply not saved.
                boolean noData = (session.calories == 0) && (session.water == 0);

                if (noData) {
                    if (!isNew && sessionService != null) {
                        sessionService.deleteDailyLog(session.id);
                    }
                } else if (sessionService != null) {
                    // A stored entry being updated has its sync state reset before it is saved
                    // again.
                    if (session.id != 0) {
                        session.resetSync();
                    }
                    // Saving happens only while the service is bound, and stats for the entry's
                    // date are invalidated right after.
                    DataAccess.getInstance().saveNutrition(session, true);
                    // Stats for the entry's date are invalidated after the save; the cells showing
                    // today's intake reload on the broadcast.
                    sessionService.invalidateStats(session.date, true, true, true, true);
                    // A local broadcast tells other parts of the app that an entry was saved.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("con.torrolix.and.gliderun.NUTRITION_ADDED"));
                }
                break;
        }
        // Both handled actions still return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Units are read again on every resume, so labels, steps and parsing follow the current
        // preferences.
        hydrationUnit = MeasureUnit.getPreferred();
        calorieUnit = EnergyUnit.defaultUnit();

        // The oz unit gets OUNCE_STEPS; every other unit gets PRECISION_STEPS.
        hydrationSteps = hydrationUnit.equals(MeasureUnit.oz) ? MeasureUnit.OUNCE_STEPS : MeasureUnit.PRECISION_STEPS;

        // Labels are built as HTML and rendered with Html.fromHtml; the plus buttons add a leading
        // "+" to the formatted step.
        hydrationZeroButton.setText(Html.fromHtml(MeasureUnit.formatWithUnit(0, hydrationUnit, true, true)));
        hydrationPlus1Button.setText(Html.fromHtml("+" + MeasureUnit.formatWithUnit(hydrationSteps[0], hydrationUnit, true, true)));
        hydrationPlus2Button.setText(Html.fromHtml("+" + MeasureUnit.formatWithUnit(hydrationSteps[1], hydrationUnit, true, true)));
        hydrationPlus3Button.setText(Html.fromHtml("+" + MeasureUnit.formatWithUnit(hydrationSteps[2], hydrationUnit, true, true)));

        calorieStep1 = 10;
        calorieStep2 = 25;
        calorieStep3 = 100;


        caloriesZeroButton.setText(Html.fromHtml(EnergyUnit.formatWith(0, calorieUnit, true, true, null)));
        caloriesPlus1Button.setText(Html.fromHtml("+" + EnergyUnit.formatWith(calorieStep1, calorieUnit, true, true, null)));
        caloriesPlus2Button.setText(Html.fromHtml("+" + EnergyUnit.formatWith(calorieStep2, calorieUnit, true, true, null)));
        caloriesPlus3Button.setText(Html.fromHtml("+" + EnergyUnit.formatWith(calorieStep3, calorieUnit, true, true, null)));


        // Reset on each resume, so a host that is not a PropertyStore leads to the entry at the
        // current time.
        nutritionId = null;
        Activity activity = getActivity();
        if (activity instanceof PropertyStore) {
            nutritionId = (Integer) ((PropertyStore) activity).getValue("com.torrolix.and.gliderun.nutrition_id");
        }

        ViewUtils.setLabel(caloriesField, Metric.CALORIES_IN, calorieUnit);
        ViewUtils.setLabel(waterField, Metric.HYDRATION, hydrationUnit);

        // Nothing is loaded until onServiceBound runs, which creates and starts the load task.
        sessionServiceHolder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceBound(SessionService boundService) {
                // A bind that completes after the fragment has left its activity starts no load.
                if (!NutritionDetailFragment.this.isAdded()) {
                    return;
                }
                loadTask = new AsyncTask<String, Void, Nutrition>() {
                    @Override
                    protected void onPostExecute(Nutrition nutrition) {
                        // A result arriving after the fragment has left its activity is dropped.
                        if (!NutritionDetailFragment.this.isAdded()) {
                            return;
                        }

                        // Discard is enabled only for a stored entry.
                        ViewUtils.setMenuItemEnabled(discardItem, nutrition.id > 0);

                        session = nutrition;

                        dateField.setText(dateFormat.format(nutrition.date));
                        timeField.setText(timeFormat.format(nutrition.date));

                        // Date and time can be edited only for a new entry; a stored entry keeps
                        // its timestamp.
                        dateField.setEnabled(nutrition.id == 0);
                        timeField.setEnabled(nutrition.id == 0);

                        caloriesField.setText(EnergyUnit.formatValue(nutrition.calories, calorieUnit, 0d));
                        waterField.setText(MeasureUnit.formatValue(nutrition.water, hydrationUnit, 0d));
                    }

                    @Override
                    protected Nutrition doInBackground(String[] params) {
                        // Runs on AppUtils.threadPool, off the UI thread.
                        if (nutritionId != null) {
                            return DataAccess.getInstance().getNutritionById(nutritionId);
                        } else {
                            // Looks up the entry at the current time with seconds and milliseconds
                            // dropped, e.g. 14:37:52.310 becomes 14:37:00.000.
                            Date baseDate = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.MINUTE);
                            Nutrition nutrition = DataAccess.getInstance().getNutritionByDate(baseDate);
                            if (nutrition == null) {
                                // With no entry at that minute, a fresh entry is stamped with the
                                // full current time.
                                nutrition = new Nutrition();
                                nutrition.date = new Date();
                            }
                            return nutrition;
                        }
                    }
                }.executeOnExecutor(AppUtils.threadPool);
            }
        };
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.nutrition_time:
                // The field's current text is parsed so the picker opens at the hour and minute
                // already shown.
                Calendar calendar = TimeFormat.parseTimeOfDay(ViewUtils.getViewValueOrEmpty(timeField));

                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);

                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hourOfDay, int minuteOfHour) {
                        // The chosen hour and minute are set on today's date with seconds and
                        // milliseconds zeroed; only the formatted time reaches the field.
                        Calendar time = Calendar.getInstance();
                        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        time.set(Calendar.MINUTE, minuteOfHour);
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);
                        ViewUtils.setValue(timeField, timeFormat.format(time.getTime()));
                    }
                }, hour, minute, true).show();
                break;
            case R.id.hydration_set_zero:
                // The zero buttons empty the field rather than writing 0.
                waterField.setText("");
                break;
            case R.id.hydration_set_plus1:
                // Each plus button parses the current value, adds its step and writes the sum
                // back, so repeated presses add up.
                double waterReference = MeasureUnit.parseValue(waterField.getText().toString(), hydrationUnit, 0d);
                waterField.setText(MeasureUnit.formatValue(waterReference + hydrationSteps[0], hydrationUnit, 0d));
                break;
            case R.id.hydration_set_plus2:
                waterReference = MeasureUnit.parseValue(waterField.getText().toString(), hydrationUnit, 0d);
                waterField.setText(MeasureUnit.formatValue(waterReference + hydrationSteps[1], hydrationUnit, 0d));
                break;
            case R.id.hydration_set_plus3:
                waterReference = MeasureUnit.parseValue(waterField.getText().toString(), hydrationUnit, 0d);
                waterField.setText(MeasureUnit.formatValue(waterReference + hydrationSteps[2], hydrationUnit, 0d));
                break;
            case R.id.calories_in_set_zero:
                caloriesField.setText("");
                break;
            case R.id.calories_in_set_plus1:
                // Calorie steps add 10, 25 or 100 in calorieUnit; a field that parses to 100
                // becomes 110, 125 or 200.
                double caloriesInReference = EnergyUnit.parseValue(caloriesField.getText().toString(), calorieUnit, 0d);
                caloriesField.setText(EnergyUnit.formatValue(caloriesInReference + calorieStep1, calorieUnit, 0d));
                break;
            case R.id.calories_in_set_plus2:
                caloriesInReference = EnergyUnit.parseValue(caloriesField.getText().toString(), calorieUnit, 0d);
                caloriesField.setText(EnergyUnit.formatValue(caloriesInReference + calorieStep2, calorieUnit, 0d));
                break;
            case R.id.calories_in_set_plus3:
                caloriesInReference = EnergyUnit.parseValue(caloriesField.getText().toString(), calorieUnit, 0d);
                caloriesField.setText(EnergyUnit.formatValue(caloriesInReference + calorieStep3, calorieUnit, 0d));
                break;
        }
    }
}
