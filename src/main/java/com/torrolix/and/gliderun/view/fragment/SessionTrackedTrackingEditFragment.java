/*
 * Edits the session that a bound tracking service is currently recording, and hides the name,
 * description, date and sync fields that the base edit screen shows. The options menu lets the
 * user start, pause, stop or save that session. Start, pause and stop each save the session first
 * and then call the service in an AsyncTask submitted to AppUtils.serialExecutor. Which menu items
 * are enabled is worked out again from the service's session state each time the menu is created
 * or the controls are updated. Tracking-period callbacks are posted to the main thread before they
 * change the shown session.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.SessionState;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

public class SessionTrackedTrackingEditFragment extends AbstractSessionTrackedEditFragment {

    public static final String TAG = "SessionTrackedTrackingEditFragment";

    private MenuItem menuStart;
    private MenuItem menuPause;
    private MenuItem menuStop;
    private MenuItem menuSave;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.menuSave = menu.findItem(R.id.action_save);
        this.menuStart = menu.findItem(R.id.action_session_start);
        this.menuPause = menu.findItem(R.id.action_session_pause);
        this.menuStop = menu.findItem(R.id.action_session_stop);
        // The item states are set as soon as the items are looked up, so the menu matches the
        // service's current state before the user first sees it.
        openEquipmentProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is requested before the base view is built, so the fragment is asked to create its
        // options menu.
        setHasOptionsMenu(true);

        View result = super.onCreateView(inflater, container, savedInstanceState);

        ViewUtils.setViewVisible(this.nameInput, false);
        ViewUtils.setViewVisible(this.descriptionInput, false);
        ViewUtils.setViewVisible(this.dateEndInput, false);
        ViewUtils.setViewVisible(this.dateStartInput, false);
        ViewUtils.setViewVisible(this.syncStateView, false);

        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Spinner selections are ignored while the inherited loading flag is set, so a selection
        // changed during loading never reaches the base handler.
        if (loading) {
            return;
        }
        super.onItemSelected(parent, view, position, id);
    }

    @Override
    public final SessionType getSessionType(TrackActivity trackActivity) {
        // With no bound service, the type reported is global.
        if (trackServiceBinder.service == null) {
            return SessionType.global;
        }
        SessionType sessionTypeS = trackServiceBinder.service.sessionType;
        // A session not yet started keeps its own type while the service only has a generic one
        if (!trackActivity.isStarted() && (SessionType.global.equals(sessionTypeS) || SessionType.other.equals(sessionTypeS) || SessionType.other_indoor.equals(sessionTypeS))) {
            return trackActivity.sessionType;
        }
        return sessionTypeS;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public final void onTrackPeriodUpdated(TrackSegment trackSegment) {
        // The callback's thread is not known here, so the work is posted to the main looper
        // because it replaces session and reloads views.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (trackSegment != null) {
                    // A segment from a different session, or the first segment seen, replaces the
                    // session and reloads it. A segment of the same session only refreshes the
                    // controls, and a null segment clears the session.
                    if (session == null || !session.equals(trackSegment.session)) {
                        session = trackSegment.session;
                        reloadSession(false);
                    } else {
                        updateControlsEnabled();
                    }
                } else {
                    session = null;
                    reloadSession(false);
                }
            }
        });
    }


    @Override
    public final void updateControlsEnabled() {
        super.updateControlsEnabled();
        openEquipmentProfile();
    }


    /**
     * Without a service, only Save is enabled. Otherwise Start is allowed when there is no session
     * or it is open and the state is STOPPED or PAUSED, and Pause and Save take the opposite
     * value. Stop needs a session and a state other than STOPPED. Example: an open session in
     * state PAUSED gives Start and Stop on, and Pause and Save off.
     */
    private void openEquipmentProfile() {
        TrackService trackService = trackServiceBinder.service;

        if (trackService == null) {
            ViewUtils.setMenuItemEnabled(this.menuStart, false);
            ViewUtils.setMenuItemEnabled(this.menuPause, false);
            ViewUtils.setMenuItemEnabled(this.menuStop, false);
            ViewUtils.setMenuItemEnabled(this.menuSave, true);
        } else {
            SessionState sessionState = trackService.getSessionState();
            boolean canStart = (session == null || session.isOpen()) && (SessionState.STOPPED.equals(sessionState) || SessionState.PAUSED.equals(sessionState));
            ViewUtils.setMenuItemEnabled(this.menuStart, canStart);
            ViewUtils.setMenuItemEnabled(this.menuPause, !canStart);
            ViewUtils.setMenuItemEnabled(this.menuStop, session != null && !SessionState.STOPPED.equals(sessionState));
            ViewUtils.setMenuItemEnabled(this.menuSave, !canStart);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is read once, at click time. Pause and start use this value, while the stop
        // confirmation reads the binder again when its button is pressed.
        final TrackService trackService = trackServiceBinder.service;

        switch (item.getItemId()) {
            case R.id.action_save:
                saveAndClose();
                break;

            case R.id.action_session_stop:
                // Stop asks for confirmation first. Once confirmed, it saves and stops tracking in
                // the background, then dismisses the dialog and finishes the activity.
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.session_stop_confirm_title).setMessage(R.string.session_stop_confirm_message).setPositiveButton(R.string.general_stop, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        TrackService trackService = trackServiceBinder.service;

                        if (trackService != null) {
                            // Stop, pause and start all submit to the same
                            // AppUtils.serialExecutor.
                            new AsyncTask() {
                                @Override
                                protected final Object doInBackground(Object[] params) {
                                    saveSession();
                                    trackService.stopTracking();
                                    return null;
                                }

                                @Override
                                protected final void onPostExecute(Object o) {
                                    dialog.dismiss();
                                    getActivity().finish();
                                }
                            }.executeOnExecutor(AppUtils.serialExecutor);
                        }
                    }
                }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
                break;

            case R.id.action_session_pause:
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        saveSession();
                        trackService.pauseSession();
                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);

                break;
            case R.id.action_session_start:
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] params) {
                        // Saved first so the service can use the session
                        saveSession();
                        trackService.startSession();
                        return null;
                    }

                    @Override
                    protected final void onPostExecute(Object o) {
                        // After starting, the activity is finished only when it is a
                        // NavigationHost.
                        if (getActivity() instanceof NavigationHost) {
                            getActivity().finish();
                        }
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);

                break;
            default:
                break;
        }

        // The base result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void saveSession() {
        // The base save runs first. Without a service, nothing more is done.
        super.saveSession();

        TrackService trackService = trackServiceBinder.service;
        if (trackService == null) {
            return;
        }

        // The spinner's selection is mapped onto SessionType.values(), and the result is pushed to
        // the service as its session type.
        trackService.setSessionType(ViewUtils.getSelectedEnum(sessionTypeSpinner, SessionType.values()));
    }
}
