/*
 * Runs a bound Android service that owns all activity tracking state and drives two background
 * loops. Daily totals in trackStats are rebuilt from stored points and extended by a minute loop
 * (sleepTrackingTask) when global or sleep tracking is on. An explicit session, held in
 * trackPeriod and sessionTracker, is sampled by processTrackSample from a second loop
 * (sessionStopTask), which also finalises the session when it is cancelled. Sensor callbacks only
 * add to counters and location buffers on trackStats and sessionTracker, and the loops drain these
 * into TrackPoints stored through DataAccess. Startup waits until all six bound helper services
 * are connected, and every state change is pushed to the notification, the widget and the
 * registered listeners.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.torrolix.and.gliderun.GliderunAlarmReceiver;
import com.torrolix.and.gliderun.GliderunApplication;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.SessionState;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.alert.Alert;
import com.torrolix.and.gliderun.domain.service.internal.LocationServiceBase;
import com.torrolix.and.gliderun.domain.service.internal.OrientationSensor;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.IntPairListener;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.Task;
import com.torrolix.and.util.buffer.IntMovingAverage;
import com.torrolix.and.view.util.Toaster;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the sensor callback interfaces itself, so attachSensors and detachSensors can
 * register and unregister this one instance with SensorService. It also acts as the preference
 * listener and as the pair listener handed to the application object in onCreate.
 */
public class TrackService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityRecognitionService.ActivityRecognitionListener, MessageListener, ProgressListener, StatusListener, LocationUpdateListener, CoordinateListener, SummaryListener, ValueListener, ColorListener, IntPairListener {

    /**
     * Doubles as the log tag and as the key passed to addPendingSensor and removePendingSensor, so
     * both calls must use this same string.
     */
    static final String TAG = "TrackService";

    /**
     * Returned by heartRateThreshold for intervals of 60 or more; the MEDIUM and MIN values cover
     * the two shorter ranges.
     */
    public static final int CALORIE_HEART_RATE_LIMIT_MAX = 300;
    public static final int CALORIE_HEART_RATE_LIMIT_MEDIUM = 200;
    public static final int CALORIE_HEART_RATE_LIMIT_MIN = 150;

    /**
     * Lets only one onIntPair call at a time cancel and recreate notificationTimer; a call that
     * finds the guard taken skips the reschedule.
     */
    AtomicBoolean notifyGuard = new AtomicBoolean();
    /**
     * Serves as the lowest boundary in heartRateThreshold: an interval below this value selects
     * CALORIE_HEART_RATE_LIMIT_MIN.
     */
    public static final int CALORIE_SENSE_INTERVAL_SLEEP = 5;

    /**
     * Handed out by onBind; its getService returns this service instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Single thread named "gtr_mon" that runs the minute loop. It is created lazily by the first
     * startTrackingLoop(true) and shut down in onDestroy.
     */
    private ExecutorService trackingExecutor;

    /**
     * A concurrent map used as a set, with each listener as both key and value.
     * updateNotifications iterates its values while other threads may add or remove entries.
     */
    private ConcurrentHashMap<TrackPeriodListener, TrackPeriodListener> trackPeriodListeners;
    /**
     * A concurrent map used as a set in the same way. The widget service is added on connect and
     * removed on disconnect, and notifyListeners walks the values.
     */
    private ConcurrentHashMap<StatsListener, StatsListener> statsListeners;
    /**
     * Single thread named "str_mon" that runs sessionStopTask, so at most one session loop
     * executes at a time.
     */
    private ExecutorService sessionExecutor;
    private TrackActivityMonitorServiceReceiver activityMonitorReceiver;

    /**
     * Removing an absent listener leaves the map unchanged.
     */
    public final void removeStatsListener(StatsListener useListener) {
        statsListeners.remove(useListener);
    }

    /**
     * ConcurrentHashMap.contains tests values. Because each key equals its value, this acts as a
     * membership test, and a repeated add has no effect.
     */
    public final void addStatsListener(StatsListener addListener) {
        if (!statsListeners.contains(addListener)) {
            statsListeners.put(addListener, addListener);
        }
    }

    public final void removeTrackPeriodListener(TrackPeriodListener useListener) {
        trackPeriodListeners.remove(useListener);
    }

    public final void addTrackPeriodListener(TrackPeriodListener addListener) {
        if (!trackPeriodListeners.contains(addListener)) {
            trackPeriodListeners.put(addListener, addListener);
        }
    }

    /**
     * Held while the minute loop builds and stores one sample. A second loop that reaches its
     * sample step at the same time skips that sample instead of writing the same minute twice.
     */
    AtomicBoolean samplingGuard = new AtomicBoolean(false);

    /**
     * The sleep between minute-loop iterations. Multiplied by sampleCount (1000 × 60 = 60000 ms),
     * it is also the window used for the heart-rate reading in each minute sample.
     */
    long sampleIntervalMs = 1000L;
    long sampleCount = 60L;

    /**
     * Each holder is bound in onCreate, and its service field stays null until that service
     * connects. areServicesReady requires all six to be connected.
     */
    private ServiceBinder<AudioMediaService> audioHolder;
    private ServiceBinder<SpeechService> speechHolder;
    private ServiceBinder<SessionService> sessionHolder;
    private ServiceBinder<NotificationService> notificationHolder;
    private ServiceBinder<WidgetService> widgetHolder;
    ServiceBinder<SensorService> sensorHolder;

    /**
     * Makes processTrackSample non-reentrant: a call that finds it already taken only logs and
     * returns.
     */
    private AtomicBoolean doTrackGuard = new AtomicBoolean(false);
    /**
     * Pause between session-loop ticks. processTrackSample also subtracts it from the current time
     * when choosing the best location from the buffered history.
     */
    private long loopSleepMs = 950L;
    /**
     * Vibration length used when an alert fires with vibration enabled.
     */
    private long vibrateMs = 500L;

    /**
     * Loaded from "track_location_use_gps_speed" and copied onto the live sessionTracker. When
     * false, session speed is derived from distance over elapsed location time.
     */
    private boolean useGpsSpeed = true;
    private boolean speedSmooth = true;

    /**
     * When false, processTrackSample treats every sample as moving without consulting sensors or
     * location.
     */
    private boolean useMovementHeuristics = true;
    /**
     * Incremented on every processTrackSample call; only every fifth call builds a TrackPoint.
     */
    private int tickCount;

    /**
     * Set by the first initializeWhenReady call that finds all services connected. The later
     * connection callbacks that also call initializeWhenReady then skip the startup work.
     */
    private boolean autoStartPending;
    /**
     * Pause flag used instead of the period state while sleep tracking is on. isPaused returns it
     * directly in that mode.
     */
    private boolean sleepPaused = false;

    /**
     * Mirrors preference "track_global_enabled". It is reloaded in initializeWhenReady and
     * onSharedPreferenceChanged, and it decides whether the minute loop keeps running outside
     * sessions.
     */
    public boolean globalTrackEnabled = false;
    /**
     * Mirrors preference "track_sleep_enabled". When true, start, pause and stop only flip flags,
     * and the color listener is registered for sleep data.
     */
    public boolean sleepTrackEnabled = false;

    private boolean audioFeedback = true;
    private boolean toastFeedback = true;
    /**
     * Set when pauseSession pauses playing media. attachSensors(true) resumes playback and clears
     * it, and finishing a session clears it without resuming.
     */
    private boolean audioResumeNeeded;
    /**
     * When true, whether an app activity is visible decides if the minute loop is started or left
     * stopped (see onIntPair and the preference handling).
     */
    private boolean skipWhenAppActive = true;

    /**
     * Held from startSession until its background work finishes; while it is held and no session
     * is started or paused, getSessionState reports STARTING.
     */
    AtomicBoolean startingGuard = new AtomicBoolean();
    /**
     * Set by stopTracking and cleared when the stop has completed. Repeated stop requests in the
     * meantime do not schedule another stop.
     */
    AtomicBoolean stoppingGuard = new AtomicBoolean();
    /**
     * The running minute loop, or null. Cancelling sets its cancelled flag, which the loop reads
     * after each sleep.
     */
    private Task sleepTrackingTask;
    /**
     * The running session loop, or null. Cancelling it does not abort the session; it makes the
     * loop exit and run the session finishing steps.
     */
    private Task sessionStopTask;

    /**
     * Persisted under "session_type". A new session adopts it unless it is global, and
     * setSessionType reverts to global after a session ends.
     */
    public SessionType sessionType = SessionType.other;

    // all cumulative stats, also used when the app is not running (alarm service)
    public SessionTotals trackStats;

    // used when tracking
    TrackActivity session;
    /**
     * Null when no session exists. An open period means the session is running, and a closed one
     * means it is paused.
     */
    public TrackSegment trackPeriod;
    /**
     * Live metrics for the current session. It is created in startSession and set to null by the
     * finishing part of the session loop.
     */
    public SessionMetrics sessionTracker;

    public boolean sessionStarted;

    /**
     * Forces the next createTrackStats call to rebuild the totals from stored points, even when
     * trackStats already exists.
     */
    private boolean statsResetRequested;

    /**
     * Latest result from activity recognition. The minute loop writes its name, confidence and
     * arrival time into each stored point's description.
     */
    DetectedActivity detectedActivity;
    long activityTime;

    /**
     * The still-sample count (tracker.mode) at which processTrackSample stores a zero-motion
     * point. With 1, a run of still samples is written on its second sample.
     */
    public static int noMovementStartCount = 1;
    /**
     * Counts stored minute samples; every fifth one triggers notifyTargets.
     */
    int sampleCounter = 0;
    /**
     * Replaced on each onIntPair reschedule and cancelled in onDestroy.
     */
    private Timer notificationTimer;
    /**
     * Null when the device reports no vibrator, so alerts skip vibration.
     */
    private Vibrator vibrator;
    /**
     * Created on the first tone alert and released in onDestroy.
     */
    private ToneGenerator toneGenerator;

    /**
     * Classifies a sample as high step activity. When intensity is unknown (-1), any delta above
     * 130 counts; otherwise a delta above 145 counts, or above 130 with intensity above 75. For
     * example, delta 140 with intensity 80 is true, with intensity 50 is false, and with intensity
     * -1 is true.
     */
    public static boolean isHighStepActivity(TrackPoint e) {
        boolean res = false;

        // A zero time delta or a negative step delta always yields false.
        if (e.timeDelta != 0 && e.pedometerStepDelta >= 0) {
            if (e.activityIntensity == -1) {
                res = e.pedometerStepDelta > 145 || (e.activityIntensity == -1 || e.activityIntensity > 75) && e.pedometerStepDelta > 130;
            } else {
                res = e.pedometerStepDelta > 145 || e.activityIntensity > 75 && e.pedometerStepDelta > 130;

            }
        }
        return res;
    }

    /**
     * Classifies low step activity: a step delta above 60, or with known intensity above 75, a
     * delta above 50 is enough. For example, delta 55 with intensity 80 is true, and with
     * intensity -1 it is false.
     */
    public static boolean isLowStepActivity(TrackPoint e) {
        boolean res = false;

        if (e.timeDelta != 0 && e.pedometerStepDelta >= 0) {
            if (e.activityIntensity == -1) {
                res = e.pedometerStepDelta > 60;
            } else {
                res = e.pedometerStepDelta > 60 || e.activityIntensity > 75 && e.pedometerStepDelta > 50;
            }
        }

        return res;
    }

    /**
     * Synchronized so the session loop, the minute loop and the preference handlers cannot rebuild
     * the totals concurrently. It returns the existing object unless a reset was requested or none
     * exists yet. Otherwise it builds fresh totals for today from midnight to now by replaying
     * stored points.
     */
    public final synchronized SessionTotals createTrackStats() {
        AppUtils.isOnMainThread();

        if (statsResetRequested || trackStats == null) {
            // Also stores the global activity in the session field. The minute loop later uses it
            // as the parent when it gets or creates each day's segment.
            session = DataAccess.getInstance().getOrCreateGlobalActivity();

            final SessionTotals totals = new SessionTotals(session);

            Date dateEnd = new Date();
            // Truncating the current time to the day gives local midnight, so the replay covers
            // only today's points.
            Date dateStart = org.apache.commons.lang3.time.DateUtils.truncate(dateEnd, Calendar.DATE);

            totals.sampleCount = 0;
            totals.startDate = dateStart;
            totals.totalTime = dateStart.getTime();

            // The Callback receives each stored point between midnight and now, and accept returns
            // true for each point.
            DataAccess.getInstance().iterateTrackPoints(null, null, 0, dateStart, dateEnd, false, new Callback() {
                // The most recent closed session period seen during the replay, used to filter out
                // global points that fall inside it.
                private TrackSegment lastSegment;

                @Override
                public final boolean accept(Object value) {
                    TrackPoint item = (TrackPoint) value;
                    TrackSegment segment = item.trackPeriod;
                    // When the point's segment arrives without its session, it is fetched again by
                    // id, because the next line reads segment.session.
                    if (segment.session == null) {
                        segment = DataAccess.getInstance().getTrackSegmentById(segment.id);
                    }
                    boolean isSessionPeriod = segment.session.isSession();

                    // Only closed session periods become the reference window; an open period
                    // never replaces lastSegment.
                    if (isSessionPeriod && !segment.isOpen()) {
                        lastSegment = segment;
                    }
                    // points outside the last closed session period belong to the global tracking
                    boolean isGlobal = lastSegment == null || item.date.before(lastSegment.dateStart) || item.date.after(lastSegment.dateEnd);

                    // Session points are always counted, and global points only outside the last
                    // closed session window. For example, with a closed session from 10:00 to
                    // 10:30, a global point at 10:15 is skipped and one at 10:45 is added.
                    if (isSessionPeriod || isGlobal) {
                        totals.addSample(item);
                    }

                    return true;
                }

                @Override
                public final void onFinish() {
                }

                @Override
                public final void onStart() {
                }
            });
            // Carries the active flag over from the old totals, so a rebuild while the minute loop
            // runs does not report tracking as stopped.
            totals.active = trackStats != null && trackStats.active;

            trackStats = totals;
            // Cleared only after the new totals are assigned, so a concurrent reader sees either
            // the old or the new object.
            statsResetRequested = false;
        }
        return trackStats;
    }

    /**
     * Returns null while the session service is not connected; otherwise it builds a processor
     * with both flags false.
     */
    public final SessionMetrics createSessionTracker(TrackActivity activity) {
        SessionService sessionService = sessionHolder.service;

        if (sessionService == null) {
            return null;
        }

        return sessionService.createTrackProcessor(activity, false, false);
    }

    /**
     * Writes only the preference. The globalTrackEnabled field is refreshed from the preference in
     * onSharedPreferenceChanged or initializeWhenReady.
     */
    public static void setGlobalTrackEnabled(boolean enabled) {
        AppSettings.putBoolean("track_global_enabled", enabled);
    }

    /**
     * Synchronized so two toggles, for example from the broadcast receiver, are handled one after
     * the other. Each toggle reads the current pause state before choosing to start or pause.
     */
    public final synchronized void toggleTracking() {
        if (isPaused()) {
            startSession();
        } else {
            pauseSession();
        }
    }

    /**
     * In sleep mode a pause only sets sleepPaused and refreshes the views. Otherwise an existing
     * period is closed at the current time and feedback is given, while global tracking keeps its
     * minute loop. Without a current period nothing happens.
     */
    public final void pauseSession() {
        if (sleepTrackEnabled) {
            sleepPaused = true;
            updateNotifications(getSessionState(), trackPeriod);
            notifyListeners(trackStats, sessionTracker);
            return;
        }
        if (trackPeriod != null) {
            if (audioFeedback) {
                SpeechService service = speechHolder.service;
                if (service != null) {
                    service.speak(R.string.session_paused);
                }
            }

            if (toastFeedback) {
                Toaster.showToast(R.string.session_paused);
            }

            // Media that is playing is paused and remembered through audioResumeNeeded, so
            // resuming the session restarts it; any metronome fade is cancelled either way.
            AudioMediaService audioService = audioHolder.service;
            if (audioService != null) {
                if (audioService.isPlaying()) {
                    audioResumeNeeded = true;
                    audioService.pause();
                }
                audioService.cancelFade();
            }

            // Giving the period an end date and saving it is what pauses the session here:
            // isPaused and isStarted both read trackPeriod.isOpen().
            Date dateNow = new Date();
            trackPeriod.dateEnd = dateNow;
            DataAccess.getInstance().saveTrackSegment(trackPeriod, true);

            updateNotifications(getSessionState(), trackPeriod);
            notifyListeners(trackStats, sessionTracker);

            // While paused, global tracking keeps collecting: the always-on listeners are
            // registered again and the minute loop is started if it is not already running.
            if (globalTrackEnabled) {
                attachSensors(false);
                startTrackingLoop(true);
            }
        }
    }

    /**
     * Returns the activity unchanged when the session service is not connected. Otherwise the
     * activity is persisted with useDbPoints passed for both point flags, and the live tracker is
     * reconfigured while the activity is still open.
     */
    public final TrackActivity saveSession(TrackActivity activity, boolean useDbPoints, boolean isCurrent) {
        SessionService sessionService = sessionHolder.service;
        if (sessionService == null) {
            return activity;
        }

        sessionService.updateSession(activity, useDbPoints, useDbPoints, isCurrent);

        if (activity.isOpen() && sessionTracker != null) {
            sessionTracker.configure(activity, true);
        }

        return activity;
    }

    /**
     * True while the minute loop exists and has not been cancelled; updateNotifications uses it to
     * add the "24h" tag.
     */
    private boolean isSleepTaskRunning() {
        return sleepTrackingTask != null && !sleepTrackingTask.cancelled;
    }

    private boolean isStopTaskRunning() {
        return sessionStopTask != null && !sessionStopTask.cancelled;
    }

    /**
     * Leaving sleep mode is persisted and shown first. The guard then lets only the first of
     * several stop requests go through until the session loop has finished.
     */
    public final void stopTracking() {
        if (sleepTrackEnabled) {
            setSleepTrackEnabled(false);
            updateNotifications(getSessionState(), trackPeriod);
            notifyListeners(trackStats, sessionTracker);
        }

        if (stoppingGuard.compareAndSet(false, true)) {
            // Passing false cancels the session loop, which then runs its finishing part on
            // sessionExecutor.
            scheduleStop(false);
        }
    }

    /**
     * Updates the field and the preference together so they match after a restart.
     */
    public final void setSleepTrackEnabled(boolean value) {
        sleepTrackEnabled = value;
        AppSettings.putBoolean("track_sleep_enabled", value);
    }

    /**
     * With doStop true it starts the session loop if none is running; with false it cancels that
     * loop. The loop calls processTrackSample until cancelled, then stores the final point, closes
     * the period and activity, rebuilds the totals and returns to global tracking.
     */
    private void scheduleStop(final boolean doStop) {
        if (doStop) {
            if (!isStopTaskRunning()) {
                sessionStopTask = new Task() {
                    @Override
                    public void run() {

                        try {
                            // Ticks about every 950 ms. processTrackSample only builds a point on
                            // every fifth tick but evaluates alerts on every tick.
                            while (!cancelled) {
                                processTrackSample(TrackService.this, trackPeriod, sessionTracker);
                                try {
                                    Thread.sleep(loopSleepMs);
                                } catch (InterruptedException ignored) {
                                }
                            }

                            if (toastFeedback) {
                                Toaster.showToast(R.string.session_stopping);
                            }

                            // Turning off the metronome and cadence target with force false never
                            // reads the null alerts argument, because both methods short-circuit
                            // on force.
                            audioResumeNeeded = false;
                            startMetronome(false, null);
                            setCadenceTarget(false, null);
                            detachSensors();

                            SessionService sessionService = sessionHolder.service;
                            // Local copies keep the finishing work on the same objects after the
                            // fields are set to null further down.
                            final SessionMetrics tracker = sessionTracker;
                            final TrackSegment segment = trackPeriod;

                            // If the session ended while still, the pending still point that was
                            // never stored (id 0) is written with zero speed, cadence and
                            // distance. This closes the still run at its own date.
                            if (tracker != null && !tracker.moving) {
                                TrackPoint p = tracker.lastPoint;
                                if (p != null && p.id == 0) {
                                    p.trackPeriod = segment;
                                    // The time delta is measured from the start that the tracker
                                    // resolves for this period.
                                    p.timeDelta = p.date.getTime() - tracker.resolveStart(segment);
                                    p.appendDescription("NME,");
                                    p.moving = false;
                                    p.locationSpeed = 0.0;
                                    p.pedometerCadence = 0.0;
                                    p.crankCadence = 0.0;
                                    p.wheelCadence = 0.0;
                                    p.locationDistanceDelta = 0.0;
                                    p.caloriesDelta = tracker.calcCalories(p.timeDelta, tracker.smoothedSpeed);
                                    DataAccess.getInstance().createTrackPoint(p);
                                    tracker.addSample(p);
                                }
                            }

                            final TrackActivity activity = segment.session;
                            // The type of the finished session, or other when it has none, is
                            // saved as "session_last_type".
                            AppSettings.putString("session_last_type", (activity.sessionType != null ? activity.sessionType : SessionType.other).toString());

                            // Without a live tracker, one is rebuilt for the activity with the
                            // first flag true, so the session statistics can still be filled.
                            final SessionMetrics sessionTracker1 = tracker == null ? sessionService.createTrackProcessor(activity, true, false) : tracker;

                            // The period end, the activity end date and the statistics are written
                            // in one database transaction, so they are stored together or not at
                            // all.
                            TransactionManager.callInTransaction(DataAccess.getInstance().database.getConnectionSource(), new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    Date dateEnd = new Date();
                                    // The period may already be closed if the session was paused,
                                    // in which case its earlier end date is kept and copied to the
                                    // activity.
                                    if (segment.isOpen()) {
                                        segment.dateEnd = dateEnd;
                                        DataAccess.getInstance().saveTrackSegment(segment, true);
                                    }

                                    activity.dateEnd = segment.dateEnd;
                                    activity.setSessionStats(sessionTracker1);
                                    saveSession(activity, false, true);
                                    return null;
                                }
                            });

                            // Clearing both fields makes isStopped true (unless sleep tracking is
                            // on) and getSession fall back to the database.
                            sessionTracker = null;
                            trackPeriod = null;

                            // When totals exist and either the minute loop is inactive or global
                            // tracking is off, they are rebuilt from stored points, which now
                            // include the finished session.
                            if ((trackStats != null && !trackStats.active || !globalTrackEnabled) && trackStats != null) {
                                statsResetRequested = true;
                                createTrackStats();
                            }

                            LocalBroadcastManager.getInstance(TrackService.this).sendBroadcast(new Intent("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE"));

                            if (audioFeedback) {
                                SpeechService service = speechHolder.service;
                                if (service != null) {
                                    service.speak(R.string.session_stopped);
                                }
                            }

                            if (toastFeedback) {
                                Toaster.showToast(R.string.session_stopped);
                            }

                            sessionStarted = false;
                            updateNotifications(getSessionState(), segment);
                            notifyListeners(trackStats, sessionTracker);

                            // With global tracking on, the always-on listeners are registered
                            // again, because detachSensors removed them all above, and the minute
                            // loop is restarted if it is not running.
                            if (globalTrackEnabled) {
                                attachSensors(false);
                                startTrackingLoop(true);
                            }
                            setSessionType(SessionType.global);
                        } catch (Exception e) {
                            // Any failure is rethrown on the executor thread. The finally block
                            // still clears the guard and the task, so a later start or stop is not
                            // blocked.
                            throw new RuntimeException(e);
                        } finally {
                            stoppingGuard.set(false);
                            sessionStopTask = null;
                        }
                    }
                };
                // Runs on the single session thread, so a new session loop cannot overlap one that
                // is still finishing on that executor.
                sessionExecutor.execute(sessionStopTask);
            }
        } else {
            // Cancelling is asynchronous: the loop sees the flag after its current sleep, and the
            // task's own finally clears stoppingGuard.
            if (isStopTaskRunning()) {
                sessionStopTask.cancelled = true;
                sessionStopTask = null;
            } else {
                // Nothing to stop, so the guard is released at once; otherwise it would stay set
                // and block later stop requests.
                stoppingGuard.set(false);
            }
        }
    }

    /**
     * Prefers the in-memory period. Without one, it queries the open local activity of the
     * personal profile, which may be null.
     */
    public final TrackActivity getSession() {
        TrackSegment segment = trackPeriod;
        if (segment != null) {
            return segment.session;
        }
        return DataAccess.getInstance().getOpenActivity(DataAccess.getInstance().getOrCreatePersonalProfile(), TrackDataProvider.local);
    }

    /**
     * The order of checks matters. A closed period or sleepPaused reports PAUSED before STARTED is
     * tested, and STARTING appears only when neither applies while startSession holds its guard.
     * For example, in sleep mode with sleepPaused false the result is STARTED.
     */
    public final SessionState getSessionState() {
        SessionState res = SessionState.STOPPED;
        if (isPaused()) {
            res = SessionState.PAUSED;
        } else if (isStarted()) {
            res = SessionState.STARTED;
        } else if (startingGuard.get()) {
            res = SessionState.STARTING;
        }
        return res;
    }

    public final boolean isPaused() {
        if (sleepTrackEnabled) {
            return sleepPaused;
        }
        return trackPeriod != null && !trackPeriod.isOpen();
    }

    /**
     * In sleep mode the service never counts as stopped, even without a period.
     */
    public final boolean isStopped() {
        return !sleepTrackEnabled && trackPeriod == null;
    }

    public final boolean isStarted() {
        return sleepTrackEnabled || trackPeriod != null && trackPeriod.isOpen();
    }

    /**
     * Maps an interval to a heart-rate limit: below 5 gives 150, from 5 to 59 gives 200, and 60 or
     * more gives 300. For example, 3 gives 150, 30 gives 200 and 90 gives 300.
     */
    public static int heartRateThreshold(long l) {
        int ll;
        if (l < CALORIE_SENSE_INTERVAL_SLEEP) {
            ll = CALORIE_HEART_RATE_LIMIT_MIN;
        } else if (l < 60) {
            ll = CALORIE_HEART_RATE_LIMIT_MEDIUM;
        } else {
            ll = CALORIE_HEART_RATE_LIMIT_MAX;
        }
        return ll;
    }

    public interface StatsListener {
        void onTrackUpdated(SessionTotals stats, SessionMetrics tracker);
    }

    public interface TrackPeriodListener {
        void onTrackPeriodUpdated(TrackSegment trackPeriod);
    }

    /**
     * Registered in onCreate for both actions. Either action toggles, so a resume broadcast while
     * running pauses the session.
     */
    public class TrackActivityMonitorServiceReceiver extends BroadcastReceiver {
        public static final String ACTION_RESUME_TRACKING = "com.torrolix.and.gliderun.Tracking.resume";
        public static final String ACTION_PAUSE_TRACKING = "com.torrolix.and.gliderun.Tracking.pause";

        @Override
        public void onReceive(Context context, Intent intent) {
            toggleTracking();
        }
    }

    /**
     * Pushes the state to the notification and the widget, then hands the given period to every
     * period listener. The notification text gets a sleep tag and a "24h" tag when those modes are
     * active. The number passed is 1 for paused, 0 for started and -1 for stopped global tracking,
     * and a STARTING state leaves both views untouched.
     */
    public final void updateNotifications(SessionState state, TrackSegment trackPeriod) {
        NotificationService service = notificationHolder.service;
        if (service != null) {
            String tags = "";
            if (sleepTrackEnabled) {
                tags += getString(R.string.sleep) + " ";
            }
            if (isSleepTaskRunning()) {
                tags += "24h ";
            }
            switch (state) {
                case PAUSED: {
                    service.startTracking(tags + getString(R.string.session_track_state_paused), 1);
                    break;
                }

                case STARTED: {
                    service.startTracking(tags + getString(R.string.session_track_state_active), 0);
                    break;
                }

                // Stopped but with global tracking on, the notification stays up as active with
                // -1; without global tracking it is removed.
                case STOPPED: {
                    if (globalTrackEnabled) {
                        service.startTracking(tags + getString(R.string.session_track_state_active), -1);
                    } else {
                        service.stopTracking();
                    }
                    break;
                }

                default:
                    break;
            }
        }
        WidgetService widget = widgetHolder.service;
        if (widget != null) {
            switch (state) {
                case PAUSED: {
                    widget.startTracking(true);
                    break;
                }

                case STARTED: {
                    widget.startTracking(false);
                    break;
                }

                case STOPPED: {
                    widget.stopTracking();
                    break;
                }

                default:
                    break;
            }
        }
        // This trackPeriod is the parameter, which can differ from the field, for example the
        // just-finished segment passed by the session loop.
        for (TrackPeriodListener listener : trackPeriodListeners.values()) {
            listener.onTrackPeriodUpdated(trackPeriod);
        }
    }

    public final void notifyListeners(SessionTotals stats, SessionMetrics tracker) {
        for (StatsListener listener : statsListeners.values()) {
            listener.onTrackUpdated(stats, tracker);
        }
    }

    /**
     * Stores the code as lapCount and adds it to zeroStepCount while that is below 10; from 10 on,
     * only a larger code raises it. For example, codes of 4 give 4, 8, 12, and a further 4 keeps
     * 12. The minute loop reads zeroStepCount as activity intensity and resets it.
     */
    @Override
    public final void onMessage(int code, String message) {
        if (this.trackStats != null) {
            SessionTotals stats = this.trackStats;
            stats.lapCount = code;
            if (stats.zeroStepCount < 10) {
                stats.zeroStepCount += code;
            } else {
                stats.zeroStepCount = Math.max(stats.zeroStepCount, code);
            }
            notifyListeners(this.trackStats, sessionTracker);
        }
    }

    @Override
    public final void onActivityRecognitionResult(ActivityRecognitionResult result) {
        // Only the most probable activity and its arrival time are kept; the minute loop writes
        // both into point descriptions.
        detectedActivity = result.getMostProbableActivity();
        activityTime = System.currentTimeMillis();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up receivers, executors and the listener maps before binding the helper services. The
     * widget's connect callback adds itself to statsListeners, so the maps must exist before any
     * connection arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Alarm broadcasts arrive through LocalBroadcastManager, so only senders in this process
        // reach alarmReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("con.torrolix.and.gliderun.ALARM_TRIGGERED"));

        sessionExecutor = AppUtils.newNamedSingleThreadExecutor("str_mon");
        notificationTimer = new Timer("notificationUpdate2");
        activityMonitorReceiver = new TrackActivityMonitorServiceReceiver();

        IntentFilter trackingIntentFilter = new IntentFilter();
        trackingIntentFilter.addAction(TrackActivityMonitorServiceReceiver.ACTION_RESUME_TRACKING);
        trackingIntentFilter.addAction(TrackActivityMonitorServiceReceiver.ACTION_PAUSE_TRACKING);
        registerReceiver(activityMonitorReceiver, trackingIntentFilter);

        trackPeriodListeners = new ConcurrentHashMap<TrackPeriodListener, TrackPeriodListener>();
        statsListeners = new ConcurrentHashMap<StatsListener, StatsListener>();

        // Enum.valueOf throws IllegalArgumentException if the stored name matches no SessionType,
        // so the stored string must come from SessionType.toString.
        sessionType = SessionType.valueOf(AppSettings.getString2("session_type", SessionType.global.toString()));

        SharedPreferences preferences = AppSettings.getPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // A null key falls through to the last branch, which loads the feedback, speed and
        // heuristics flags at startup.
        onSharedPreferenceChanged(preferences, null);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // On API 11 and later a device without vibration hardware gets a null vibrator, which the
        // alert code checks before vibrating.
        if (Build.VERSION.SDK_INT >= 11 && !vibrator.hasVibrator()) {
            vibrator = null;
        }

        // Every connection callback calls initializeWhenReady, and only a call made once all six
        // services are connected does any work.
        audioHolder = new ServiceBinder(AudioMediaService.class, this) {
            @Override
            public final void onServiceConnected(Object service) {
                TrackService.this.initializeWhenReady();
            }
        };
        speechHolder = new ServiceBinder(SpeechService.class, this) {
            @Override
            public final void onServiceConnected(Object service) {
                TrackService.this.initializeWhenReady();
            }
        };
        sessionHolder = new ServiceBinder(SessionService.class, this) {
            @Override
            public final void onServiceConnected(Object service) {
                TrackService.this.initializeWhenReady();
            }
        };
        // On disconnect the tracking notification is stopped through the disconnected service
        // object.
        notificationHolder = new ServiceBinder(NotificationService.class, this) {
            @Override
            public final void onServiceDisconnected(Object service) {
                NotificationService service1 = (NotificationService) service;
                super.onServiceDisconnected(service1);
                service1.stopTracking();
            }

            @Override
            public final void onServiceConnected(Object service) {
                TrackService.this.initializeWhenReady();
            }
        };
        // The widget is itself a stats listener: it is registered on connect and immediately given
        // the current state and totals.
        widgetHolder = new ServiceBinder(WidgetService.class, this) {
            @Override
            public final void onServiceDisconnected(Object service) {
                WidgetService widget = (WidgetService) service;
                super.onServiceDisconnected(widget);
                TrackService.this.removeStatsListener(widget);
            }

            @Override
            public final void onServiceConnected(Object service) {
                WidgetService widget = (WidgetService) service;
                TrackService.this.addStatsListener(widget);
                updateNotifications(getSessionState(), trackPeriod);
                notifyListeners(trackStats, sessionTracker);
                TrackService.this.initializeWhenReady();
            }
        };
        // A disconnected sensor service has this service's listener registrations removed, if the
        // service object is available.
        sensorHolder = new ServiceBinder(SensorService.class, this) {
            @Override
            public final void onServiceDisconnected(Object service) {
                SensorService service1 = (SensorService) service;
                super.onServiceDisconnected(service1);

                if (service1 != null) {
                    service1.removeLocationListener(TrackService.this);
                    service1.removeActivityListener(TrackService.this);

                    service1.removeProgressListener(TrackService.this);
                    service1.removeStatusListener(TrackService.this);

                    service1.removeSummaryListener(TrackService.this);
                    service1.removeCoordinateListener(TrackService.this);
                }
            }

            @Override
            public final void onServiceConnected(Object service) {
                TrackService.this.initializeWhenReady();
            }
        };

        ((GliderunApplication) getApplication()).addListener(this);
    }

    /**
     * Revolutions always go to the daily totals, but only to the session while it is not paused.
     * processTrackSample drains the session counters with getAndSet(0), so each delta is stored
     * once.
     */
    @Override
    public final void onProgress(int crankRevolutions, int wheelRevolutions) {
        if (wheelRevolutions > 0 || crankRevolutions > 0) {
            if (trackStats != null) {
                trackStats.wheelRevolutionCounter.addAndGet(wheelRevolutions);
                trackStats.crankRevolutionCounter.addAndGet(crankRevolutions);
            }

            if (sessionTracker != null && !isPaused()) {
                sessionTracker.wheelRevolutionCounter.addAndGet(wheelRevolutions);
                sessionTracker.crankRevolutionCounter.addAndGet(crankRevolutions);
            }
            notifyListeners(trackStats, sessionTracker);
        }
    }

    /**
     * Stops both loops before shutting down their executors. shutdown does not interrupt running
     * tasks, so a cancelled session loop still runs its finishing steps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);

        if (notificationTimer != null) {
            notificationTimer.cancel();
        }

        ((GliderunApplication) getApplication()).removeListener(this);

        // Cancels the session loop so it exits and finishes the session, then cancels the minute
        // loop.
        scheduleStop(false);
        startTrackingLoop(false);

        if (trackingExecutor != null) {
            trackingExecutor.shutdown();
        }
        sessionExecutor.shutdown();

        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }

        // Unregisters every sensor listener, since this instance is registered directly with
        // SensorService.
        detachSensors();

        unregisterReceiver(activityMonitorReceiver);
        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);

        widgetHolder.unbind(this);
        notificationHolder.unbind(this);
        audioHolder.unbind(this);
        speechHolder.unbind(this);
        sessionHolder.unbind(this);
        sensorHolder.unbind(this);
    }

    /**
     * Keeps the latest fix and buffers fixes only while the period is open. processTrackSample
     * picks the best one from the buffer and then clears it.
     */
    @Override
    public final void onLocation(Location l) {
        if (sessionTracker != null) {
            sessionTracker.location = l;
            if (trackPeriod != null && trackPeriod.isOpen()) {
                sessionTracker.locationHistory.add(l);
            }

            // Listeners are refreshed only for fixes that carry a speed, and only when GPS speed
            // is in use.
            if (useGpsSpeed && l != null && l.hasSpeed()) {
                notifyListeners(trackStats, sessionTracker);
            }
        }
    }

    @Override
    public final void onCoordinates(double altitude, double latitude, double longitude) {
    }

    /**
     * The delta is cast to int and treated as new steps: added to the totals, and to the session
     * only while it is not paused.
     */
    @Override
    public final void onSummary(double value, long delta, long timestamp, int count, double value2, String source) {
        if (delta > 0) {
            if (trackStats != null) {
                trackStats.sensorSteps.addAndGet((int) delta);
            }

            if (sessionTracker != null && !isPaused()) {
                sessionTracker.sensorSteps.addAndGet((int) delta);
            }

            notifyListeners(trackStats, sessionTracker);
        }
    }

    @Override
    public final void onValue(double source, String sourceName) {
    }

    @Override
    public final void onStatus(int status, String msg) {
    }

    /**
     * Registered only for sleep tracking outside a session (see attachSensors). Each non-negative
     * average enters recentHeartRates, and the color picks the counter: 0 increments stopCounter,
     * 1 increments pauseCounter2 and adds the precision to gpsFixCounter, and any other value
     * increments stepSampleCounter and adds the precision to altitudeCounter. For example, color 1
     * with precision 3 adds 1 and 3. The minute loop drains the three counts.
     */
    @Override
    public final void onColor(int color, int precision, int avg) {
        if (trackStats != null && avg >= 0) {
            trackStats.recentHeartRates.add(avg);

            if (color == 0) {
                trackStats.stopCounter.incrementAndGet();
                return;
            }
            if (color == 1) {
                trackStats.pauseCounter2.incrementAndGet();
                trackStats.gpsFixCounter.addAndGet(precision);
                return;
            }
            trackStats.stepSampleCounter.incrementAndGet();
            trackStats.altitudeCounter.addAndGet(precision);
        }
    }

    /**
     * An alarm runs notifyTargets off the main thread on orderedExecutor, passing today's midnight
     * as the day key.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Date date = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);

                    notifyTargets(date);
                    return null;
                }
            }.executeOnExecutor(AppUtils.orderedExecutor);
        }
    };

    /**
     * Checks today's step, distance, calorie, hydration and sleep targets once their preferences
     * are on. Each reached target is announced at most once per day by storing the day's midnight
     * value under its own key and comparing against it. All reached targets share one notification
     * with id 10001, and hydration reminders use id 10002.
     */
    final void notifyTargets(Date date) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // no target notifications during the night
        if (hour < 7 || hour >= 21) {
            return;
        }
        SessionTotals stats = this.trackStats;
        if (stats == null) {
            return;
        }
        StringBuilder reached = new StringBuilder();
        StringBuilder reminders = new StringBuilder();
        // The step target counts as reached when the remaining steps are zero or less and this
        // day's key differs from the stored one.
        if (AppSettings.getBoolean2("personal_profile_target_notify_day_step", false) && stats.stepTarget > 0L
                && stats.stepTarget - stats.getTotalSteps() <= 0L
                && date.getTime() != AppSettings.getLong2("personal_profile_target_notify_day_step_millis", 0L)) {
            AppSettings.putLong("personal_profile_target_notify_day_step_millis", date.getTime());
            reached.append(getString(Metric.PEDOMETER_STEPS_TARGET.labelResourceId) + " " + stats.stepTarget);
        }
        // The distance target is compared with stats.totalWeightedSteps(), using the same
        // once-per-day key rule.
        if (AppSettings.getBoolean2("personal_profile_target_notify_day_distance", false) && (stats.distanceTarget > 0.0
                && stats.distanceTarget - stats.totalWeightedSteps() <= 0.0
                && date.getTime() != AppSettings.getLong2("personal_profile_target_notify_day_distance_millis", 0L))) {
            AppSettings.putLong("personal_profile_target_notify_day_distance_millis", date.getTime());
            reached.append(getString(Metric.PEDOMETER_DISTANCE_TARGET.labelResourceId) + " "
                    + DistanceUnit.formatDistanceAuto(stats.distanceTarget, true, false));
        }
        if (AppSettings.getBoolean2("personal_profile_target_notify_day_calorie", false) && stats.calorieTarget > 0.0) {
            // The value passed to EnergyUnit.format is the remaining amount, which is zero or
            // negative when the target is reached.
            double caloriesLeft = stats.calorieTarget - stats.calories;
            if (caloriesLeft <= 0.0 && date.getTime()
                    != AppSettings.getLong2("personal_profile_target_notify_day_calorie_millis", 0L)) {
                AppSettings.putLong("personal_profile_target_notify_day_calorie_millis", date.getTime());
                reached.append(getString(Metric.CALORIES_TARGET.labelResourceId) + " "
                        + EnergyUnit.format(stats.calorieTarget, true, false, Double.valueOf(caloriesLeft)));
            }
        }
        SessionService sessionService = sessionHolder.service;
        if (sessionService != null) {
            // Hydration needs the session service's last day summary. When it is missing, today's
            // stats are requested on the thread pool and this call gives no hydration result.
            if (AppSettings.getBoolean2("personal_profile_target_notify_day_hydration", false) && stats.hydrationTarget > 0.0) {
                DaySummary summary = sessionService.lastDayStats;
                if (summary != null) {
                    double hydrationLeft = stats.hydrationTarget - summary.hydrationIntake;
                    if (hydrationLeft <= 0.0) {
                        if (date.getTime()
                                != AppSettings.getLong2("personal_profile_target_notify_day_hydration_millis", 0L)) {
                            AppSettings.putLong("personal_profile_target_notify_day_hydration_millis", date.getTime());
                            reached.append(getString(Metric.HYDRATION_TARGET.labelResourceId) + " "
                                    + MeasureUnit.formatWithUnit(stats.hydrationTarget, MeasureUnit.getPreferred(), true, false));
                        }
                    } else {
                        // Splits the day into reminder slots of reminderMinutes. With 120, 1440 /
                        // 120 = 12 slots, and at 14:30 (minute 870) the slot index is (int)(12 ×
                        // 870 / 1440) = 7. The calendar becomes midnight plus that index in
                        // minutes, and this value serves as the slot key.
                        int reminderMinutes = AppSettings.getInt2("personal_profile_target_notify_day_hydration_reminder_minutes", 120);
                        if (reminderMinutes > 0) {
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            calendar.set(Calendar.MILLISECOND, 0);
                            calendar.set(Calendar.SECOND, 0);
                            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minuteOfDay = currentHour * 60 + calendar.get(Calendar.MINUTE);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            double remindersPerDay = 1440 / reminderMinutes;
                            double minutes = minuteOfDay;
                            calendar.add(Calendar.MINUTE, (int) (remindersPerDay * minutes / 1440.0));
                            long lastReminder = AppSettings.getLong2("personal_profile_target_notify_day_hydration_reminder_millis", 0L);
                            // A reminder is considered only once per slot. The new key is stored
                            // before the check, so a slot is used up even when no reminder
                            // results.
                            if (calendar.getTimeInMillis() != lastReminder) {
                                AppSettings.putLong("personal_profile_target_notify_day_hydration_reminder_millis", calendar.getTimeInMillis());
                                // The very first slot, with nothing stored yet, only records its
                                // key.
                                if (lastReminder > 0L) {
                                    double progress = summary.hydrationIntake / stats.hydrationTarget;
                                    // expected progress over the day from 7h to 21h
                                    double expectedProgress = (currentHour - 7) / 14.0;
                                    // For example, at 14:00 the expected progress is (14 − 7) / 14
                                    // = 0.5, so an intake below half the target adds a reminder
                                    // with the amount left.
                                    if (expectedProgress > progress) {
                                        reminders.append(getString(Metric.HYDRATION_TARGET.labelResourceId)
                                                + " " + MeasureUnit.formatWithUnit(hydrationLeft, MeasureUnit.getPreferred(), true, false)
                                                + getString(R.string.target_goal_left));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    new AsyncTask<Date, Void, Object>() {
                        @Override
                        protected Object doInBackground(Date... dates) {
                            SessionService service = sessionHolder.service;
                            if (service == null) {
                                return null;
                            }
                            return service.getDayStats(dates[0], true);
                        }
                    }.executeOnExecutor(AppUtils.threadPool, DaySummary.startOfDay(new Date()).getTime());
                }
            }
            if (AppSettings.getBoolean2("personal_profile_target_notify_day_sleep", false)) {
                DaySummary summary = sessionService.lastDayStats;
                // Sleep counts as reached when deep plus light sleep time in the day summary meets
                // sleepTarget.
                if (summary != null && stats.sleepTarget > 0L && stats.sleepTarget - (summary.deepSleepTime + summary.lightSleepTime) <= 0.0 && date.getTime()
                        != AppSettings.getLong2("personal_profile_target_notify_day_sleep_millis", 0L)) {
                    AppSettings.putLong("personal_profile_target_notify_day_sleep_millis", date.getTime());
                    reached.append(getString(Metric.SLEEP_TARGET.labelResourceId) + " "
                            + TimeFormat.formatClock(stats.sleepTarget, false));
                }
            }
        }
        if (reached.length() > 0) {
            NotificationService notificationService = notificationHolder.service;
            if (notificationService != null) {
                notificationService.showNotification(getString(R.string.target_goal_reached), reached.toString(), 10001);
            }
        }
        if (reminders.length() > 0) {
            NotificationService notificationService = notificationHolder.service;
            if (notificationService != null) {
                notificationService.showNotification(getString(R.string.target_goal_reminder), reminders.toString(), 10002);
            }
        }
    }

    /**
     * Runs its body once, after every bound service is connected, on the serial executor. It
     * records the first track date under "odmi", loads the tracking flags and settles any activity
     * left open by an earlier run. It then schedules the alarm, may resume the session, starts
     * either the minute loop or a one-time totals build, and starts sensor discovery.
     */
    public final void initializeWhenReady() {
        if (!areServicesReady()) {
            return;
        }

        if (!autoStartPending) {
            autoStartPending = true;
            final SessionService sessionService = sessionHolder.service;

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (AppSettings.getLong2("odmi", -1L) <= 0L) {
                        Date date = sessionService.findFirstTrackDate();
                        AppSettings.putLong("odmi", date != null ? date.getTime() : System.currentTimeMillis());
                    }

                    globalTrackEnabled = AppSettings.getBoolean2("track_global_enabled", false);
                    sleepTrackEnabled = AppSettings.getBoolean2("track_sleep_enabled", false);

                    PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
                    TrackActivity activity = DataAccess.getInstance().getOpenActivity(profile, TrackDataProvider.local);

                    // An activity without an open period is closed at its last point's date, or 1
                    // ms after its start when it has no points.
                    if (activity != null && activity.isOpen() && activity.isStarted()) {
                        TrackSegment segment = DataAccess.getInstance().getOpenSegment(activity);
                        if (segment == null) {
                            TrackPoint lastPoint = DataAccess.getInstance().getLastTrackPoint(activity, false, false);
                            activity.dateEnd = lastPoint != null ? lastPoint.getDate() : new Date(activity.dateStart.getTime() + 1L);
                            activity.setSessionStats(sessionService.createTrackProcessor(activity, true, false));
                            saveSession(activity, false, true);

                        } else {
                            // An open period is closed at the date of getFirstTrackPointBySegment,
                            // or at its own start when that is null. The activity stays resumable
                            // only if that date is within the last 300000 ms (five minutes). For
                            // example, a date three minutes ago keeps the period as trackPeriod,
                            // now paused, and auto-resume can restart it below.
                            TrackPoint lastPoint = DataAccess.getInstance().getFirstTrackPointBySegment(segment.id);
                            Date dateNow = lastPoint != null ? lastPoint.getDate() : segment.dateStart;
                            segment.dateEnd = dateNow;

                            DataAccess.getInstance().saveTrackSegment(segment, true);
                            // a session idle for more than five minutes is closed, otherwise it is resumed
                            if (System.currentTimeMillis() - dateNow.getTime() > 300000L) {
                                activity.dateEnd = dateNow;
                                activity.setSessionStats(sessionService.createTrackProcessor(activity, true, false));
                                saveSession(activity, false, true);
                            } else {
                                trackPeriod = segment;
                            }
                        }
                        updateNotifications(getSessionState(), trackPeriod);
                        notifyListeners(trackStats, sessionTracker);
                    }

                    GliderunAlarmReceiver.scheduleAlarm(TrackService.this);

                    // Records whether startSession was queued. Its own work runs later on the same
                    // serial executor and attaches sensors with force, so the global attach below
                    // is skipped.
                    boolean startSessionFlag = false;
                    if (sessionTracker == null) {
                        if (AppSettings.getBoolean2("session_autoresume", true)) {
                            if (trackPeriod != null) {
                                startSession();
                                startSessionFlag = true;
                            }
                        }
                    }

                    // Without global or sleep tracking, and with the app not visible or visibility
                    // ignored, only today's totals are built and published. In every other case
                    // the listeners are attached and the minute loop runs.
                    if (!globalTrackEnabled && !sleepTrackEnabled && (!skipWhenAppActive || !((GliderunApplication) getApplication()).isActivityVisible())) {
                        trackStats = createTrackStats();
                        notifyListeners(trackStats, sessionTracker);
                    } else {
                        if (!startSessionFlag) {
                            attachSensors(false);
                        }
                        startTrackingLoop(true);
                    }

                    if (AppSettings.getBoolean2("sensors_discovery_autodiscovery", true)) {
                        SensorService service = sensorHolder.service;
                        if (service != null) {
                            service.startDiscovery();
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AppUtils.serialExecutor);
        }
    }

    /**
     * Starts the metronome fade only when forced, the target cadence is positive and the metronome
     * preference is on; every other case cancels the fade. alerts is read only when force is true.
     */
    private void startMetronome(boolean force, AlertSettings alerts) {
        AudioMediaService audioService = audioHolder.service;
        if (audioService == null) {
            return;
        }
        if (force && alerts.targetCadence > 0) {
            boolean enable = AppSettings.getBoolean2("audio_media_metronome_enabled", false);
            boolean loop = AppSettings.getBoolean2("audio_media_metronome_continuous", false);

            if (enable) {
                audioService.fade(alerts.targetCadence, loop);
                return;
            }
        }
        audioService.cancelFade();
    }

    /**
     * A positive target cadence is passed on when forced; otherwise -1 is set.
     */
    private void setCadenceTarget(boolean force, AlertSettings alerts) {
        AudioMediaService audioService = audioHolder.service;
        if (audioService == null) {
            return;
        }

        if (force && alerts.targetCadence > 0) {
            audioService.setCadence(alerts.targetCadence);
        } else {
            audioService.setCadence(-1);
        }
    }

    /**
     * Dispatches on the changed key. A null key, as passed from onCreate, and any unmatched key
     * reload the general flags in the last branch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Metronome settings take effect immediately only while a session is started.
        if ("audio_media_metronome_continuous".equals(key) || "audio_media_metronome_enabled".equals(key)) {
            if (isStarted()) {
                startMetronome(true, AppSettings.getSessionAlertConfiguration());
            }
        } else if ("personal_profile_update_last".equals(key)) {
            // After a profile update the totals read the profile again on the serial executor;
            // this is skipped when no totals exist yet.
            if (trackStats != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        trackStats.updateFromUser(DataAccess.getInstance().getOrCreatePersonalProfile(), new Date());
                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);
            }
        } else if ("wearable.activity_track_last_update".equals(key)) {
            // After a wearable update the stored points are optimised and a rebuild is requested.
            // It happens here only without global tracking, because the minute loop calls
            // createTrackStats before each sample and picks up the request itself.
            if (trackStats != null) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        SessionService sessionService = sessionHolder.service;
                        if (sessionService != null) {
                            sessionService.optimizeTrackPoints(false);
                        }

                        statsResetRequested = true;

                        if (TrackService.this.areServicesReady() && !globalTrackEnabled) {
                            createTrackStats();
                            notifyListeners(trackStats, sessionTracker);
                        }
                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);
            }
        } else if ("track_global_enabled".equals(key) || "track_sleep_enabled".equals(key)) {
            // Both flags are read again from the preferences, whichever of the two keys changed.
            globalTrackEnabled = prefs.getBoolean("track_global_enabled", false);
            sleepTrackEnabled = prefs.getBoolean("track_sleep_enabled", false);

            if (areServicesReady()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        if (globalTrackEnabled || sleepTrackEnabled) {
                            attachSensors(false);
                            startTrackingLoop(true);
                        } else if (!skipWhenAppActive || skipWhenAppActive && !((GliderunApplication) getApplication()).isActivityVisible()) {
                            if (isStopped() && (trackStats == null || trackStats.active)) {
                                detachSensors();
                            }
                            startTrackingLoop(false);
                        }

                        updateNotifications(getSessionState(), trackPeriod);
                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);
            }
        } else {
            // Updates the flags read by processTrackSample and the feedback code. The two speed
            // flags are also copied onto the live tracker so a running session uses them at once.
            useMovementHeuristics = prefs.getBoolean("track_location_use_movement_euristics", true);

            audioFeedback = prefs.getBoolean("tracking_activity_state_audio_enabled", true);
            toastFeedback = prefs.getBoolean("tracking_activity_state_toast_enabled", true);

            SessionMetrics tracker = sessionTracker;

            useGpsSpeed = prefs.getBoolean("track_location_use_gps_speed", true);
            speedSmooth = prefs.getBoolean("track_location_speed_smooth", true);

            if (tracker != null) {
                tracker.useSmoothedSpeed = speedSmooth;
                tracker.useGpsSpeed = useGpsSpeed;
            }
        }
    }

    /**
     * True only when all six bound services are connected; the startup code and startTrackingLoop
     * do nothing before that.
     */
    public final boolean areServicesReady() {
        if (sessionHolder == null || sessionHolder.service == null) {
            return false;
        }
        if (audioHolder == null || audioHolder.service == null) {
            return false;
        }
        if (speechHolder == null || speechHolder.service == null) {
            return false;
        }

        if (notificationHolder == null || notificationHolder.service == null) {
            return false;
        }
        if (widgetHolder == null || widgetHolder.service == null) {
            return false;
        }

        return sensorHolder != null && sensorHolder.service != null;
    }

    /**
     * With force true, used for sessions, paused media is resumed, the metronome and cadence
     * target start, the location, coordinate, progress and value listeners are added and a pending
     * sensor is requested. The summary, message, activity and status listeners are added in both
     * modes. The color listener is kept only for unforced sleep tracking and removed otherwise, so
     * starting a session drops it.
     */
    private void attachSensors(boolean force) {
        if (AppUtils.isOnMainThread()) {
            Logs.logTrack();
        }
        SensorService sensorService = sensorHolder.service;

        if (force) {
            if (audioResumeNeeded) {
                audioResumeNeeded = false;
                audioHolder.service.resume();
            }
            AlertSettings alerts = AppSettings.getSessionAlertConfiguration();

            startMetronome(true, alerts);
            setCadenceTarget(true, alerts);
        }

        if (sensorService != null) {
            if (force) {
                sensorService.addLocationListener(this);
                sensorService.addCoordinateListener(this);
                sensorService.addProgressListener(this);
                sensorService.addValueListener(this);
            }

            sensorService.addSummaryListener(this);
            sensorService.addMessageListener(this);
            sensorService.addActivityListener(this);
            sensorService.addStatusListener(this);

            if (!force && sleepTrackEnabled) {
                sensorService.addColorListener(this);
            } else {
                sensorService.removeColorListener(this);
            }

            if (force) {
                sensorService.addPendingSensor(TAG);
            }
        }
    }

    /**
     * Removes the pending sensor request and all nine listener registrations, whichever of them
     * were added.
     */
    private void detachSensors() {
        SensorService service = sensorHolder.service;
        if (service == null) {
            return;
        }

        service.removePendingSensor(TAG);

        service.removeMessageListener(this);
        service.removeLocationListener(this);
        service.removeSummaryListener(this);
        service.removeValueListener(this);
        service.removeProgressListener(this);
        service.removeCoordinateListener(this);
        service.removeActivityListener(this);
        service.removeColorListener(this);
        service.removeStatusListener(this);
    }

    /**
     * Synchronized so two callers cannot both create a minute loop. With value true it starts a
     * loop only if none is held; with false it cancels the running one. Nothing happens until
     * every service is connected.
     */
    public final synchronized void startTrackingLoop(boolean value) {
        if (!areServicesReady()) {
            return;
        }
        if (value) {
            if (!isSleepTaskRunning() && sleepTrackingTask == null) {
                sleepTrackingTask = new Task() {
                    @Override
                    public void run() {
                        // The loop builds the totals if needed and marks them active before
                        // announcing that global tracking started.
                        if (trackStats == null) {
                            trackStats = createTrackStats();
                        }

                        trackStats.active = true;
                        notifyListeners(trackStats, sessionTracker);
                        updateNotifications(getSessionState(), trackPeriod);

                        if (globalTrackEnabled) {
                            if (audioFeedback) {
                                SpeechService service = speechHolder.service;

                                if (service != null) {
                                    service.speak(R.string.track_global_started);
                                }
                            }
                            if (globalTrackEnabled && toastFeedback) {
                                Toaster.showToast(R.string.track_global_started);
                            }
                        } else if (AppUtils.isDebuggable()) {
                            Toaster.postToast("Foreground tracking started");
                        }

                        try {
                            int counter = 0;
                            while (!cancelled) {
                                // Counter trace: the first sample runs when counter reaches 59,
                                // after 59 one-second sleeps. Afterwards counter is set to -1 and
                                // incremented to 0 after the next sleep, giving one sample per 60
                                // iterations.
                                if (counter >= sampleCount - 1) {
                                    // Returns the existing totals unless a reset was requested, in
                                    // which case today's totals are rebuilt before the sample uses
                                    // them.
                                    createTrackStats();
                                    if (samplingGuard.compareAndSet(false, true)) {

                                        try {
                                            SensorService sensorService = sensorHolder.service;

                                            TrackPoint p = new TrackPoint();

                                            // The sample date is truncated to the whole minute, so
                                            // every point of one minute shares a date and can be
                                            // merged.
                                            Calendar nowCalendar = Calendar.getInstance();
                                            nowCalendar.set(Calendar.SECOND, 0);
                                            nowCalendar.set(Calendar.MILLISECOND, 0);
                                            p.date = nowCalendar.getTime();

                                            long delta;
                                            boolean alreadySampled = false;
                                            // The delta is the time since lastDate2, the previous
                                            // sample's date. For example, 10:05:00 after 10:04:00
                                            // gives 60000 ms, while 0 means this minute was
                                            // already sampled and is skipped.
                                            if (trackStats.lastDate2 != null) {
                                                delta = p.getDate().getTime() - trackStats.lastDate2.getTime();
                                                // a sample was already taken in this minute
                                                alreadySampled = delta == 0L;
                                            } else {
                                                delta = 0L;
                                            }

                                            if (!alreadySampled) {
                                                Date sampleDate = org.apache.commons.lang3.time.DateUtils.truncate(p.date, Calendar.DATE);
                                                // Minute points are attached to the day's segment of
                                                // the global activity held in the session field.
                                                TrackSegment segment = DataAccess.getInstance().getOrCreateSegment(session, sampleDate);
                                                p.trackPeriod = segment;
                                                p.timeDelta = delta;

                                                boolean changed;

                                                Boolean moving = sensorService.isMoving();
                                                // An unknown movement state (null) counts as moving,
                                                // and so does a zeroStepCount above 60.
                                                p.moving = moving == null || moving || trackStats.zeroStepCount > 60;

                                                // zeroStepCount becomes this minute's activity
                                                // intensity and starts again from zero. A change of
                                                // more than 2 from trackStats.percent marks the
                                                // point as worth storing; for example, 10 against 5
                                                // does.
                                                p.activityIntensity = trackStats.zeroStepCount;
                                                trackStats.zeroStepCount = 0;
                                                changed = Math.abs(p.activityIntensity - trackStats.percent) > 2;

                                                if (p.activityIntensity > 60) {
                                                    p.moving = true;
                                                }

                                                // Steps taken since the last sample are recorded
                                                // only when isPaceValid approves them for this
                                                // date, and cadence only together with accepted
                                                // steps.
                                                int steps = trackStats.takeSteps();

                                                if (trackStats.isPaceValid((long) steps, p.getDate())) {
                                                    p.pedometerStepDelta = steps;
                                                    p.pedometerCadence = sensorService.getPedometerCadence();
                                                }
                                                changed = changed || p.pedometerStepDelta > 0L;

                                                int light;
                                                // An empty buffer gives -1, and any average is
                                                // written as lightIntensity. The buffer is then
                                                // cleared in place so the next minute averages only
                                                // new values.
                                                if (trackStats.recentHeartRates.empty) {
                                                    light = -1;
                                                } else {
                                                    light = trackStats.recentHeartRates.average();
                                                }

                                                if (light >= 0) {
                                                    IntMovingAverage average = trackStats.recentHeartRates;
                                                    for (int i = 0; i < average.window.length; i++) {
                                                        average.window[i] = null;
                                                    }
                                                    average.empty = true;
                                                    p.lightIntensity = light;
                                                    changed = true;
                                                }
                                                // Both counters fed by onColor are reset to 0 every
                                                // minute.
                                                trackStats.altitudeCounter.set(0);
                                                trackStats.gpsFixCounter.set(0);

                                                // getAndSet(0) drains the three onColor counters
                                                // into this minute's sleep fields, and any non-zero
                                                // count marks the point as changed.
                                                p.sleepDetectSuccess = trackStats.stopCounter.getAndSet(0);
                                                p.sleepDetectMove = trackStats.stepSampleCounter.getAndSet(0);
                                                p.sleepDetectSnore = trackStats.pauseCounter2.getAndSet(0);
                                                changed = changed || p.sleepDetectSuccess > 0 || p.sleepDetectMove > 0 || p.sleepDetectSnore > 0;

                                                // Reads the most recent heart rate within the 60000
                                                // ms window.
                                                int heartRate = sensorService.getRecentHeartRate(sampleCount * sampleIntervalMs);

                                                if (SessionTotals.isValidHeartRate(heartRate)) {
                                                    p.heartRate = heartRate;
                                                    changed = true;
                                                }

                                                // The minute the user stops moving is always stored,
                                                // even if nothing else changed.
                                                if (trackStats.moving && !p.moving) {
                                                    changed = true;
                                                }

                                                Location l = sensorService.getTrackingLocation();
                                                if (l != null) {
                                                    long timeLocation = l.getTime();
                                                    // A fix is accepted when its accuracy is 2000 m or
                                                    // better and either no earlier location exists or it
                                                    // lies more than 100 m away. For example, a fix 80 m
                                                    // from the last one is ignored and leaves the
                                                    // location fields unset.
                                                    float distance = trackStats.hasLocation() ? trackStats.distanceFrom(l) : 0.0F;
                                                    boolean acceptLocation = l.getAccuracy() <= 2000.0F && (!trackStats.hasLocation() || distance > 100.0F);

                                                    if (acceptLocation) {
                                                        p.locationDistanceDelta = distance;
                                                        p.latitude = l.getLatitude();
                                                        p.longitude = l.getLongitude();
                                                        p.locationTime = timeLocation;
                                                        p.locationAccuracy = l.getAccuracy();
                                                        if (l.hasAltitude()) {
                                                            p.altitude = l.getAltitude();
                                                            // Double.MIN_VALUE marks that no altitude has been
                                                            // stored yet, so no altitude delta is computed.
                                                            if (trackStats.lastAltitude != Double.MIN_VALUE) {
                                                                p.altitudeDelta = p.getAltitude() - trackStats.lastAltitude;
                                                            }
                                                        }
                                                        if (l.hasBearing()) {
                                                            p.bearing = l.getBearing();
                                                        }
                                                        changed = true;
                                                    }
                                                }

                                                TrackPoint movePoint = trackStats.lastPoint;

                                                // close the pending still point before storing the new one
                                                if (changed && movePoint != null && movePoint.id == 0 && !trackStats.moving) {
                                                    movePoint.trackPeriod = segment;
                                                    movePoint.appendDescription("TGP(Se),");
                                                    movePoint.moving = false;
                                                    movePoint.locationSpeed = 0.0;
                                                    movePoint.pedometerCadence = 0.0;
                                                    movePoint.crankCadence = 0.0;
                                                    movePoint.wheelCadence = 0.0;
                                                    movePoint.locationDistanceDelta = 0.0;
                                                    movePoint.caloriesDelta = trackStats.calcCalories(movePoint, movePoint.timeDelta);

                                                    TrackPoint existingPoint = DataAccess.getInstance().getTrackPointBySegmentAndDate(segment, movePoint.date);

                                                    if (existingPoint != null) {
                                                        existingPoint.mergePassive(movePoint);
                                                        DataAccess.getInstance().updateTrackPoint(existingPoint);
                                                    } else {
                                                        DataAccess.getInstance().createTrackPoint(movePoint);
                                                    }

                                                    trackStats.addSample(movePoint);
                                                    p.timeDelta = p.date.getTime() - movePoint.getDate().getTime();
                                                }
                                                // Calories are computed for every minute point,
                                                // whether or not it is stored.
                                                p.caloriesDelta = trackStats.calcCalories(p, p.timeDelta);

                                                // Only changed points are written, tagged with the
                                                // recognised activity name, confidence and time, or
                                                // "NULL,0,0" when none arrived. Unchanged points are
                                                // still added to the totals.
                                                if (changed) {
                                                    p.appendDescription("TGP(" + (detectedActivity != null ? ActivityRecognitionService.getActivityName(detectedActivity.getType()) + "," + detectedActivity.getConfidence() + "," + SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(activityTime)) : "NULL,0,0") + "),");

                                                    // If a row for this segment and minute exists, the
                                                    // new values are merged into it instead of adding a
                                                    // duplicate row.
                                                    TrackPoint existingPoint = DataAccess.getInstance().getTrackPointBySegmentAndDate(segment, p.date);

                                                    if (existingPoint != null) {
                                                        existingPoint.mergePassive(p);
                                                        DataAccess.getInstance().updateTrackPoint(existingPoint);
                                                    } else {
                                                        DataAccess.getInstance().createTrackPoint(p);
                                                    }
                                                }

                                                trackStats.addSample(p);
                                                sampleCounter++;
                                                // Every fifth sample, about every five minutes,
                                                // checks the day's targets.
                                                if (sampleCounter % 5 == 0) {
                                                    notifyTargets(sampleDate);
                                                }
                                            }
                                        } catch (Exception e) {
                                            // A failure leaves the sample loop through the outer
                                            // catch. The finally block still releases
                                            // samplingGuard and notifies listeners first.
                                            throw new RuntimeException(e);
                                        } finally {
                                            samplingGuard.set(false);
                                            notifyListeners(trackStats, sessionTracker);
                                        }
                                    }
                                    // Together with the increment after the sleep, this resets the
                                    // count to 0 for the next cycle of 60.
                                    counter = -1;
                                }
                                try {
                                    Thread.sleep(sampleIntervalMs);
                                } catch (InterruptedException e) {
                                }
                                counter++;
                            }
                        } catch (Exception e) {
                            // Errors are logged and rethrown only in debuggable builds; either way
                            // the finally block below ends the loop cleanly.
                            Logs.logException(TAG, e);
                            if (AppUtils.isDebuggable()) {
                                throw new RuntimeException(e);
                            }
                        } finally {
                            // However the loop ends, the totals are marked inactive and the end of
                            // global tracking is announced and shown.
                            trackStats.active = false;
                            if (globalTrackEnabled) {
                                if (audioFeedback) {
                                    SpeechService service = speechHolder.service;

                                    if (service != null) {
                                        service.speak(R.string.track_global_stopped);
                                    }
                                }
                                if (toastFeedback) {
                                    Toaster.showToast(R.string.track_global_stopped);
                                }
                            } else if (AppUtils.isDebuggable()) {
                                Toaster.postToast("Foreground tracking stopped");
                            }
                            updateNotifications(getSessionState(), trackPeriod);
                            notifyListeners(trackStats, sessionTracker);
                        }
                    }
                };
                if (trackingExecutor == null) {
                    trackingExecutor = AppUtils.newNamedSingleThreadExecutor("gtr_mon");
                }
                trackingExecutor.execute(sleepTrackingTask);
            }
        } else if (isSleepTaskRunning()) {
            sleepTrackingTask.cancelled = true;
            sleepTrackingTask = null;
        }
    }

    /**
     * The step and bleep values are not used. A visible app activity starts the minute loop on the
     * serial executor. Otherwise a 5 s timer is rearmed on each call, and when it fires it stops
     * the loop if global tracking is off and the app is still not visible. Repeated calls within 5
     * s therefore push the stop back.
     */
    @Override
    public final void onIntPair(int steps, int bleeps) {
        if (skipWhenAppActive) {
            if (((GliderunApplication) getApplication()).isActivityVisible()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        attachSensors(false);
                        startTrackingLoop(true);

                        return null;
                    }
                }.executeOnExecutor(AppUtils.serialExecutor);
                return;
            }

            if (notifyGuard.compareAndSet(false, true)) {
                // Cancelling the old Timer discards its pending task, so only the most recent
                // schedule can fire.
                notificationTimer.cancel();
                notificationTimer.purge();

                notificationTimer = new Timer("notificationUpdate2");
                notificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!globalTrackEnabled && !((GliderunApplication) getApplication()).isActivityVisible()) {
                            SessionTotals stats = trackStats;

                            if (isStopped() && (stats == null || stats.active)) {
                                detachSensors();
                            }

                            startTrackingLoop(false);
                        }
                    }
                }, 5000L);
                notifyGuard.set(false);
            }
        }
    }

    /**
     * In sleep mode this only clears sleepPaused. Otherwise the guard admits one start at a time,
     * and STARTING is shown before the background work runs. That work covers four cases: a new
     * activity, an activity with no live tracker, a running session, and a paused session.
     */
    public final void startSession() {
        if (sleepTrackEnabled) {
            sleepPaused = false;
            updateNotifications(getSessionState(), trackPeriod);
            notifyListeners(trackStats, sessionTracker);
            return;
        }

        if (startingGuard.compareAndSet(false, true)) {
            updateNotifications(getSessionState(), trackPeriod);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    return doStart();
                }

                private Void doStart() {
                    try {
                        SessionService sessionService = sessionHolder.service;

                        TrackActivity activity = DataAccess.getInstance().getOrCreateCurrentActivity();

                        boolean start;
                        // A new activity has no start date: it gets a period, takes that period's
                        // start as its own, is saved and gets a fresh tracker.
                        if (activity.dateStart == null) {
                            trackPeriod = SessionService.getOrCreateTrackPeriod(activity);

                            activity.dateStart = trackPeriod.dateStart;

                            sessionService.updateSession(activity, false, false, true);
                            sessionTracker = sessionService.createTrackProcessor(activity, false, false);

                            if (audioFeedback) {
                                SpeechService service = speechHolder.service;
                                if (service != null) {
                                    service.speak(R.string.session_started);
                                }
                            }
                            if (toastFeedback) {
                                Toaster.showToast(R.string.session_started);
                            }
                            start = true;
                        } else {
                            if (sessionTracker == null) {
                                // no tracker for an existing session: close the previous period
                                trackPeriod = SessionService.getOrCreateTrackPeriod(activity);
                                sessionTracker = sessionService.createTrackProcessor(activity, true, false);

                                if (trackPeriod.isOpen()) {
                                    TrackPoint lastPoint = DataAccess.getInstance().getFirstTrackPointBySegment(trackPeriod.id);
                                    trackPeriod.dateEnd = lastPoint != null ? lastPoint.getDate() : new Date();
                                    DataAccess.getInstance().saveTrackSegment(trackPeriod, true);
                                }
                                trackPeriod = SessionService.getOrCreateTrackPeriod(activity);
                                start = true;
                            } else if (!isPaused()) {
                                start = false;
                            } else {
                                trackPeriod = SessionService.getOrCreateTrackPeriod(activity);

                                if (audioFeedback) {
                                    SpeechService service = speechHolder.service;

                                    if (service != null) {
                                        service.speak(R.string.session_resumed);
                                    }
                                }
                                if (toastFeedback) {
                                    Toaster.showToast(R.string.session_resumed);
                                }
                                start = true;
                            }

                            // Clears the tracker's last location so distance and speed are not
                            // computed across the paused gap.
                            if (start) {
                                sessionTracker.resetLocation();
                            }
                        }

                        if (start) {
                            TrackActivity lastActivity = DataAccess.getInstance().getLatestActivity(DataAccess.getInstance().getOrCreatePersonalProfile());

                            // An activity still of type global gets the chosen session type, else
                            // the last activity's type when that is not global, else other, which
                            // is not saved here. For example, with sessionType running the
                            // activity becomes running and is saved.
                            if (SessionType.global.equals(activity.sessionType)) { // unassigned type
                                if (!SessionType.global.equals(sessionType)) {
                                    activity.sessionType = sessionType;
                                    sessionService.updateSession(activity, false, false, true);
                                } else if (lastActivity != null && !SessionType.global.equals(lastActivity.sessionType)) {
                                    // apply last defined type
                                    activity.sessionType = lastActivity.sessionType;
                                    sessionService.updateSession(activity, false, false, true);
                                } else {
                                    activity.sessionType = SessionType.other;
                                }
                            }

                            // Earlier periods are accumulated before configuration, so the tracker
                            // continues from the stored totals.
                            sessionTracker.accumulateTrackPeriods(activity);
                            sessionTracker.configure(activity, true);

                            // Attaching with force enables the session listeners, and
                            // scheduleStop(true) starts the session loop that calls
                            // processTrackSample.
                            attachSensors(true);
                            scheduleStop(true);

                            sessionStarted = true;
                            audioResumeNeeded = false;
                            setSessionType(activity.sessionType);

                            updateNotifications(getSessionState(), trackPeriod);
                            notifyListeners(trackStats, sessionTracker);
                        }
                    } finally {
                        // Released even on failure, so a later startSession call is not locked
                        // out.
                        startingGuard.set(false);
                    }
                    return null;
                }
            }.executeOnExecutor(AppUtils.serialExecutor);
        }
    }

    /**
     * Ignores null. It sets the type on the current activity and persists it, and when the parent
     * type differs from "usage_profile" it stores that too with a toast. The notification is
     * refreshed only when the type actually changed.
     */
    public final void setSessionType(SessionType value) {
        if (value == null) {
            return;
        }

        TrackSegment segment = this.trackPeriod;
        if (segment != null) {
            segment.session.sessionType = value;
        }
        boolean update = !value.equals(sessionType);
        sessionType = value;
        AppSettings.putString("session_type", value.toString());

        String profileValue = AppSettings.getPreferences().getString("usage_profile", "");

        String value2 = value.getParentType().toString();

        if (!profileValue.equals(value2)) {
            Toaster.postToast(getString(R.string.usage_profile_set, value2));

            AppSettings.putString("usage_profile", value2);
        }

        if (update) {
            updateNotifications(getSessionState(), this.trackPeriod);
        }
    }

    /**
     * Called by the session loop every tick; tickCount grows on each call. Only every fifth tick,
     * about 4.75 s at 950 ms, builds a point while the period is open. Alerts and listeners are
     * handled on every tick while the period is open.
     */
    static void processTrackSample(TrackService service, TrackSegment segment, SessionMetrics tracker) {
        service.tickCount++;

        if (service.doTrackGuard.compareAndSet(false, true)) {
            if (segment != null && segment.isOpen()) {
                // a point is sampled every fifth tick
                if (service.tickCount % 5L == 0L) {
                    TrackPoint p = new TrackPoint();
                    p.trackPeriod = segment;
                    p.date = new Date();
                    p.timeDelta = p.date.getTime() - tracker.resolveStart(segment);

                    SensorService sensorService = service.sensorHolder.service;
                    // The best fix is chosen from the buffered history with a reference time one
                    // loop interval before now. The buffer is then cleared so the next point uses
                    // only newer fixes.
                    Location l = LocationServiceBase.selectBestLocation(tracker.locationHistory, p.date.getTime() - service.loopSleepMs);
                    tracker.locationHistory.clear();

                    boolean movement = true;
                    // Movement rules when heuristics are on and the sensor does not report moving.
                    // The first still tick stores the distance from the last location in
                    // pendingSpeed, and the next tick counts as moving if its distance differs
                    // from that stored value by more than 5 m; otherwise the value resets. For
                    // example, 12 then 20 differ by 8, which counts as moving. A fix with no
                    // earlier location, or a GPS speed above 0.2 m/s, also counts as moving.
                    if (service.useMovementHeuristics) {
                        Boolean sensorMoving = null;
                        if (sensorService != null) {
                            sensorMoving = sensorService.isMoving();
                        }

                        if (l != null && (sensorMoving == null || !sensorMoving)) {
                            if (tracker.hasLocation()) {
                                float distanceFrom = tracker.distanceFrom(l);
                                if (tracker.pendingSpeed == 0.0F) {
                                    tracker.pendingSpeed = distanceFrom;
                                } else if (Math.abs(distanceFrom - tracker.pendingSpeed) > 5.0F) {
                                    sensorMoving = Boolean.TRUE;
                                } else {
                                    tracker.pendingSpeed = 0.0F;
                                }
                            } else {
                                sensorMoving = Boolean.TRUE;
                            }

                            if (l.hasSpeed() && (sensorMoving == null || !sensorMoving)) {
                                sensorMoving = l.getSpeed() > 0.2;
                            }
                        }

                        // For an indoor session type, an unknown sensor state counts as moving;
                        // any other unknown state counts as still.
                        if (sensorMoving == null && tracker.sessionType.indoor) {
                            sensorMoving = Boolean.TRUE;
                        }

                        movement = sensorMoving == null ? false : sensorMoving;
                    }
                    p.moving = movement;

                    boolean changed;
                    if (p.moving) {
                        tracker.pendingSpeed = 0.0F;
                        // Moving without a fix: the point is tagged "LN," and does not count as
                        // changed on location grounds.
                        if (l == null) {
                            p.appendDescription("LN,");
                            changed = false;
                        } else {
                            boolean locationReady = true;
                            long locationTime = l.getTime();
                            if (tracker.hasLocation()) {
                                float meters = tracker.distanceFrom(l);
                                double locationDeltaInSeconds = (locationTime - tracker.lastLocationTime) / 1000.0;
                                // Speed comes from the fix when GPS speed is enabled and present;
                                // otherwise it is distance over elapsed seconds. For example, 25 m
                                // over 5 s gives 5 m/s.
                                float speed = (float) (service.useGpsSpeed && l.hasSpeed() ? l.getSpeed() : locationDeltaInSeconds > 0.0 ? meters / locationDeltaInSeconds : 0.0);
                                double speedValue = speed;

                                if (speedValue != Double.MIN_VALUE) {
                                    // Fixes less than 4 s after the last location, speeds outside
                                    // 0 to 128 m/s, and speed changes above 19.6 m/s per second
                                    // are tagged and rejected. For example, at 5 s the allowed
                                    // change is 98 m/s.
                                    if (locationDeltaInSeconds < 4.0) {
                                        p.appendDescription("LI(" + speed + "," + l.getLatitude() + "," + l.getLongitude() + ", tooShortTimeDelta " + locationDeltaInSeconds + "),");
                                        locationReady = false;
                                    }
                                    if (locationReady && (speedValue < 0.0 || speedValue > 128.0)) {
                                        p.appendDescription("LI(" + speed + "," + l.getLatitude() + "," + l.getLongitude() + ", invalidSpeed),");
                                        locationReady = false;
                                    }
                                    double maxAccelerationSpeed = locationDeltaInSeconds * 19.6;
                                    double lastSpeed = tracker.getSpeed();
                                    if (locationReady && lastSpeed != Double.MIN_VALUE) {
                                        double acceleration = Math.abs(lastSpeed - speedValue);
                                        if (acceleration > maxAccelerationSpeed) {
                                            p.appendDescription("LI(" + speed + "," + l.getLatitude() + "," + l.getLongitude() + ", invalidAccel " + lastSpeed + "/" + acceleration + "/"
                                                    + maxAccelerationSpeed + "),");
                                            locationReady = false;
                                        }
                                    }
                                }
                                if (locationReady) {
                                    p.locationSpeed = speedValue;
                                    p.locationDistanceDelta = meters;
                                }
                            }
                            // Without an earlier location, locationReady stays true, so the first
                            // fix stores its coordinates without speed or distance.
                            if (locationReady) {
                                p.latitude = l.getLatitude();
                                p.longitude = l.getLongitude();
                                p.locationTime = locationTime;
                                p.locationAccuracy = l.getAccuracy();
                                if (l.hasAltitude()) {
                                    p.altitude = l.getAltitude();
                                    if (tracker.lastAltitude != Double.MIN_VALUE) {
                                        p.altitudeDelta = p.getAltitude() - tracker.lastAltitude;
                                    }
                                }
                                if (l.hasBearing()) {
                                    p.bearing = l.getBearing();
                                }

                                changed = true;
                            } else {
                                changed = false;
                            }
                        }
                        // mode counts consecutive still samples and restarts at 0 on every moving
                        // sample.
                        tracker.mode = 0;

                        if (sensorService != null) {
                            p.activityIntensity = sensorService.getActivityIntensity();
                            p.crankCadence = sensorService.getCrankCadence();
                            // Cadence or power that differs from the tracker's last values, or any
                            // revolutions drained since the last point, marks the point as
                            // changed.
                            changed = changed || p.crankCadence != tracker.crankCadence;
                            p.crankRevolutionDelta = tracker.crankRevolutionCounter.getAndSet(0);
                            p.wheelCadence = sensorService.getWheelCadence();
                            changed = changed || p.wheelCadence != tracker.wheelCadence;
                            p.wheelRevolutionDelta = tracker.wheelRevolutionCounter.getAndSet(0);
                            changed = changed || p.wheelRevolutionDelta > 0;
                            p.power = sensorService.getPower();
                            changed = changed || p.power != tracker.power;

                            double spm = sensorService.getPedometerCadence();

                            // Cadence and running dynamics are copied only when isValidSpeed
                            // accepts the pedometer cadence, but any difference from the tracker
                            // still marks a change.
                            if (tracker.isValidSpeed(spm)) {
                                p.pedometerGroundContactTime = sensorService.groundContactTime;
                                p.pedometerVerticalOscillation = sensorService.verticalOscillation;
                                p.pedometerCadence = spm;
                            }
                            changed = changed || spm != tracker.pedometerCadence;

                            long steps = tracker.takeSteps();

                            if (tracker.isPaceValid(steps, p.getDate())) {
                                p.pedometerStepDelta = steps;
                            }
                            changed = changed || p.pedometerStepDelta > 0L;
                        }
                    } else {
                        if (l != null) {
                            p.appendDescription("NM(" + l.getLatitude() + "," + l.getLongitude() + "),");
                        }

                        // Trace from a moving sample (mode 0): the first still sample stores
                        // nothing and sets mode to 1. The second matches noMovementStartCount and
                        // stores a zeroed "NMS," point, and later still samples store nothing.
                        if (tracker.mode == noMovementStartCount) {
                            p.appendDescription("NMS,");

                            p.locationSpeed = 0.0;
                            p.pedometerCadence = 0.0;
                            p.crankCadence = 0.0;
                            p.wheelCadence = 0.0;
                            p.locationDistanceDelta = 0.0;
                            changed = true;
                        } else {
                            changed = false;
                        }

                        tracker.mode++;
                    }
                    if (sensorService != null) {
                        // Bearing and tilt are filled from orientation only when GPS did not set
                        // them and the orientation reading is recent; otherwise Double.MIN_VALUE
                        // marks them unknown.
                        boolean orientationRecent = SensorService.isRecent(sensorService.lastOrientationTime, sensorService.recentWindowMs);
                        if (!p.isBearingSet()) {
                            p.bearing = !orientationRecent ? Double.MIN_VALUE
                                    : OrientationSensor.rotateAzimuth(OrientationSensor.radiansToDegrees(sensorService.azimuth), ViewUtils.getRotation(sensorService));
                        }

                        if (!p.isTiltSet()) {
                            p.tilt = SensorService.isRecent(sensorService.lastOrientationTime, sensorService.recentWindowMs)
                                    ? OrientationSensor.getAxisValue(OrientationSensor.radiansToDegrees(sensorService.pitch), OrientationSensor.radiansToDegrees(sensorService.roll), ViewUtils.getRotation(sensorService))
                                    : Double.MIN_VALUE;
                        }
                        // A valid heart rate is always recorded, but it marks a change only when
                        // it differs from the tracker's current value.
                        int hr = sensorService.getRecentHeartRate(sensorService.recentWindowMs);
                        if (SessionMetrics.isValidHeartRate(hr)) {
                            changed = changed || (double) hr != tracker.heartRate;
                            p.heartRate = hr;
                        }
                    }

                    // movement restarted: store the pending still point first
                    if (changed && p.moving && !tracker.moving) {
                        TrackPoint movePoint = tracker.lastPoint;
                        if (movePoint != null && movePoint.id == 0) {
                            movePoint.appendDescription("NME,");

                            movePoint.trackPeriod = segment;
                            movePoint.timeDelta = movePoint.date.getTime() - tracker.resolveStart(segment);

                            movePoint.moving = false;
                            movePoint.locationSpeed = 0.0;
                            movePoint.pedometerCadence = 0.0;
                            movePoint.crankCadence = 0.0;
                            movePoint.wheelCadence = 0.0;
                            movePoint.locationDistanceDelta = 0.0;
                            movePoint.caloriesDelta = tracker.calcCalories(movePoint.timeDelta, tracker.smoothedSpeed);

                            DataAccess.getInstance().createTrackPoint(movePoint);
                            tracker.addSample(movePoint);

                            p.timeDelta = p.date.getTime() - tracker.resolveStart(segment);
                        }
                    }

                    // Only changed points are stored, but every point goes to addSample so the
                    // tracker's state and lastPoint stay current.
                    if (changed) {
                        p.caloriesDelta = tracker.calcCalories(p.timeDelta, tracker.smoothedSpeed);
                        DataAccess.getInstance().createTrackPoint(p);
                    }
                    tracker.addSample(p);

                    // While still, the no-movement notice is given on the 5th still sample and
                    // then whenever mode is a multiple of 15 (15, 30, 45 and so on).
                    if (!tracker.moving && tracker.mode > 0 && (tracker.mode == 5 || tracker.mode % 15 == 0)) {
                        if (service.audioFeedback) {
                            SpeechService speechService = service.speechHolder.service;
                            if (speechService != null) {
                                speechService.speak(R.string.session_no_movement_detected);
                            }
                        }

                        if (service.toastFeedback) {
                            Toaster.showToast(R.string.session_no_movement_detected);
                        }
                    }
                }
                // Alerts are evaluated on every tick while the period is open. A
                // ConcurrentModificationException from the alert map ends that tick's alert pass
                // without failing the loop.
                try {
                    for (Alert alert : tracker.alerts.values()) {
                        if (alert.evaluate(tracker, false)) {
                            if (alert.isVibrate()) {
                                NotificationApplicationConfiguration notificationConfig = alert.getNotificationConfig();
                                if (service.vibrator != null) {
                                    service.vibrator.vibrate(service.vibrateMs);
                                }
                                SensorService sensorService = service.sensorHolder.service;
                                if (sensorService != null) {
                                    sensorService.notifyAlert(false, notificationConfig);
                                }
                            }

                            if (alert.isSpeak()) {
                                SpeechService speechService = service.speechHolder.service;
                                if (speechService != null) {
                                    speechService.speak(alert.getMessage(), 1500L);
                                }
                            }

                            if (alert.isTone()) {
                                if (service.toneGenerator == null) {
                                    // The generator is created once on the alarm stream at volume
                                    // 100 and reused for later tones.
                                    service.toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                                }
                                service.toneGenerator.startTone(93, 200);
                            }

                            if (alert.isToast()) {
                                Toaster.postToast(alert.getMessage());
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }

                service.notifyListeners(service.trackStats, tracker);
            }

            // Releasing the guard lets the next tick run. A tick that finds the guard taken only
            // logs a message.
            service.doTrackGuard.set(false);
        } else {
            Logs.logFormatted(TAG, "doTrackProcess - MULTIPLE THREAD!");
        }
    }

    /**
     * Lets clients in the same process reach this service object directly through ServiceProvider.
     */
    public final class LocalBinder extends Binder implements ServiceProvider {

        @Override
        public final Object getService() {
            return TrackService.this;
        }
    }
}
