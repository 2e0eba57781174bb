/*
 * Binds the tracking screen's floating buttons to one click listener, then decides from which
 * button was clicked what to do with the tracking service or the host activity. The session
 * controls (start, configure, pause, resume, stop, unlock) are hidden at construction, and
 * SessionButtonsUpdater later sets their visibility through these package-visible fields. A second
 * group of shortcut buttons, together with a glass pane behind them, is shown or hidden as one
 * unit by setControlsVisible. That group is driven by the continuous flag, which the start button
 * toggles and every shortcut action clears. The caller must pass each click its listener receives
 * to onClick, along with the current service and activity.
 */
package com.torrolix.and.gliderun.view.fragment.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;

import com.torrolix.and.gliderun.BodyMetricEditActivity;
import com.torrolix.and.gliderun.HealthMeasurementActivity;
import com.torrolix.and.gliderun.NutritionDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

public class FloatingButtonsController {

    private final static String TAG = "b";
    public FloatingActionButton stopButton;
    protected FloatingActionButton startButton;
    protected FloatingActionButton configureButton;
    protected FloatingActionButton pauseButton;
    protected FloatingActionButton resumeButton;
    protected FloatingActionButton unlockButton;

    private final FloatingActionButton startContinuousButton;
    private final FloatingActionButton newSleepSessionButton;
    private final FloatingActionButton newSessionButton;
    private final FloatingActionButton personalProfileButton;
    private final FloatingActionButton nutritionButton;
    private final FloatingActionButton healthButton;

    private final View glassPane;
    /**
     * Records whether the shortcut group and glass pane were last shown. It starts false, so the
     * first start click shows the group.
     */
    private boolean continuous;

    public FloatingButtonsController(View parent, View.OnClickListener clickListener) {
        glassPane = parent.findViewById(R.id.floating_glasspane);

        // Every button except unlock must exist in the layout, because its listener is set without
        // a null check.
        startButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_start);
        startButton.setOnClickListener(clickListener);

        configureButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_configure);
        configureButton.setOnClickListener(clickListener);

        pauseButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_pause);
        pauseButton.setOnClickListener(clickListener);

        resumeButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_resume);
        resumeButton.setOnClickListener(clickListener);

        stopButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_stop);
        stopButton.setOnClickListener(clickListener);

        // The unlock button is the one lookup allowed to be absent, so its listener and initial
        // visibility are set later in a null-guarded block.
        unlockButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_unlock);

        startContinuousButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_start_continuous);
        startContinuousButton.setOnClickListener(clickListener);
        newSleepSessionButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_new_sleep_session);
        newSleepSessionButton.setOnClickListener(clickListener);
        newSessionButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_new_session);
        newSessionButton.setOnClickListener(clickListener);

        personalProfileButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_personal_profile_measurement);
        personalProfileButton.setOnClickListener(clickListener);
        nutritionButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_nutritionhydrations);
        nutritionButton.setOnClickListener(clickListener);
        healthButton = (FloatingActionButton) parent.findViewById(R.id.floating_action_button_health_measurements);
        healthButton.setOnClickListener(clickListener);

        if (unlockButton != null) {
            unlockButton.setOnClickListener(clickListener);
            unlockButton.setVisibility(View.INVISIBLE);
        }

        // The session controls stay hidden until SessionButtonsUpdater shows the ones that fit the
        // session state.
        startButton.setVisibility(View.INVISIBLE);
        configureButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Finds the action by comparing the clicked view with each stored button through equals. A
     * view that matches none is ignored, and nothing happens at all while trackService is null.
     * Actions that go through the activity run only when it implements NavigationHost.
     */
    public final void onClick(View v, final TrackService trackService, final Activity activity) {
        if (trackService == null) {
            return;
        }

        if (v.equals(unlockButton)) {
            // XOR with true flips the flag. The notification and listeners are then refreshed from
            // the service's current state so they reflect the flip.
            trackService.sessionStarted ^= true;
            trackService.updateNotifications(trackService.getSessionState(), trackService.trackPeriod);
            trackService.notifyListeners(trackService.trackStats, trackService.sessionTracker);
        } else if ((v.equals(pauseButton))) {
            // pauseSession runs off the UI thread on AppUtils.serialExecutorE. onPostExecute is
            // empty, so this task makes no UI change itself.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... params) {
                    trackService.pauseSession();
                    return null;
                }

                @Override
                protected final void onPostExecute(Void result) {
                }
            }.executeOnExecutor(AppUtils.serialExecutorE);
        } else if (v.equals(resumeButton)) {
            // Resume calls startSession on the same executor that pause uses.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... params) {
                    trackService.startSession();
                    return null;
                }

                @Override
                protected final void onPostExecute(Void result) {
                }
            }.executeOnExecutor(AppUtils.serialExecutorE);
        } else if (v.equals(startButton)) {
            if (activity instanceof NavigationHost) {
                // Each start click flips whether the group is shown. The continuous-tracking
                // button's icon and label are reset on every flip: stop wording while
                // globalTrackEnabled is true, start wording otherwise.
                continuous = !continuous;

                if (trackService.globalTrackEnabled) {
                    startContinuousButton.setDrawable(activity.getResources().getDrawable(R.drawable.ic_action_stop_inverse));
                    startContinuousButton.setText(activity.getString(R.string.session_continuous_stop));
                } else {
                    startContinuousButton.setDrawable(activity.getResources().getDrawable(R.drawable.ic_fa_circle_o_inverse));
                    startContinuousButton.setText(activity.getString(R.string.session_continuous_start));
                }

                setControlsVisible(continuous);
            }

        } else if (v.equals(configureButton)) {
            if (activity instanceof NavigationHost) {
                ((NavigationHost) activity).showSessionOptions();
                // Each shortcut action also closes the group by clearing continuous, so the next
                // start click shows the group again.
                continuous = false;
                setControlsVisible(continuous);
            }
        } else if (v.equals(stopButton)) {
            if (activity instanceof NavigationHost) {
                ((NavigationHost) activity).confirmStopTracking();
                continuous = false;
                setControlsVisible(continuous);
            }
        } else if (v.equals(newSleepSessionButton)) {
            if (activity instanceof NavigationHost) {
                ((NavigationHost) activity).stopTrackingSession();
                continuous = false;
                setControlsVisible(continuous);
            }
        } else if (v.equals(newSessionButton)) {
            if (activity instanceof NavigationHost) {
                ((NavigationHost) activity).openSessionEditor();
                continuous = false;
                setControlsVisible(continuous);
            }
        } else if (v.equals(startContinuousButton)) {
            if (activity instanceof NavigationHost) {
                ((NavigationHost) activity).toggleContinuousTracking();
                continuous = false;
                setControlsVisible(continuous);
            }
        } else if (v.equals(personalProfileButton)) {
            if (activity instanceof NavigationHost) {
                // For the three activity launchers, the group is hidden before the host starts the
                // new activity, not after.
                continuous = false;
                setControlsVisible(continuous);
                ((NavigationHost) activity).startActivityOf(BodyMetricEditActivity.class);
            }
        } else if (v.equals(nutritionButton)) {
            if (activity instanceof NavigationHost) {
                continuous = false;
                setControlsVisible(continuous);
                ((NavigationHost) activity).startActivityOf(NutritionDetailActivity.class);
            }
        } else if (v.equals(healthButton)) {
            if (activity instanceof NavigationHost) {
                continuous = false;
                setControlsVisible(continuous);
                ((NavigationHost) activity).startActivityOf(HealthMeasurementActivity.class);
            }
        }
    }

    /**
     * Shows or hides the glass pane and the six shortcut buttons together. The session control
     * buttons are not touched here.
     */
    private void setControlsVisible(boolean visible) {
        ViewUtils.setViewVisible(glassPane, visible);
        ViewUtils.setViewVisible(startContinuousButton, visible);
        ViewUtils.setViewVisible(newSleepSessionButton, visible);
        ViewUtils.setViewVisible(newSessionButton, visible);
        ViewUtils.setViewVisible(nutritionButton, visible);
        ViewUtils.setViewVisible(healthButton, visible);
        ViewUtils.setViewVisible(personalProfileButton, visible);
    }

}
