/*
 * Edits one tracked session and the app-wide alert settings for cadence, time, distance,
 * speed/pace, heart rate and power. onResume reads the preferred units, puts them in the input
 * labels and creates a track-service binder. When the service binds, the fragment registers as its
 * track-period listener and calls reloadSession, which fetches the session in the background and
 * fills the views on the main thread. saveSession copies the inputs back: the session is saved
 * through the service only when its fields changed, while alerts go to the settings on every call.
 * Loads and saves run as AsyncTasks on AppUtils.serialExecutor and share the session, loading flag
 * and binder with the lifecycle callbacks and listeners.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.RoutesListActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.PowerUnit;
import com.torrolix.and.gliderun.util.RateUnit;
import com.torrolix.and.gliderun.util.SpeedUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.TimeSpanPickerFragment;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.util.List;

/**
 * Listens for clicks on the route and equipment buttons, long clicks on the equipment button and
 * selections on adapter views. It also receives track-period updates, whose callback does nothing.
 * Without an id argument it edits the current activity and also shows the tracking setup section.
 */
public class AbstractSessionTrackedEditFragment extends GliderunDialogFragment implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemSelectedListener, TrackService.TrackPeriodListener {

    public static final String TAG = "AbstractSessionTrackedEditFragment";
    public EditText nameInput;
    public EditText descriptionInput;
    public EditText dateStartInput;
    public EditText dateEndInput;
    public TextView syncStateView;
    /**
     * Short date and short time in the default locale, used to show the session's start and end.
     */
    public DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Set to true when a reload starts and cleared at the end of its main-thread step, so
     * onItemSelected ignores the selection events that filling the spinner fires. It is cleared
     * only if the fragment is still added at that point.
     */
    protected boolean loading;
    /**
     * Read from the "com.torrolix.and.gliderun.id" argument. When it is null, reloadSession uses
     * the current activity and shows the tracking setup and route controls.
     */
    protected Integer sessionId;
    /**
     * Created again in every onResume and unbound in onPause. Its service field is checked for
     * null by updateControlsEnabled and saveSession before any use.
     */
    protected ServiceBinder<TrackService> trackServiceBinder;
    /**
     * Loaded only when still null, so later reloads keep the same object and any in-memory change,
     * such as a new equipment choice, survives them.
     */
    TrackActivity session;
    private View trackingSetupSection;
    private Button routeButton;
    private EditText cadenceTargetInput;
    private CompoundButton cadenceMetronomeEnabled;
    protected Spinner sessionTypeSpinner;
    /**
     * The four unit fields are set in onResume. Each is used both to format values on load and to
     * parse them on save, so a value is read back in the unit it was shown in.
     */
    private DistanceUnit distanceFormat;
    private HeartRateUnit heartRateFormat;
    private SpeedUnit speedPaceFormat;
    private PowerUnit powerFormat;
    private DateFormat sessionDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private Button equipmentButton;
    private EditText alertTimeInput;
    private EditText alertDistanceInput;
    private EditText alertSpeedPaceMaxInput;
    private EditText alertSpeedPaceMinInput;
    private EditText alertHeartRateMaxInput;
    private EditText alertHeartRateMinInput;
    private EditText cadenceMinInput;
    private EditText cadenceMaxInput;
    private CompoundButton cadenceVoiceToggle;
    private CompoundButton cadenceBeepToggle;
    private CompoundButton cadenceVibrateToggle;
    private CompoundButton cadenceToastToggle;
    private CompoundButton alertTimeVoiceToggle;
    private CompoundButton alertTimeBeepToggle;
    private CompoundButton alertTimeVibrateToggle;
    private CompoundButton alertTimeToastToggle;
    private CompoundButton alertDistanceVoiceToggle;
    private CompoundButton alertDistanceBeepToggle;
    private CompoundButton alertDistanceVibrateToggle;
    private CompoundButton alertDistanceToastToggle;
    private CompoundButton alertSpeedPaceVoiceToggle;
    private CompoundButton alertSpeedPaceBeepToggle;
    private CompoundButton alertSpeedPaceVibrateToggle;
    private CompoundButton alertSpeedPaceToastToggle;
    private CompoundButton alertHeartRateVoiceToggle;
    private CompoundButton alertHeartRateBeepToggle;
    private CompoundButton alertHeartRateVibrateToggle;
    private CompoundButton alertHeartRateToastToggle;
    private EditText alertPowerMinInput;
    private EditText alertPowerMaxInput;
    private CompoundButton alertPowerVoiceToggle;
    private CompoundButton alertPowerBeepToggle;
    private CompoundButton alertPowerVibrateToggle;
    private CompoundButton alertPowerToastToggle;
    /**
     * Holds only the most recent reload task. onPause cancels that one, and an earlier task that
     * is still queued is not tracked here.
     */
    private AsyncTask<Void, Void, Void> pendingLoad;

    @Override
    public void onClick(View view) {
        // The route button opens the route list activity. The equipment button offers a
        // single-choice list of all equipment, or goes straight to the equipment profile when
        // there is none.
        if (view.equals(routeButton)) {
            Intent intent = new Intent();
            intent.setClass(getContext(), RoutesListActivity.class);
            startActivity(intent);
        } else if (view.equals(equipmentButton)) {
            final List<Equipment> equipments = DataAccess.getInstance().getEquipmentDao().queryForAll();
            // With no equipment there is nothing to choose, so the profile screen is opened at
            // once. The session is saved before it opens.
            if (equipments.isEmpty()) {
                openEquipmentProfile();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // -1 leaves no row checked. This happens when the session has no equipment or its
                // equipment is not in the queried list.
                int selected = -1;
                int index = 0;
                // One extra slot holds the "empty" choice at the end. For example, 3 equipment
                // rows give an array of 4, and index 3 becomes the empty label.
                String[] items = new String[equipments.size() + 1];
                for (Equipment equipment : equipments) {
                    items[index] = StringUtils.isNotEmpty(equipment.name) ? equipment.name : getString(R.string.general_equipment_nonamed);
                    // Uses session.equipment, so the session must already be loaded when the
                    // button is tapped.
                    if (equipment.equals(session.equipment)) {
                        selected = index;
                    }
                    index++;
                }
                // Here index equals equipments.size(), so the empty label takes the last slot.
                items[index] = getString(R.string.general_empty);
                builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // Any index at or past the list size is the trailing empty row and maps to
                        // null, which clears the equipment. With 3 items, a tap on index 3 gives
                        // null.
                        Equipment selectedEquipment = item >= equipments.size() ? null : equipments.get(item);

                        // A save runs only when the choice really differs: null against existing
                        // equipment, or a non-null choice not equal to the current one. Picking
                        // the checked row again changes nothing.
                        if ((selectedEquipment == null && session.equipment != null) || (selectedEquipment != null && !selectedEquipment.equals(session.equipment))) {
                            session.equipment = selectedEquipment;
                            AsyncTask asyncTask = new AsyncTask() {
                                protected void onPostExecute(Object o) {
                                    // Reloads without alerts so the button label is refreshed and
                                    // unsaved alert edits in the form are not overwritten.
                                    reloadSession(false);
                                }

                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // Only the equipment changed in memory. It is written with
                                    // both flags false, unlike the user save in saveSession, and
                                    // resetSync is not called.
                                    trackServiceBinder.service.saveSession(session, false, false);
                                    return null;
                                }
                            };
                            asyncTask.executeOnExecutor(AppUtils.serialExecutor);
                        }
                        // The dialog closes after every pick, changed or not.
                        dialog.dismiss();
                    }
                });
                // The neutral button leads to equipment management. openEquipmentProfile saves the
                // session's edited fields before it navigates.
                builder.setNeutralButton(R.string.general_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        openEquipmentProfile();
                    }
                });

                builder.setCancelable(true);
                AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is shown as a dialog, the window is widened to the full screen width.
        if (getDialog() != null) {
            getDialog().getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // The id is read before the views are built. Every later reload uses it to choose between
        // the current activity and a stored session.
        this.sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View contentView = inflater.inflate(R.layout.fragment_session_setup, container, false);
        nameInput = (EditText) contentView.findViewById(R.id.session_name);
        sessionTypeSpinner = (Spinner) contentView.findViewById(R.id.session_type);
        equipmentButton = (Button) contentView.findViewById(R.id.session_equipment);
        equipmentButton.setOnClickListener(this);
        equipmentButton.setOnLongClickListener(this);
        descriptionInput = (EditText) contentView.findViewById(R.id.session_description);
        dateStartInput = (EditText) contentView.findViewById(R.id.session_date_start);
        dateEndInput = (EditText) contentView.findViewById(R.id.session_date_end);
        syncStateView = (TextView) contentView.findViewById(R.id.session_syncronize_state);

        trackingSetupSection = contentView.findViewById(R.id.section_tracking_setup);
        routeButton = (Button) contentView.findViewById(R.id.session_route);
        routeButton.setOnClickListener(this);
        cadenceTargetInput = (EditText) contentView.findViewById(R.id.session_cadence_target);
        cadenceMetronomeEnabled = (CompoundButton) contentView.findViewById(R.id.session_cadence_metronome_enabled);
        // The metronome toggle is bound straight to a preference. saveSession never reads it and
        // updateControlsEnabled never disables it.
        AppSettings.bindBooleanPreference(cadenceMetronomeEnabled, "audio_media_metronome_enabled", false);

        cadenceMinInput = (EditText) contentView.findViewById(R.id.session_alert_cadence_min);
        cadenceMaxInput = (EditText) contentView.findViewById(R.id.session_alert_cadence_max);
        cadenceVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_cadence_feedback_voice);
        cadenceBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_cadence_feedback_beep);
        cadenceVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_cadence_feedback_vibrate);
        cadenceToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_cadence_feedback_toast);

        alertTimeInput = (EditText) contentView.findViewById(R.id.session_alert_time);
        // A time-span picker is attached to the alert time field. Its text is later parsed with
        // TimeFormat.parseDuration.
        TimeSpanPickerFragment.attach(alertTimeInput, getActivity(), null);
        alertTimeVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_time_feedback_voice);
        alertTimeBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_time_feedback_beep);
        alertTimeVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_time_feedback_vibrate);
        alertTimeToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_time_feedback_toast);

        alertDistanceInput = (EditText) contentView.findViewById(R.id.session_alert_distance);
        alertDistanceVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_distance_feedback_voice);
        alertDistanceBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_distance_feedback_beep);
        alertDistanceVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_distance_feedback_vibrate);
        alertDistanceToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_distance_feedback_toast);

        alertSpeedPaceMinInput = (EditText) contentView.findViewById(R.id.session_alert_speedpace_min);
        alertSpeedPaceMaxInput = (EditText) contentView.findViewById(R.id.session_alert_speedpace_max);
        alertSpeedPaceVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_speedpace_feedback_voice);
        alertSpeedPaceBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_speedpace_feedback_beep);
        alertSpeedPaceVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_speedpace_feedback_vibrate);
        alertSpeedPaceToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_speedpace_feedback_toast);

        alertHeartRateMinInput = (EditText) contentView.findViewById(R.id.session_alert_heartrate_min);
        alertHeartRateMaxInput = (EditText) contentView.findViewById(R.id.session_alert_heartrate_max);
        alertHeartRateVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_heartrate_feedback_voice);
        alertHeartRateBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_heartrate_feedback_beep);
        alertHeartRateVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_heartrate_feedback_vibrate);
        alertHeartRateToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_heartrate_feedback_toast);

        alertPowerMinInput = (EditText) contentView.findViewById(R.id.session_alert_power_min);
        alertPowerMaxInput = (EditText) contentView.findViewById(R.id.session_alert_power_max);

        alertPowerVoiceToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_power_feedback_voice);
        alertPowerBeepToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_power_feedback_beep);
        alertPowerVibrateToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_power_feedback_vibrate);
        alertPowerToastToggle = (CompoundButton) contentView.findViewById(R.id.session_alert_power_feedback_toast);

        // Lists every SessionType value. Each row shows the type's drawable tinted with its colour
        // resource, and its string label.
        SelectableArrayAdapter<SessionType> myAdapter = new SelectableArrayAdapter<SessionType>(getContext(), SessionType.values()) {
            @Override
            public final void bindView(View view, SessionType item, int position) {
                ((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(ViewUtils.getDrawable(item.drawableResourceId, item.colorResourceId, getContext()));
                ((TextView) view.findViewById(R.id.item_data)).setText(getString(item.stringResourceId));
            }
        };
        sessionTypeSpinner.setAdapter(myAdapter);
        // Spinner selections come back to this fragment, and onItemSelected filters them.
        sessionTypeSpinner.setOnItemSelectedListener(this);
        return contentView;
    }

    /**
     * The pending load is cancelled and may be interrupted before the binder is released.
     * Unbinding removes this fragment as the service's track-period listener.
     */
    public void onPause() {
        super.onPause();
        if (pendingLoad != null) {
            // The binder created in the matching onResume is released here. onServiceUnbound
            // removes the track-period listener only when a service was bound.
            pendingLoad.cancel(true);
        }
        trackServiceBinder.unbind(getActivity());
    }

    /**
     * Units are read again on every resume, so a unit preference changed elsewhere shows up in the
     * labels and in later formatting and parsing. Heart rate always uses bpm.
     */
    public void onResume() {
        super.onResume();
        distanceFormat = DistanceUnit.defaultLengthUnit();
        heartRateFormat = HeartRateUnit.bpm;
        speedPaceFormat = SpeedUnit.getPaceUnit();
        powerFormat = PowerUnit.getDefault();

        // Only the power, speed/pace and distance inputs get a unit in their labels. The other
        // inputs keep their layout labels.
        ViewUtils.setLabel(alertPowerMinInput, getContext().getString(R.string.session_alert_power_min), powerFormat);
        ViewUtils.setLabel(alertPowerMaxInput, getContext().getString(R.string.session_alert_power_max), powerFormat);

        ViewUtils.setLabel(alertSpeedPaceMinInput, getContext().getString(R.string.session_alert_speedpace_min), speedPaceFormat);
        ViewUtils.setLabel(alertSpeedPaceMaxInput, getContext().getString(R.string.session_alert_speedpace_max), speedPaceFormat);

        ViewUtils.setLabel(alertDistanceInput, getContext().getString(R.string.session_alert_distance), distanceFormat);

        // A new binder replaces the one released in onPause. Its callbacks tie the service to this
        // fragment's listener registration and its first reload.
        trackServiceBinder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public final void onServiceUnbound(TrackService service) {
                super.onServiceUnbound(service);
                if (service != null) {
                    service.removeTrackPeriodListener(AbstractSessionTrackedEditFragment.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService service) {
                // The fragment registers for track-period updates and then reloads with alerts.
                // Alert inputs are therefore refilled from settings each time the service binds.
                service.addTrackPeriodListener(AbstractSessionTrackedEditFragment.this);
                reloadSession(true);
            }
        };
    }

    @Override
    public void onTrackPeriodUpdated(TrackSegment trackSegment) {

    }

    /**
     * The session is fetched off the main thread, then views are filled on the main thread if the
     * fragment is still added. withAlerts chooses whether the alert inputs are overwritten from
     * the stored settings. Callers in the equipment flow and onItemSelected pass false so unsaved
     * alert edits stay in place.
     */
    public final void reloadSession(final boolean withAlerts) {
        // A fragment that is not added has no views to fill, so no task is queued and loading is
        // not touched.
        if (!isAdded()) {
            return;
        }
        loading = true;
        pendingLoad = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The fetch happens only while session is null. If the lookup by id returns null,
                // the session stays null and the next reload tries again.
                if (session == null) {
                    // With no id, getOrCreateCurrentActivity returns the current activity and may
                    // create one. With an id, the stored activity is looked up.
                    session = sessionId == null ? DataAccess.getInstance().getOrCreateCurrentActivity() : DataAccess.getInstance().getTrackActivityById(sessionId);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void empty) {
                super.onPostExecute(empty);
                if (isAdded()) {
                    // Controls are enabled or disabled first, based on the service and the
                    // session's open state, even when the session could not be loaded.
                    updateControlsEnabled();
                    if (session != null) {
                        // The type comes through the overridable getSessionType rather than the
                        // field directly.
                        SessionType sessionType = getSessionType(session);

                        ViewUtils.selectEnum(sessionTypeSpinner, sessionType, SessionType.values());

                        ViewUtils.setValue(nameInput, session.name);
                        ViewUtils.setValue(descriptionInput, session.description);

                        ViewUtils.setDate(dateStartInput, session.dateStart, dateTimeFormat);
                        ViewUtils.setDate(dateEndInput, session.dateEnd, dateTimeFormat);

                        // The status text starts with a last-modified line when one exists. A
                        // closed session then gets two sync sections. Each section shows "nosync",
                        // or the sync id followed by "fail" or the sync date. An open session
                        // shows only the first line.
                        StringBuilder s = new StringBuilder();
                        if (session.lastModified != null) {
                            s.append("Last Modification\n\t" + TimeFormat.formatWeekYear(session.lastModified)).append("\n");
                        }
                        if (!session.isOpen()) {
                            s.append("GoogleFit\n\t");
                            if (session.isGoogleFitSync()) {
                                s.append(session.googlefitSyncId).append("\n\t");
                                if (session.isGoogleFitSyncFailed()) {
                                    s.append("fail\n");
                                } else {
                                    s.append(TimeFormat.formatWeekYear(session.googlefitSyncDate)).append("\n");
                                }
                            } else {
                                s.append("nosync\n");
                            }
                            s.append("FitnessSyncer\n\t");
                            if (session.isFitnessSyncerSync()) {
                                s.append(session.fitnesssyncerSyncId).append("\n\t");
                                if (session.isFitnessSyncerSyncFailed()) {
                                    s.append("fail\n");
                                } else {
                                    s.append(TimeFormat.formatWeekYear(session.fitnesssyncerSyncDate)).append("\n");
                                }
                            } else {
                                s.append("nosync\n");
                            }
                        }
                        ViewUtils.setValue(syncStateView, s.toString());
                    }

                    // The label is the equipment string plus " : " and then the equipment name,
                    // the unnamed placeholder for a blank name, or the empty label when there is
                    // no session or no equipment.
                    equipmentButton.setText(getString(R.string.equipment) + " : " + (session != null && session.equipment != null ? StringUtils.isNotEmpty(session.equipment.name) ? session.equipment.name : getString(R.string.general_equipment_nonamed) : getString(R.string.general_empty)));

                    // The tracking setup section is shown only when editing the current activity,
                    // and not for a stored session opened by id.
                    ViewUtils.setViewVisible(trackingSetupSection, sessionId == null);

                    if (sessionId == null) {
                        // -1 stands for no active route, and then no lookup is made. For example,
                        // an unset preference gives -1, and the button shows the empty label.
                        int activeRouteId = AppSettings.readInt("track_route_active", -1);
                        TrackActivity routeActive = activeRouteId == -1 ? null : DataAccess.getInstance().getTrackActivityById(activeRouteId);
                        routeButton.setText(routeActive != null ? routeActive.name : getString(R.string.general_empty));
                    }

                    // Alerts are filled only when asked for. They come from app settings and not
                    // from the session, so they are the same whichever session is open.
                    if (withAlerts) {
                        AlertSettings alertSettings = AppSettings.getSessionAlertConfiguration();

                        // For cadence and heart rate, 0 is passed as the default. The distance,
                        // speed and power formatters get 0.0.
                        ViewUtils.setValue(cadenceTargetInput, RateUnit.formatIfNotDefault(alertSettings.targetCadence, 0));
                        ViewUtils.setValue(cadenceMinInput, RateUnit.formatIfNotDefault(alertSettings.alertCadenceMin, 0));
                        ViewUtils.setValue(cadenceMaxInput, RateUnit.formatIfNotDefault(alertSettings.alertCadenceMax, 0));
                        ViewUtils.setButtonChecked(cadenceVoiceToggle, alertSettings.alertCadenceVoice);
                        ViewUtils.setButtonChecked(cadenceBeepToggle, alertSettings.alertCadenceBeep);
                        ViewUtils.setButtonChecked(cadenceVibrateToggle, alertSettings.alertCadenceVibrate);
                        ViewUtils.setButtonChecked(cadenceToastToggle, alertSettings.alertCadenceToast);

                        ViewUtils.setValue(alertTimeInput, TimeFormat.formatHmsFromMillis(alertSettings.alertTimeMillis, true, false));
                        ViewUtils.setButtonChecked(alertTimeVoiceToggle, alertSettings.alertTimeVoice);
                        ViewUtils.setButtonChecked(alertTimeBeepToggle, alertSettings.alertTimeBeep);
                        ViewUtils.setButtonChecked(alertTimeVibrateToggle, alertSettings.alertTimeVibrate);
                        ViewUtils.setButtonChecked(alertTimeToastToggle, alertSettings.alertTimeToast);

                        ViewUtils.setValue(alertDistanceInput, DistanceUnit.formatWith(alertSettings.alertDistance, false, false, distanceFormat, 0.0, null));
                        ViewUtils.setButtonChecked(alertDistanceVoiceToggle, alertSettings.alertDistanceVoice);
                        ViewUtils.setButtonChecked(alertDistanceBeepToggle, alertSettings.alertDistanceBeep);
                        ViewUtils.setButtonChecked(alertDistanceVibrateToggle, alertSettings.alertDistanceVibrate);
                        ViewUtils.setButtonChecked(alertDistanceToastToggle, alertSettings.alertDistanceToast);
                        ViewUtils.setValue(alertSpeedPaceMinInput, SpeedUnit.formatSpeedUnit(alertSettings.alertSpeedPaceMin, speedPaceFormat, 0.0));
                        ViewUtils.setValue(alertSpeedPaceMaxInput, SpeedUnit.formatSpeedUnit(alertSettings.alertSpeedPaceMax, speedPaceFormat, 0.0));
                        ViewUtils.setButtonChecked(alertSpeedPaceVoiceToggle, alertSettings.alertSpeedPaceVoice);
                        ViewUtils.setButtonChecked(alertSpeedPaceBeepToggle, alertSettings.alertSpeedPaceBeep);
                        ViewUtils.setButtonChecked(alertSpeedPaceVibrateToggle, alertSettings.alertSpeedPaceVibrate);
                        ViewUtils.setButtonChecked(alertSpeedPaceToastToggle, alertSettings.alertSpeedPaceToast);

                        ViewUtils.setValue(alertHeartRateMinInput, HeartRateUnit.formatValue(alertSettings.alertHeartRateMin, 0));
                        ViewUtils.setValue(alertHeartRateMaxInput, HeartRateUnit.formatValue(alertSettings.alertHeartRateMax, 0));
                        ViewUtils.setButtonChecked(alertHeartRateVoiceToggle, alertSettings.alertHeartRateVoice);
                        ViewUtils.setButtonChecked(alertHeartRateBeepToggle, alertSettings.alertHeartRateBeep);
                        ViewUtils.setButtonChecked(alertHeartRateVibrateToggle, alertSettings.alertHeartRateVibrate);
                        ViewUtils.setButtonChecked(alertHeartRateToastToggle, alertSettings.alertHeartRateToast);

                        ViewUtils.setValue(alertPowerMinInput, PowerUnit.formatConverted(alertSettings.alertPowerMin, powerFormat, 0.0));
                        ViewUtils.setValue(alertPowerMaxInput, PowerUnit.formatConverted(alertSettings.alertPowerMax, powerFormat, 0.0));
                        ViewUtils.setButtonChecked(alertPowerVoiceToggle, alertSettings.alertPowerVoice);
                        ViewUtils.setButtonChecked(alertPowerBeepToggle, alertSettings.alertPowerBeep);
                        ViewUtils.setButtonChecked(alertPowerVibrateToggle, alertSettings.alertPowerVibrate);
                        ViewUtils.setButtonChecked(alertPowerToastToggle, alertSettings.alertPowerToast);

                    }
                    // Cleared only after every view has been set, so spinner events fired while
                    // filling are all ignored.
                    loading = false;
                }
            }
        };
        pendingLoad.executeOnExecutor(AppUtils.serialExecutor);
    }

    /**
     * Alert and cadence inputs can be edited only when the service is bound, a session is loaded
     * and still open, and the service has not started tracking. Otherwise every listed control is
     * disabled. Name, description, type, equipment and the metronome toggle are not affected.
     */
    public void updateControlsEnabled() {
        TrackService service = trackServiceBinder.service;
        boolean enabled = false;

        if (service != null) {
            boolean tracking = service.isStarted();
            enabled = session != null && session.isOpen() && !tracking;
        }
        ViewUtils.setViewEnabled(cadenceTargetInput, enabled);

        ViewUtils.setViewEnabled(alertTimeInput, enabled);
        ViewUtils.setViewEnabled(alertTimeBeepToggle, enabled);
        ViewUtils.setViewEnabled(alertTimeToastToggle, enabled);
        ViewUtils.setViewEnabled(alertTimeVibrateToggle, enabled);
        ViewUtils.setViewEnabled(alertTimeVoiceToggle, enabled);

        ViewUtils.setViewEnabled(alertDistanceInput, enabled);
        ViewUtils.setViewEnabled(alertDistanceBeepToggle, enabled);
        ViewUtils.setViewEnabled(alertDistanceToastToggle, enabled);
        ViewUtils.setViewEnabled(alertDistanceVibrateToggle, enabled);
        ViewUtils.setViewEnabled(alertDistanceVoiceToggle, enabled);

        ViewUtils.setViewEnabled(alertSpeedPaceMinInput, enabled);
        ViewUtils.setViewEnabled(alertSpeedPaceMaxInput, enabled);
        ViewUtils.setViewEnabled(alertSpeedPaceBeepToggle, enabled);
        ViewUtils.setViewEnabled(alertSpeedPaceToastToggle, enabled);
        ViewUtils.setViewEnabled(alertSpeedPaceVibrateToggle, enabled);
        ViewUtils.setViewEnabled(alertSpeedPaceVoiceToggle, enabled);

        ViewUtils.setViewEnabled(cadenceMinInput, enabled);
        ViewUtils.setViewEnabled(cadenceMaxInput, enabled);
        ViewUtils.setViewEnabled(cadenceBeepToggle, enabled);
        ViewUtils.setViewEnabled(cadenceToastToggle, enabled);
        ViewUtils.setViewEnabled(cadenceVibrateToggle, enabled);
        ViewUtils.setViewEnabled(cadenceVoiceToggle, enabled);

        ViewUtils.setViewEnabled(alertHeartRateMinInput, enabled);
        ViewUtils.setViewEnabled(alertHeartRateMaxInput, enabled);
        ViewUtils.setViewEnabled(alertHeartRateBeepToggle, enabled);
        ViewUtils.setViewEnabled(alertHeartRateToastToggle, enabled);
        ViewUtils.setViewEnabled(alertHeartRateVibrateToggle, enabled);
        ViewUtils.setViewEnabled(alertHeartRateVoiceToggle, enabled);

        ViewUtils.setViewEnabled(alertPowerMinInput, enabled);
        ViewUtils.setViewEnabled(alertPowerMaxInput, enabled);
        ViewUtils.setViewEnabled(alertPowerBeepToggle, enabled);
        ViewUtils.setViewEnabled(alertPowerToastToggle, enabled);
        ViewUtils.setViewEnabled(alertPowerVibrateToggle, enabled);
        ViewUtils.setViewEnabled(alertPowerVoiceToggle, enabled);
    }

    /**
     * An overridable hook that returns the stored type used to select the spinner row.
     */
    public SessionType getSessionType(TrackActivity session) {
        return session.sessionType;
    }

    /**
     * Events that arrive while a reload fills the views are ignored. Events from
     * sessionTypeSpinner also return at once. The reload without alerts below runs only for any
     * other adapter view that uses this fragment as its listener.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (loading) {
            return;
        }
        if (sessionTypeSpinner.equals(parent)) {
            return;
        }
        reloadSession(false);
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A long press on the equipment button opens the profile without the picker. Returning true
     * consumes the event.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.equals(equipmentButton)) {
            openEquipmentProfile();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The session is saved on the serial executor before navigating, so a rename or type change
     * made in this form is kept. Navigation happens only when the hosting activity is a
     * NavigationHost; otherwise the save still runs and nothing else happens.
     */
    private void openEquipmentProfile() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                saveSession();
                return null;
            }

            protected void onPostExecute(Object result) {
                if (getActivity() instanceof NavigationHost) {
                    ((NavigationHost) getActivity()).navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_EQUIPMENTS"), false, null);
                }
            }
        };
        asyncTask.executeOnExecutor(AppUtils.serialExecutor);
    }


    /**
     * Copies the edited fields into the session and writes the alert inputs to the app settings.
     * Returns without saving anything when the track service is not bound or no session was
     * loaded. The session is written
     * only if the name, type or description changed, but the alert settings are written on every
     * call.
     */
    public void saveSession() {
        // Both guards are needed: saving goes through the bound service, and the compared fields
        // belong to the loaded session.
        TrackService service = trackServiceBinder.service;
        if (service == null || session == null) {
            return;
        }

        boolean isUpdated = false;
        boolean modifiedSessionType = false;

        String nameValue;
        // The name is read only when the field is visible. An empty input gives "" and a null
        // stored name differs from "", so a session with no name and an empty field is marked as
        // changed.
        if (nameInput.getVisibility() == View.VISIBLE && !(nameValue = ViewUtils.getViewValueOrEmpty(nameInput)).equals(this.session.name)) {
            session.name = nameValue;
            isUpdated = true;
        }

        // The spinner's selected type is compared with the stored type. Any change also marks the
        // type as modified, which later decides whether statistics are recalculated.
        SessionType sessionType = ViewUtils.getSelectedEnum(sessionTypeSpinner, SessionType.values());
        if (!sessionType.equals(session.sessionType)) {
            session.sessionType = sessionType;
            isUpdated = true;
            modifiedSessionType = true;
        }

        // The description follows the same rule as the name: it is read only when visible, and ""
        // against a null description counts as a change.
        if (descriptionInput.getVisibility() == View.VISIBLE) {
            String descriptionValue = ViewUtils.getViewValueOrEmpty(descriptionInput);
            if (!descriptionValue.equals(session.description)) {
                session.description = descriptionValue;
                isUpdated = true;
            }
        }

        // Stored settings are read first and every alert field is then overwritten from the
        // inputs. The *OrZero parsers turn empty or unparsable text into 0.
        AlertSettings alertSettings = AppSettings.getSessionAlertConfiguration();
        alertSettings.targetCadence = RateUnit.parseIntOrZero(ViewUtils.getViewValueOrEmpty(cadenceTargetInput));
        alertSettings.alertCadenceMin = RateUnit.parseIntOrZero(cadenceMinInput.getText().toString());
        alertSettings.alertCadenceMax = RateUnit.parseIntOrZero(cadenceMaxInput.getText().toString());
        alertSettings.alertCadenceVoice = ViewUtils.isButtonChecked(cadenceVoiceToggle);
        alertSettings.alertCadenceBeep = ViewUtils.isButtonChecked(cadenceBeepToggle);
        alertSettings.alertCadenceVibrate = ViewUtils.isButtonChecked(cadenceVibrateToggle);
        alertSettings.alertCadenceToast = ViewUtils.isButtonChecked(cadenceToastToggle);

        // The text from the time-span picker is turned into the millisecond duration that
        // reloadSession formats back with formatHmsFromMillis.
        alertSettings.alertTimeMillis = TimeFormat.parseDuration(alertTimeInput.getText().toString());
        alertSettings.alertTimeVoice = ViewUtils.isButtonChecked(alertTimeVoiceToggle);
        alertSettings.alertTimeBeep = ViewUtils.isButtonChecked(alertTimeBeepToggle);
        alertSettings.alertTimeVibrate = ViewUtils.isButtonChecked(alertTimeVibrateToggle);
        alertSettings.alertTimeToast = ViewUtils.isButtonChecked(alertTimeToastToggle);

        // Distance is parsed in the unit shown in the label, with 0.0 as the default.
        alertSettings.alertDistance = DistanceUnit.parseValue(alertDistanceInput.getText().toString(), distanceFormat, 0.0);
        alertSettings.alertDistanceVoice = ViewUtils.isButtonChecked(alertDistanceVoiceToggle);
        alertSettings.alertDistanceBeep = ViewUtils.isButtonChecked(alertDistanceBeepToggle);
        alertSettings.alertDistanceVibrate = ViewUtils.isButtonChecked(alertDistanceVibrateToggle);
        alertSettings.alertDistanceToast = ViewUtils.isButtonChecked(alertDistanceToastToggle);

        // Speed/pace and power are parsed with the units read in onResume, the same units that
        // formatted them on load.
        alertSettings.alertSpeedPaceMin = SpeedUnit.parseSpeed(alertSpeedPaceMinInput.getText().toString(), speedPaceFormat);
        alertSettings.alertSpeedPaceMax = SpeedUnit.parseSpeed(alertSpeedPaceMaxInput.getText().toString(), speedPaceFormat);
        alertSettings.alertSpeedPaceVoice = ViewUtils.isButtonChecked(alertSpeedPaceVoiceToggle);
        alertSettings.alertSpeedPaceBeep = ViewUtils.isButtonChecked(alertSpeedPaceBeepToggle);
        alertSettings.alertSpeedPaceVibrate = ViewUtils.isButtonChecked(alertSpeedPaceVibrateToggle);
        alertSettings.alertSpeedPaceToast = ViewUtils.isButtonChecked(alertSpeedPaceToastToggle);

        alertSettings.alertHeartRateMin = HeartRateUnit.parseIntOrZero(alertHeartRateMinInput.getText().toString());
        alertSettings.alertHeartRateMax = HeartRateUnit.parseIntOrZero(alertHeartRateMaxInput.getText().toString());
        alertSettings.alertHeartRateVoice = ViewUtils.isButtonChecked(alertHeartRateVoiceToggle);
        alertSettings.alertHeartRateBeep = ViewUtils.isButtonChecked(alertHeartRateBeepToggle);
        alertSettings.alertHeartRateVibrate = ViewUtils.isButtonChecked(alertHeartRateVibrateToggle);
        alertSettings.alertHeartRateToast = ViewUtils.isButtonChecked(alertHeartRateToastToggle);

        alertSettings.alertPowerMin = PowerUnit.parseConverted(alertPowerMinInput.getText().toString(), powerFormat);
        alertSettings.alertPowerMax = PowerUnit.parseConverted(alertPowerMaxInput.getText().toString(), powerFormat);
        alertSettings.alertPowerVoice = ViewUtils.isButtonChecked(alertPowerVoiceToggle);
        alertSettings.alertPowerBeep = ViewUtils.isButtonChecked(alertPowerBeepToggle);
        alertSettings.alertPowerVibrate = ViewUtils.isButtonChecked(alertPowerVibrateToggle);
        alertSettings.alertPowerToast = ViewUtils.isButtonChecked(alertPowerToastToggle);

        // Alert settings are written whether or not the session changed.
        AppSettings.saveSessionAlert(alertSettings);

        if (isUpdated) {
            // Statistics are recalculated only when the type changed on a session that is no
            // longer open. A toast then tells the user they will be regenerated. A name-only edit
            // saves without recalculation.
            boolean recalculate = modifiedSessionType && !session.isOpen();
            if (recalculate) {
                Toaster.showToast(R.string.session_stats_regenerate);
            }
            // Sync state is reset before every save made here, so a changed session loses its
            // previous sync status.
            session.resetSync();
            service.saveSession(session, recalculate, true);
        }
    }


    /**
     * The session and alerts are saved on the serial executor, and the activity is closed
     * afterwards only if the fragment is still attached to one.
     */
    public final void saveAndClose() {
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                saveSession();
                return null;
            }

            protected void onPostExecute(Object result) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        };
        asyncTask.executeOnExecutor(AppUtils.serialExecutor);
    }
}
