/*
 * Edits one session analytics configuration and stores it as JSON in AppSettings under
 * "session_analytics.value." plus its id. onResume takes the id from a host activity that is a
 * PropertyStore and loads that configuration, or creates a default one whose id is the current
 * time. Once the session service is bound, the fields and the date hints are filled from it. Two
 * buttons open multi-choice dialogs for metrics and session types, and these change the
 * configuration only when OK is pressed. The save menu action parses every field back into the
 * configuration and writes it, and the pickers are attached to the fields in onCreateView.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.SessionSummary;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ChangeListener;
import com.torrolix.and.view.util.DatePickerFragment;
import com.torrolix.and.view.util.NumberPickerFragment;
import com.torrolix.and.view.util.NumberPickerSpec;
import com.torrolix.and.view.util.TimeSpanPickerFragment;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.Date;

public class SessionsAnalyticsSetupFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ChangeListener, View.OnClickListener {
    private static final   String TAG = SessionsAnalyticsSetupFragment.class.getSimpleName();
    /**
     * This one long-style format is used by the date pickers, by parsing at save time and by
     * display, so text written into a field can be parsed back with it.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    EditText startDateEdit;
    EditText endDateEdit;
    EditText distanceMinEdit;
    EditText distanceMaxEdit;
    EditText durationMinEdit;
    EditText durationMaxEdit;
    EditText nameEdit;
    /**
     * A new binder is created on each resume and unbound in onPause.
     */
    ServiceBinder<SessionService> serviceBinder;
    /**
     * Edited in place by the dialogs, but written to storage only by the save action.
     */
    SessionSummary config;
    private Long configId;
    /**
     * Set in onCreateView; the picker specs, the parsing at save time and the formatting of the
     * fields all read it.
     */
    DistanceUnit units;
    private Button plotConfigButton;
    private Button sessionTypesButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * No-op: picker changes are read from the fields only when the user saves.
     */
    @Override
    public final void onChange() {

    }

    @Override
    public void onClick(View v) {

        // Buttons are recognised by comparing the clicked view with the stored button references.
        if (v.equals(plotConfigButton)) {

            // The dialog's item positions are indices into this fixed array of offered metrics.
            final Metric[] metrics = {
                    Metric.PEDOMETER_CADENCE_MEDIAN,
                    Metric.CRANK_CADENCE_MEDIAN,
                    Metric.WHEEL_CADENCE_MEDIAN,
                    Metric.POWER_MEDIAN,
                    Metric.HEART_RATE_MEDIAN,
                    Metric.SPEED_AVERAGE_MOVING};

            String[] items = new String[metrics.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = getString(metrics[i].labelResourceId);
            }

            // Pre-checked from config.metrics; the listener updates this local array, so Cancel
            // discards the choices simply by dropping it.
            final boolean[] checked = new boolean[metrics.length];
            int i = 0;
            for (Metric metric : metrics) {
                if (config.metrics.contains(metric)) {
                    checked[i] = true;
                }
                i++;
            }
            DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            };
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cleared and rebuilt from the checked flags, so after OK the list
                            // holds only checked metrics from the offered array, and any other
                            // metric it held before is gone.
                            config.metrics.clear();
                            int i = 0;

                            for (Metric metric : metrics) {
                                if (checked[i]) {
                                    config.metrics.add(metric);
                                }
                                i++;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setMultiChoiceItems(items, checked, multiChoiceListener)
                    .create();


            dlg.show();
        } else if (v.equals(sessionTypesButton)) {



            // Every session type is offered, so after OK the set holds exactly the checked types.
            final SessionType[] types = SessionType.values();
            String[] items = new String[types.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = getString(types[i].stringResourceId);
            }

            final boolean[] checked = new boolean[types.length];
            int i = 0;
            for (SessionType type : types) {
                if (config.sessionTypes.contains(type)) {
                    checked[i] = true;
                }
                i++;
            }
            DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            };
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setNegativeButton(R.string.general_cancel, null)
                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            config.sessionTypes.clear();
                            int i = 0;

                            for (SessionType type : types) {
                                if (checked[i]) {
                                    config.sessionTypes.add(type);
                                }
                                i++;
                            }
                            dialog.dismiss();
                        }
                    })
                    .setMultiChoiceItems(items, checked, multiChoiceListener)
                    .create();


            dlg.show();





        } else if (v.equals(sessionTypesButton)) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item1 = item.getItemId();
        switch (item1) {
            case R.id.action_save:
                if (config != null) {
                    // An empty or unparseable date is stored as 0, which onServiceBound shows as
                    // an empty field.
                    Date date = ViewUtils.parseDate(startDateEdit, dateFormat);
                    config.dateStartMillis = date != null ? date.getTime() : 0;
                    date = ViewUtils.parseDate(endDateEdit, dateFormat);
                    config.dateEndMillis = date != null ? date.getTime() : 0;

                    // Both the parse here and formatOrBlank in onServiceBound receive 0.0 as their
                    // default value.
                    config.distanceMin = DistanceUnit.parseValue(distanceMinEdit.getText().toString(), units, 0.0);
                    config.distanceMax = DistanceUnit.parseValue(distanceMaxEdit.getText().toString(), units, 0.0);

                    config.durationMin = TimeFormat.parseDuration(ViewUtils.getViewValueOrEmpty(durationMinEdit));
                    config.durationMax = TimeFormat.parseDuration(ViewUtils.getViewValueOrEmpty(durationMaxEdit));
                    config.name = nameEdit.getText().toString();

                    // The key is the prefix plus the id, the same key the list screen reads and
                    // deletes; saving again with the same id overwrites the entry.
                    AppSettings.putString("session_analytics.value." + config.id, config.toJson());

                }
                break;

            default:
                break;
        }
        // Returns the superclass result even after saving, so this method does not itself mark the
        // item as handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is discarded and the fragment's own layout is inflated unattached,
        // since the container adds it.
        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        View content = inflater.inflate(R.layout.fragment_sessions_analytics_setup, container, false);


        startDateEdit = (EditText) content.findViewById(R.id.date_start);
        // This fragment is passed as the change listener, but its onChange does nothing, so picks
        // are read only at save time.
        DatePickerFragment.attach(startDateEdit, dateFormat, getActivity(), this);
        endDateEdit = (EditText) content.findViewById(R.id.date_end);
        DatePickerFragment.attach(endDateEdit, dateFormat, getActivity(), this);

        nameEdit = (EditText) content.findViewById(R.id.name);
        sessionTypesButton = (Button) content.findViewById(R.id.session_types);
        sessionTypesButton.setOnClickListener(this);
        plotConfigButton = (Button) content.findViewById(R.id.action_plot_config);
        plotConfigButton.setOnClickListener(this);
        // Must be set before any picker spec method runs, because they all read units.
        units = DistanceUnit.defaultUnit();
        
        distanceMinEdit = (EditText) content.findViewById(R.id.distance_min);
        NumberPickerFragment.attach(distanceMinEdit, new NumberPickerSpec() {

            @Override
            public final int primaryMax() {
                // The maximum is a fixed base amount converted into the current unit and truncated
                // to an int.
                return (int) (DistanceUnit.toUnit(5000000, units));
            }

            @Override
            public final String primarySuffix() {
                return " " + units.symbol;
            }

            @Override
            public final String secondarySuffix() {
                DistanceUnit secondary = DistanceUnit.smallerUnit(units);
                return secondary != null ? " " + secondary.symbol : "";
            }

            @Override
            public final double scale() {
                DistanceUnit secondary = DistanceUnit.smallerUnit(units);
                // The ratio of the smaller unit's factor to the current unit's factor, or 100 when
                // there is no smaller unit.
                return secondary != null ? (secondary.factor / units.factor) : 100;
            }

            @Override
            public final int decimals() {
                return units.digits;
            }
        }, true, getActivity(), this);
        distanceMaxEdit = (EditText) content.findViewById(R.id.distance_max);
        // Uses the same spec as the minimum field, so both distance bounds share the same range,
        // suffixes and precision.
        NumberPickerFragment.attach(distanceMaxEdit, new NumberPickerSpec() {

            @Override
            public final int primaryMax() {
                return (int) (DistanceUnit.toUnit(5000000, units));
            }

            @Override
            public final String primarySuffix() {
                return " " + units.symbol;
            }

            @Override
            public final String secondarySuffix() {
                DistanceUnit secondary = DistanceUnit.smallerUnit(units);
                return secondary != null ? " " + secondary.symbol : "";
            }

            @Override
            public final double scale() {
                DistanceUnit secondary = DistanceUnit.smallerUnit(units);
                return secondary != null ? (secondary.factor / units.factor) : 100;
            }

            @Override
            public final int decimals() {
                return units.digits;
            }
        }, true, getActivity(), this);
        durationMinEdit = (EditText) content.findViewById(R.id.duration_min);
        // The duration fields get time-span pickers; at save time their text is parsed with
        // TimeFormat.parseDuration.
        TimeSpanPickerFragment.attach(durationMinEdit, getActivity(), this);
        durationMaxEdit = (EditText) content.findViewById(R.id.duration_max);
        TimeSpanPickerFragment.attach(durationMaxEdit, getActivity(), this);

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration and the binding made in onResume.
        AppSettings.unregisterListener(this);
        serviceBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered for the lifetime of the resumed state, although onSharedPreferenceChanged
        // does nothing.
        AppSettings.registerListener(this);




        // The id is read only when the host implements PropertyStore; otherwise configId keeps any
        // value from an earlier resume.
        if (getActivity() instanceof PropertyStore) {
            PropertyStore propertyProvider = (PropertyStore) getActivity();
            configId = (Long) propertyProvider.getValue("com.torrolix.and.gliderun.session_analytics_config");
        }

        if (configId != null) {
            // With an id, the configuration is reloaded from storage on every resume, which
            // replaces in-memory changes that were not saved.
            config = SessionSummary.fromJson(AppSettings.getPreferences().getString("session_analytics.value." + configId, null));
        }

        // The defaults are an id taken from the current time in milliseconds, an empty name, four
        // metrics and every session type. Because the field outlives resumes, a new configuration
        // is created at most once per fragment instance when there is no id.
        if (config == null) {
            config = new SessionSummary();
            config.id = System.currentTimeMillis();
            config.name = "";
            config.metrics.add(Metric.PEDOMETER_CADENCE_MEDIAN);
            config.metrics.add(Metric.CRANK_CADENCE_MEDIAN);
            config.metrics.add(Metric.POWER_MEDIAN);
            config.metrics.add(Metric.HEART_RATE_MEDIAN);
            for (SessionType type : SessionType.values()) {
                config.sessionTypes.add(type);
            }
        }



        // The host activity must implement NavigationHost; otherwise these casts throw a
        // ClassCastException.
        if (!TextUtils.isEmpty(config.name)) {
            ((NavigationHost) getActivity()).setActionBarSubtitle(config.name);
        } else {
            ((NavigationHost) getActivity()).clearActionBarSubtitle();
        }

        serviceBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity() ) {
            @Override
            public final void onServiceConnected(SessionService service) {
                super.onServiceConnected(service);
            }

            @Override
            public final void onServiceBound(SessionService service) {
                // The callback can arrive after the fragment has been detached, so the views are
                // filled only while it is added.
                if (isAdded()) {
                    SessionService service2 = serviceBinder.service;
                    if (service2 != null) {
                        nameEdit.setText(config.name);
                        // The start hint is the first track date the service reports, or today
                        // when it reports none; the end hint is always today.
                        startDateEdit.setHint(dateFormat.format(service2.findFirstTrackDate() != null ? service2.findFirstTrackDate() : new Date()));
                        endDateEdit.setHint(dateFormat.format(new Date()));

                        ViewUtils.setValue(durationMinEdit, TimeFormat.formatHmsFromMillis(config.durationMin, true, false));
                        ViewUtils.setValue(durationMaxEdit, TimeFormat.formatHmsFromMillis(config.durationMax, true, false));

                        distanceMinEdit.setText(DistanceUnit.formatOrBlank(config.distanceMin, units, 0.0));
                        distanceMaxEdit.setText(DistanceUnit.formatOrBlank(config.distanceMax, units, 0.0));

                        // A start or end value of 0 or less means the bound is unset and is shown
                        // as an empty field.
                        if (config.dateStartMillis >0) {
                            startDateEdit.setText(dateFormat.format(new Date(config.dateStartMillis)));
                        } else {
                            startDateEdit.setText("");
                        }
                        if (config.dateEndMillis >0) {
                            endDateEdit.setText(dateFormat.format(new Date(config.dateEndMillis)));
                        } else {
                            endDateEdit.setText("");
                        }
                    }
                }
            }
        };

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

}
