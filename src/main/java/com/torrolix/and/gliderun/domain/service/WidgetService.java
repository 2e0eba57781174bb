/*
 * Android service that draws the home-screen widgets of GliderunWidgetProvider from cached state:
 * the tracking flags, the audio title and playback flag, and the latest session totals and
 * metrics. Clients bind through LocalBinder to get the instance and then call startTracking,
 * stopTracking, showAudio or clearAudio. Statistics arrive through onTrackUpdated, the
 * TrackService.StatsListener callback. Every one of these calls first updates the cached fields
 * and then rebuilds all widgets through updateWidgets. onCreate must obtain the AppWidgetManager
 * before the first redraw, and onStartCommand redraws again on each start request.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.GliderunWidgetProvider;
import com.torrolix.and.gliderun.MainActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.indicator.SmartCadenceIndicator;
import com.torrolix.and.gliderun.view.indicator.TotalTimeIndicator;
import com.torrolix.and.gliderun.view.indicator.DistanceIndicator;
import com.torrolix.and.gliderun.view.indicator.IndicatorType;
import com.torrolix.and.gliderun.view.indicator.MovingTimeIndicator;

public class WidgetService extends Service implements TrackService.StatsListener {

    private static final String TAG = WidgetService.class.getSimpleName();

    /**
     * Single binder returned to every bind request; it hands out this service object.
     */
    private final IBinder         binder        = new LocalBinder();

    /**
     * Set by startTracking and cleared by stopTracking; when false, trackingPaused is not
     * consulted.
     */
    private boolean               trackingRecording;

    /**
     * Read only while trackingRecording is true, to choose between the paused and the active look.
     */
    private boolean               trackingPaused;

    /**
     * Chooses which play or pause icon is shown; both branches wire the same pauseResume
     * broadcast.
     */
    private boolean               audioPlaying;

    private boolean               audioActive;

    /**
     * Title shown in the widget; null shows the fixed No audio text instead.
     */
    private String                audioTitle;

    /**
     * Assigned in onCreate; updateWidgets dereferences it, so no redraw may run before onCreate.
     */
    private AppWidgetManager      appWidgetManager;
    /**
     * Grows by one per widget on every redraw and is used as the request code for most pending
     * intents.
     */
    private int                   count;

    /**
     * Latest snapshot from onTrackUpdated; null until the first update, and passed as is to the
     * indicator formatters.
     */
    private SessionMetrics     stats;

    /**
     * Paired with stats and replaced together with it in onTrackUpdated.
     */
    private SessionTotals trackMetrics;

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns the superclass's start mode unchanged; the only added work is a redraw, so every
     * start request refreshes the widgets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int res = super.onStartCommand(intent, flags, startId);

        updateWidgets();

        return res;
    }

    /**
     * Synchronized so two redraws never run at once on this instance and the count increments stay
     * ordered. For each placed widget it builds fresh RemoteViews from widget_layout, fills every
     * element and pushes them; with no widgets placed the loop does nothing.
     */
    private synchronized void updateWidgets() {
        final ComponentName provider = new ComponentName(this, GliderunWidgetProvider.class);
        // Ids of all widgets of this provider; an empty array means nothing is drawn.
        final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(provider);

        for (final int widgetId : allWidgetIds) {
            // A fresh request code on every update keeps the pending intents apart
            count++;
            final String packageName = getPackageName();
            RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widget_layout);

            final Intent appIntent = new Intent(this, MainActivity.class);

            // Opens MainActivity with its declared parent stack behind it, so Back follows that
            // stack; FLAG_UPDATE_CURRENT reuses a matching pending intent and replaces its extras.
            final PendingIntent pendingIntent = TaskStackBuilder.create(this)
                    .addParentStack(MainActivity.class)
                    .addNextIntent(appIntent)
                    .getPendingIntent(count, PendingIntent.FLAG_UPDATE_CURRENT);

            // Labels and values fill four cells with ids ending 00, 01, 10 and 11: moving time,
            // total time, distance and smart cadence.
            remoteViews.setTextViewText(R.id.indicator_label_00, getString(IndicatorType.MOVING_TIME.labelResId));
            remoteViews.setTextViewText(R.id.indicator_label_01, getString(IndicatorType.TOTAL_TIME.labelResId));
            remoteViews.setTextViewText(R.id.indicator_label_10, getString(IndicatorType.DISTANCE.labelResId));
            remoteViews.setTextViewText(R.id.indicator_label_11, getString(IndicatorType.SMART_CADENCE.labelResId));

            // Each formatter receives both snapshots plus this context; before the first
            // onTrackUpdated both snapshots are null.
            remoteViews.setTextViewText(R.id.indicator_value_00, MovingTimeIndicator.formatTime(stats, trackMetrics, this));
            remoteViews.setTextViewText(R.id.indicator_value_01, TotalTimeIndicator.formatActivityPeriods(stats, trackMetrics, this));

            remoteViews.setTextViewText(R.id.indicator_value_10, DistanceIndicator.formatSummary(stats, trackMetrics, this));
            remoteViews.setTextViewText(R.id.indicator_value_11, SmartCadenceIndicator.formatActivityPace(stats, trackMetrics, this));

            if (audioTitle != null) {
                remoteViews.setTextViewText(R.id.audio_media_title, audioTitle);
            } else {
                remoteViews.setTextViewText(R.id.audio_media_title, "No audio");
            }

            // Playing shows the play icon and not playing shows the pause icon; in both cases a
            // tap sends the pauseResume broadcast.
            if (audioPlaying) {
                // Broadcast intents carry only an action string, so whichever receiver is
                // registered for that action handles the tap.
                Intent audioPauseResumeIntent = new Intent("com.torrolix.and.gliderun.Audio.pauseResume");
                PendingIntent audioPauseResumePendingIntent = PendingIntent.getBroadcast(this, count, audioPauseResumeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setImageViewResource(R.id.audio_media_control_playpause, R.drawable.ic_action_play_inverse);
                remoteViews.setOnClickPendingIntent(R.id.audio_media_control_playpause, audioPauseResumePendingIntent);
            } else {
                Intent audioPauseResumeIntent = new Intent("com.torrolix.and.gliderun.Audio.pauseResume");
                PendingIntent audioPauseResumePendingIntent = PendingIntent.getBroadcast(this, count, audioPauseResumeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                remoteViews.setImageViewResource(R.id.audio_media_control_playpause, R.drawable.ic_action_pause_inverse);
                remoteViews.setOnClickPendingIntent(R.id.audio_media_control_playpause, audioPauseResumePendingIntent);
            }

            // The next button is wired on every redraw, even while No audio is shown.
            Intent audioNextIntent = new Intent("com.torrolix.and.gliderun.Audio.next");
            PendingIntent audioNextPendingIntent = PendingIntent.getBroadcast(this, count, audioNextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.audio_media_control_next, audioNextPendingIntent);

            // Three tracking states: recording and paused, recording and active, or stopped; only
            // the stopped state makes the track button open the app.
            if (trackingRecording) {
                if (trackingPaused) {
                    Intent trackingPauseIntent = new Intent("com.torrolix.and.gliderun.Tracking.pause");
                    PendingIntent trackingPausePendingIntent = PendingIntent.getBroadcast(this, count, trackingPauseIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setTextViewText(R.id.tracking_title, getString(R.string.session_track_state_paused));
                    remoteViews.setImageViewResource(R.id.track_control, R.drawable.ic_fa_clock_o_inverse);
                    remoteViews.setOnClickPendingIntent(R.id.track_control, trackingPausePendingIntent);
                } else {
                    Intent trackingResumeIntent = new Intent("com.torrolix.and.gliderun.Tracking.resume");
                    // Uses request code 0 rather than count; because its action differs from the
                    // other broadcasts, this pending intent still stays distinct.
                    PendingIntent trackingResumePendingIntent = PendingIntent.getBroadcast(this, 0, trackingResumeIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setTextViewText(R.id.tracking_title, getString(R.string.session_track_state_active));
                    remoteViews.setImageViewResource(R.id.track_control, R.drawable.ic_gliderun_inverse);
                    remoteViews.setOnClickPendingIntent(R.id.track_control, trackingResumePendingIntent);
                }
            } else {
                remoteViews.setTextViewText(R.id.tracking_title, getString(R.string.session_track_state_stopped));
                remoteViews.setImageViewResource(R.id.track_control, R.drawable.ic_gliderun_inverse);
                remoteViews.setOnClickPendingIntent(R.id.track_control, pendingIntent);
            }

            // The status area opens the app in every tracking state.
            remoteViews.setOnClickPendingIntent(R.id.widget_status, pendingIntent);

            // Replaces the whole widget with these views, so every element has to be set again on
            // each pass.
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the first updateWidgets, which uses the manager.
        appWidgetManager = AppWidgetManager.getInstance(this);

        updateWidgets();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns recording on and stores the trackingResume argument as the paused flag, so passing
     * true draws the paused state; ends with a redraw.
     */
    public final void startTracking(boolean trackingResume) {
        this.trackingRecording = true;
        this.trackingPaused = trackingResume;
        updateWidgets();
    }

    /**
     * A null title is handled as clearing audio, and clearAudio redraws by itself, so either path
     * redraws exactly once.
     */
    public final void showAudio(String title, boolean playing) {
        if (title == null) {
            clearAudio();
            return;
        }
        this.audioActive = true;
        this.audioPlaying = playing;
        this.audioTitle = title;
        updateWidgets();
    }

    /**
     * Resets the audio state so the widget shows No audio; the audio buttons stay wired.
     */
    public final void clearAudio() {
        this.audioActive = false;
        this.audioPlaying = false;
        this.audioTitle = null;
        updateWidgets();
    }

    /**
     * Clears both flags, so the track button goes back to opening the app.
     */
    public final void stopTracking() {
        this.trackingRecording = false;
        this.trackingPaused = false;
        updateWidgets();
    }

    /**
     * In-process binder whose getService returns the enclosing service, giving bound clients
     * direct access to its public methods.
     */
    public final class LocalBinder extends Binder implements ServiceProvider {

        @Override
        public final Object getService() {
            return WidgetService.this;
        }
    }

    /**
     * The totals come first and the metrics second; both are stored before the redraw, so the
     * formatters see a matching pair.
     */
    @Override
    public final void onTrackUpdated(SessionTotals metrics, SessionMetrics stats) {
        this.stats = stats;
        this.trackMetrics = metrics;
        updateWidgets();
    }
}
