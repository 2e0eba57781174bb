/*
 * Synchronizes the app's recorded activities with the Fitness platform from a bound Android
 * service that holds one static GoogleApiClient. Callers invoke startSync or deleteAllFitData with
 * an Activity. When not yet connected, the requested action is parked in syncAction and connect
 * builds the client, which may launch an OAuth resolution whose result returns through
 * onResolutionResult; onConnected then replays the parked action on a background executor. A sync
 * run uploads finished activities as sessions, uploads the always-on global track as history data
 * in 100-minute windows, and can import foreign sessions into the local database. Progress goes
 * into a bounded static text log and is pushed to registered ServiceControl listeners; every run
 * ends by clearing its flags and disconnecting.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.SensorsApi;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as the client's connection callback, so onConnected is where a parked action resumes. It
 * also implements the data point listener interface.
 */
public class GoogleFitManagerService extends Service implements GoogleApiClient.ConnectionCallbacks, OnDataPointListener {
    static final String TAG = "GoogleFitManagerService";
    /**
     * Request code passed to startResolutionForResult; onResolutionResult ignores any result whose
     * code differs.
     */
    private static final int REQUEST_OAUTH = 12345;
    /**
     * Prefix of the session identifiers built in uploadSession: the activity start millis follow
     * it and a closing bracket ends it, so an activity starting at 1000 ms gets "Gliderun[1000]".
     */
    private static final String USER_ACTIVITY_TYPE_GLIDERUN_ACTIVITY = "Gliderun[";
    /**
     * Used in downloadSessions with "_Gl" appended; sessions whose identifier starts with that
     * text are skipped rather than imported.
     */
    private static final String USER_ACTIVITY_TYPE_GLIDERUN_NAME = "Gliderun";
    /**
     * Allows only one delete or sync run at a time across all instances; both entry points claim
     * it with compareAndSet and release it in their finally blocks.
     */
    private static AtomicBoolean syncInProgress = new AtomicBoolean();
    /**
     * Shared by all instances and static helpers. Null means not yet built, or dropped after a
     * cancelled resolution or a disconnect, which makes the next connect build a fresh client and
     * check Play services again.
     */
    static GoogleApiClient apiClient;
    /**
     * Set while the OAuth resolution activity is showing, so repeated connection failures start at
     * most one resolution; cleared in onResolutionResult or when sending the intent fails.
     */
    static AtomicBoolean resolutionInProgress = new AtomicBoolean();
    // Action to run once connected: 100 deletes all data, 200 synchronizes
    static int syncAction;
    /**
     * Handed to binding clients; its getService returns this instance.
     */
    private final IBinder binder = new LocalBinder();
    private SensorsApi sensorsApi = Fitness.SensorsApi;
    /**
     * Created in onCreate and only touched inside synchronized methods, so worker threads that
     * notify cannot iterate it while a UI thread adds or removes a listener.
     */
    private List<ServiceControl> listeners;
    /**
     * Stays true in the shown code, so activities marked as failed are attempted again on every
     * run; if false, uploadSession skips them.
     */
    private boolean retryFailedSyncs = true;
    /**
     * Set true by the task started in onConnected and false by disconnect. Both entry points check
     * it to decide between running now and parking the action.
     */
    private boolean connected;
    /**
     * Binding to SessionService made in onCreate; its service field is null until binding
     * completes, and the upload and import paths return early in that case.
     */
    private ServiceBinder<SessionService> sessionServiceConnector;
    /**
     * Created lazily by appendLog, so getLog returns null until the first entry is written.
     */
    private static StringBuilder logBuffer;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Meant to be called from the Activity's result handler. It binds this service only for the
     * lifetime of the callback. On RESULT_OK it reconnects the existing client, or builds one if
     * it was dropped; any other result drops the client and the parked action so isSyncing turns
     * false. The binding is released at the end in every case.
     */
    public static void onResolutionResult(final int requestCode, final int resultCode, final Activity activity) {
        if (requestCode == REQUEST_OAUTH) new ServiceBinder<GoogleFitManagerService>(GoogleFitManagerService.class, activity) {
            @Override
            public final void onServiceBound(GoogleFitManagerService service) {
                if (requestCode == REQUEST_OAUTH) {
                    // Cleared before reconnecting so that a further connection failure is allowed
                    // to start a new resolution.
                    resolutionInProgress.set(false);
                    if (resultCode == Activity.RESULT_OK) {
                        if (apiClient != null) {
                            // Skips connect while a connection is already pending or established,
                            // which avoids a second connect on the same client.
                            if (!apiClient.isConnecting() && !apiClient.isConnected()) apiClient.connect();
                        } else service.connect(activity);
                        service.notifyListeners();
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        apiClient = null;
                        syncAction = 0;
                        service.notifyListeners();
                    } else {
                        apiClient = null;
                        syncAction = 0;
                        service.notifyListeners();
                    }
                }
                // Unbinds the temporary binding made for this result; the service instance itself
                // is not stopped here.
                unbind(activity);

            }
        };
    }

    /**
     * Reports busy from the moment an action is parked, through resolution and the run itself. For
     * example, syncAction 200 while the client is still connecting yields true although
     * syncInProgress is still false.
     */
    public static boolean isSyncing() {
        return resolutionInProgress.get() || syncInProgress.get() || syncAction > 0;
    }

    /**
     * Ignores a listener that is already registered, so it is never notified twice per event.
     */
    public final synchronized void addListener(ServiceControl serviceControl) {
        if (!listeners.contains(serviceControl)) listeners.add(serviceControl);
    }

    /**
     * Handles three cases. An existing client that is connected returns at once, without notifying
     * or replaying the parked action. An existing client that is not connected is asked to
     * connect. With no client, Play services is checked first and then a new client is built and
     * connected.
     */
    final void connect(final Activity activity) {
        if (apiClient != null) {
            if (apiClient.isConnected()) return;
            apiClient.connect();
            return;
        }

        // Checks availability before building anything. A failure shows the platform error dialog
        // and clears the parked action, because no connection attempt will follow to run it.
        int googlePlayservicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (googlePlayservicesStatus != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayservicesStatus, activity, 0);
            dialog.show();
            syncAction = 0;
            notifyListeners();
            return;
        }

        // Registers the config, sensors, sessions and history APIs with read/write scopes for
        // activity, body, location and nutrition data. The service itself is the connection
        // callback, so a successful connect leads to onConnected.
        apiClient = new GoogleApiClient.Builder(this)
                .useDefaultAccount().addApi(Fitness.CONFIG_API)
                .useDefaultAccount().addApi(Fitness.SENSORS_API)
                .useDefaultAccount().addApi(Fitness.SESSIONS_API)
                .useDefaultAccount().addApi(Fitness.HISTORY_API)
                .addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ_WRITE))
                .addScope(new Scope(Scopes.FITNESS_BODY_READ_WRITE))
                .addScope(new Scope(Scopes.FITNESS_LOCATION_READ_WRITE))
                .addScope(new Scope(Scopes.FITNESS_NUTRITION_READ_WRITE))
                .addConnectionCallbacks(
                        this)
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            // Called whenever the API client fails to connect.
                            @Override
                            public final void onConnectionFailed(ConnectionResult result) {
                                // A failure with no resolution cannot be recovered here, so it
                                // shows the error dialog and drops the parked action.
                                if (!result.hasResolution()) {
                                    // display an error dialog
                                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0);
                                    dialog.show();
                                    syncAction = 0;
                                    notifyListeners();
                                    return;
                                }
                                // Only the first caller to flip the flag launches the resolution;
                                // later failures while it is showing only notify listeners.
                                if (resolutionInProgress.compareAndSet(false, true)) {
                                    try {
                                        // The user's answer reaches onResolutionResult through the
                                        // Activity, which matches it by REQUEST_OAUTH.
                                        result.startResolutionForResult(activity, REQUEST_OAUTH);
                                    } catch (IntentSender.SendIntentException e) {
                                        Logs.logFormattedError(TAG, "Exception while starting resolution activity", e);
                                        // Clears both flags when the resolution intent cannot be
                                        // sent, so isSyncing falls back to false and the user can
                                        // try again.
                                        resolutionInProgress.set(false);
                                        syncAction = 0;
                                    }
                                }
                                // Reached both after starting a resolution and when one is already
                                // in progress, so listeners can refresh their busy state.
                                notifyListeners();
                            }
                        }
                )
                .build();

        // Connect to the Fitness API
        if (apiClient != null) {
            // The client was assigned just above. The connection result arrives later through
            // onConnected or the failure listener.
            apiClient.connect();
        }
        notifyListeners();
    }

    /**
     * Drops the static client after disconnecting it, so the next request builds a new one rather
     * than reusing a disconnected instance.
     */
    private void disconnect() {
        if (apiClient != null) {
            apiClient.disconnect();
            connected = false;
            apiClient = null;
        }
        // Notifies even when there was no client, so listeners always see the state after a run
        // ends.
        notifyListeners();
    }

    /**
     * A null activity means the call came from onConnected's replay. In that case, if the client
     * is not connected, it returns without parking again, which keeps the replay from looping.
     */
    public final void deleteAllFitData(final Activity activity) {
        if (!connected) {
            if (activity != null) {
                syncAction = 100;
                connect(activity);
            }
            return;
        }
        // A second request while a run holds the flag only shows a busy toast; the running task is
        // not affected.
        if (syncInProgress.compareAndSet(false, true)) {
            appendLog("start remove everything from gfit\n");
            notifyListeners();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Removes the stored global upload watermark, so the next
                        // uploadGlobalTrack restarts from the first point of the global activity.
                        AppSettings.remove("synchronize_googlefit_track_global_upload.track_point.millis");
                        // Requests deletion of all data and all sessions from 100 ms after the
                        // epoch up to now.
                        DataDeleteRequest request = new DataDeleteRequest.Builder()
                                .setTimeInterval(new Date(100).getTime(), new Date().getTime(), TimeUnit.MILLISECONDS)
                                .deleteAllData()
                                .deleteAllSessions().build();
                        // Blocks this background thread for up to one minute. A timeout or failure
                        // only changes which log line is written.
                        com.google.android.gms.common.api.Status result = Fitness.HistoryApi.deleteData(apiClient, request).await(1, TimeUnit.MINUTES);

                        if (result.isSuccess()) {
                            appendLog("remove everything from gfit success\n");
                        } else {
                            appendLog("remove everything from gfit failed\n");
                        }
                        notifyListeners();
                    } catch (Exception e) {
                        // Exceptions are only logged; the finally block below still releases the
                        // run and disconnects.
                        Logs.logException(TAG, e);
                    } finally {
                        // Releases the run flag first and clears syncAction last, after
                        // disconnecting, so isSyncing stays true until the client has been
                        // dropped.
                        syncInProgress.set(false);
                        notifyListeners();
                        disconnect();
                        syncAction = 0;
                    }
                    return null;
                }
            }.executeOnExecutor(AppUtils.orderedExecutorH, new Void[0]);
        } else Toaster.showToast(R.string.general_processing);
    }

    /**
     * Keeps the log bounded. When the length passes 10000 characters, everything before index 5000
     * is dropped. For example, a buffer of 10040 characters keeps its last 5040. It is static and
     * shared by every path that writes progress.
     */
    private static void appendLog(final String text) {
        if (logBuffer == null) logBuffer = new StringBuilder();

        logBuffer.append(text);
        if (logBuffer.length() > 10000) {
            // The new buffer is built from the tail, so its length falls back to just over 5000
            // and trimming only happens about every 5000 appended characters.
            logBuffer = new StringBuilder(logBuffer.subSequence(5000, logBuffer.length()));
        }
    }

    /**
     * Same connect-or-run pattern as deleteAllFitData, with action 200. If another run is in
     * progress, the request is dropped without a toast.
     */
    public final void startSync(final Activity activity) {
        if (!connected) {
            if (activity != null) {
                syncAction = 200;
                connect(activity);
            }
            return;
        }
        if (syncInProgress.compareAndSet(false, true)) {
            appendLog("Synchronize start\n");
            notifyListeners();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Builds a window from one year ago to now; only its start is passed on,
                        // to the step history read.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(new Date());
                        long dateEnd = calendar.getTimeInMillis();
                        calendar.add(Calendar.YEAR, -1);
                        long dateStart = calendar.getTimeInMillis();
                        // Defaults when the settings are absent: session upload on, 24-hour upload
                        // on, session download off. The steps run in that order on this one
                        // thread.
                        if (AppSettings.getBoolean2("synchronize_googlefit_session_upload", true))
                            uploadSessions();
                        else {
                            appendLog("Sessions upload disabled in prefs\n");
                            notifyListeners();
                        }
                        if (AppSettings.getBoolean2("synchronize_googlefit_track_global_upload", true))
                            uploadGlobalTrack();
                        else {
                            appendLog("24H stats upload disabled in prefs\n");
                            notifyListeners();
                        }
                        if (AppSettings.getBoolean2("synchronize_googlefit_session_download_new", false))
                            downloadSessions(GoogleFitManagerService.this);

                        if (AppSettings.getBoolean2("synchronize_googlefit_personal_profile_measurement_upload", false)) {
                        }
                        // Reads step history only in debuggable builds, from one year back up to
                        // local midnight of today.
                        if (AppSettings.getBoolean2("synchronize_googlefit_personal_profile_measurement_download", true) && AppUtils.isDebuggable()) {
                            // Truncates to the start of the current day in the default time zone.
                            Date dateReadNowTodayStart = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DATE);
                            Calendar dateReadNowTodayStartUp = Calendar.getInstance();
                            dateReadNowTodayStartUp.setTime(dateReadNowTodayStart);
                            dateReadNowTodayStartUp.add(Calendar.DAY_OF_YEAR, -2);
                            readStepHistory(GoogleFitManagerService.this, dateStart, dateReadNowTodayStart.getTime());
                        }
                        // Reached only if every enabled step returned without throwing. Exceptions
                        // raised while building upload data or downloading sessions land in the
                        // catch below.
                        appendLog("Synchronize OK\n");
                        notifyListeners();
                    } catch (Exception e) {
                        // Writes the full stack trace into the shared log, so a listener showing
                        // getLog can display why the run stopped.
                        Logs.logFormattedError(TAG, "failure abort sync", e);
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        appendLog("Synchronize abort!\n");
                        appendLog(exceptionAsString);
                        appendLog("\n");
                        notifyListeners();
                        notifyFinished();
                        disconnect();
                    } finally {
                        // Runs after success and failure alike: it releases the run, clears the
                        // parked action, tells listeners the run finished and drops the client.
                        syncInProgress.set(false);
                        syncAction = 0;
                        notifyListeners();
                        notifyFinished();
                        disconnect();
                    }
                    return null;
                }
            }.executeOnExecutor(AppUtils.orderedExecutorH, new Void[0]);
        }
    }

    /**
     * Logs its start before checking the SessionService binding, so an unbound service still
     * leaves "Sessions upload" in the log with no completion line. Each activity that DataAccess
     * supplies for the googlefitSyncDate field is passed to uploadSession; accept returns true so
     * iteration continues over all of them.
     */
    public final void uploadSessions() {
        appendLog("Sessions upload\n");
        notifyListeners();

        SessionService sessionService = sessionServiceConnector.service;
        if (sessionService == null) return;

        DataAccess.getInstance().iterateUnsyncedActivities(
                new Callback<TrackActivity>() {
                    @Override
                    public final boolean accept(TrackActivity item) {
                        GoogleFitManagerService.this.uploadSession(item);
                        return true;
                    }

                    @Override
                    public final void onFinish() {
                        appendLog("Sessions upload OK\n");
                        notifyListeners();
                    }

                    @Override
                    public final void onStart() {

                    }
                },
                "googlefitSyncDate"
        );
    }

    /**
     * Always returns true. Skipped activities are those that failed before while retries are off,
     * those synced within 15 s of their last change, and those still open or with no positive
     * duration. A deleted activity that was synced has its data deleted. Any other activity
     * becomes one session sent in three insert requests, and the outcome is recorded in
     * googlefitSyncDate and saved.
     */
    public final boolean uploadSession(TrackActivity trackActivity) {
        if (trackActivity.isGoogleFitSyncFailed() && !retryFailedSyncs) return true;

        // Treats the activity as current when it changed less than 15000 ms after its sync date. A
        // successful upload stores now+3000, so a change made up to 18 s after that upload still
        // counts as synced. For example, sync date 10:00:00 and lastModified 10:00:10 give 10000,
        // which is below 15000, so the activity is skipped.
        if (trackActivity.googlefitSyncDate != null && trackActivity.lastModified != null && trackActivity.lastModified.getTime() - trackActivity.googlefitSyncDate.getTime() < 15000) {
            return true;
        }

        if (!trackActivity.isOpen() && trackActivity.dateEnd.after(trackActivity.dateStart)) {

            // Keeps an existing identifier, so later uploads of the same activity target the same
            // session. Only a new activity gets the prefix plus its start millis.
            trackActivity.googlefitSyncId = trackActivity.googlefitSyncId != null ? trackActivity.googlefitSyncId : USER_ACTIVITY_TYPE_GLIDERUN_ACTIVITY + trackActivity.dateStart.getTime() + "]";

            // Activities that report isGoogleFitSync take the delete or update branch; all others
            // are logged as new uploads. Update and upload both fall through to the same session
            // building below.
            if (trackActivity.isGoogleFitSync()) {
                if (trackActivity.deleted) {
                    appendLog("\tdeleting " + trackActivity.googlefitSyncId + "\n");
                    notifyListeners();
                    // Deletes all data in the activity's time interval, not only data tied to this
                    // session's identifier.
                    DataDeleteRequest request = new DataDeleteRequest.Builder()
                            .setTimeInterval(trackActivity.dateStart.getTime(), trackActivity.dateEnd.getTime(), TimeUnit.MILLISECONDS)
                            .deleteAllData().build();
                    Status result = Fitness.HistoryApi.deleteData(apiClient, request).await(1, TimeUnit.MINUTES);
                    boolean deleteSuccess = result.isSuccess();

                    if (deleteSuccess) {
                        appendLog("\t\tsuccess " + trackActivity.googlefitSyncId + "\n");
                        // Success stores a sync date 3 s in the future; failure stores EPOCH_DATE.
                        // Either way the activity is saved, and a deleted activity stops here.
                        trackActivity.googlefitSyncDate = new Date(System.currentTimeMillis() + 3000);
                        DataAccess.getInstance().saveTrackActivity(trackActivity, false);
                        notifyListeners();
                    } else {
                        appendLog("\t\tfailure " + trackActivity.googlefitSyncId + "\n");
                        trackActivity.googlefitSyncDate = DataAccess.EPOCH_DATE;
                        DataAccess.getInstance().saveTrackActivity(trackActivity, false);
                        notifyListeners();
                    }
                    return true;
                } else {
                    appendLog("\tupdate " + trackActivity.googlefitSyncId + "\n");
                    appendLog("\t\t" + TimeFormat.formatWeekYear(trackActivity.dateStart) + "\n");
                    notifyListeners();
                }
            } else {
                appendLog("\tupload " + trackActivity.googlefitSyncId + "\n");
                appendLog("\t\t" + TimeFormat.formatWeekYear(trackActivity.dateStart) + "\n");
                notifyListeners();
            }
            // Collects failures from all three insert requests, so one bad request marks the whole
            // activity as failed while the others still run.
            boolean failure = false;
            String activityName = trackActivity.name;
            SessionType sessionType = trackActivity.sessionType;
            String activityType;
            // Maps the local session type to a Fitness activity name, with null and unmapped types
            // becoming "other". For example, running_indoor becomes "running.treadmill".
            // importSession applies the reverse mapping.
            if (sessionType != null) {
                switch (sessionType) {
                    case cycling:
                        activityType = "biking";
                        break;
                    case cycling_indoor:
                        activityType = "biking.stationary";
                        break;
                    case running:
                        activityType = "running";
                        break;
                    case running_indoor:
                        activityType = "running.treadmill";
                        break;
                    case walking:
                        activityType = "walking";
                        break;
                    case walking_indoor:
                        activityType = "walking.treadmill";
                        break;
                    default:
                        activityType = "other";
                        break;
                }
            } else {
                activityType = "other";
            }

            // Each data set gets its own raw data source named after the activity plus a suffix,
            // all under this app's package.
            DataSet dataSetSegments = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                    .setName(activityName + " - segments").setType(DataSource.TYPE_RAW).build());

            // Adds one activity segment per track period. A failure is logged and rethrown; this
            // loop lies outside the try below, so the exception ends the whole sync run.
            for (TrackSegment trackSegment : trackActivity.trackPeriods) {
                DataPoint dataPoint;
                try {
                    dataPoint = dataSetSegments.createDataPoint().setTimeInterval(trackSegment.dateStart.getTime(), trackSegment.dateEnd.getTime(), TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity(activityType);
                    dataSetSegments.add(dataPoint);
                } catch (Exception e) {
                    appendLog("\tadd Failed (tp)" + trackSegment + "\n");
                    throw e;
                }
            }

            DataSet dataSetLocations = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_LOCATION_SAMPLE)
                    .setName(activityName + " - locations").setType(DataSource.TYPE_RAW).build());

            DataSet dataSetStepDelta = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setName(activityName + " - step count delta").setType(DataSource.TYPE_RAW).build());

            DataSet dataSetStepCadence = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_STEP_COUNT_CADENCE)
                    .setName(activityName + " - step count cadence").setType(DataSource.TYPE_RAW).build());

            DataSet dataSetSpeed = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_SPEED)
                    .setName(activityName + " - speed").setType(DataSource.TYPE_RAW).build());

            DataSet dataSetDistanceDelta = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setName(activityName + " - distanceDelta").setType(DataSource.TYPE_RAW).build());

            DataSet heartRate = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setName(activityName + " - heart_rate").setType(DataSource.TYPE_RAW).build());

            DataSet caloriesDelta = DataSet.create(new DataSource.Builder()
                    .setAppPackageName(this).setDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .setName(activityName + " - calories_expended").setType(DataSource.TYPE_RAW).build());

            // Start of the first step and distance intervals when no earlier point has been added.
            long dateStartMillis = trackActivity.dateStart.getTime();

            // Streams every point of the activity into the data sets; accept returns true so
            // iteration never stops early.
            DataAccess.getInstance().iterateTrackPoints(trackActivity.id, null, -1, null, null, false, new Callback<TrackPoint>() {
                // While true, a failed step, distance or calorie point is logged and skipped; only
                // when false is the exception rethrown.
                public boolean strictMode = true;
                // Last points whose step or distance delta was added. They set the start of the
                // next interval, so a skipped point leaves its span to be covered by the next one.
                private TrackPoint lastStepPoint;
                private TrackPoint lastDistancePoint;

                @Override
                public final boolean accept(TrackPoint trackPoint) {
                    long trackPointDateMillis;
                    DataPoint dataPoint;

                    trackPointDateMillis = trackPoint.getDate().getTime();

                    // Only points with a location or an altitude contribute to any data set; a
                    // point with neither adds nothing.
                    if (trackPoint.isLocationSet() || trackPoint.isAltitudeSet()) {
                        if (trackPoint.isLocationSet()) {
                            DataPoint dataPointLocation;
                            try {
                                // A location sample carries latitude and longitude as floats, with
                                // accuracy and altitude added only when the point has them. A
                                // failure here, or for speed, cadence or heart rate, is rethrown
                                // and ends the run.
                                dataPointLocation = dataSetLocations.createDataPoint().setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPointLocation.getValue(Field.FIELD_LATITUDE).setFloat((float) trackPoint.getLatitude());
                                dataPointLocation.getValue(Field.FIELD_LONGITUDE).setFloat((float) trackPoint.getLongitude());

                                if (trackPoint.isLocationAccuracySet())
                                    dataPointLocation.getValue(Field.FIELD_ACCURACY).setFloat((float) trackPoint.locationAccuracy);
                                if (trackPoint.isAltitudeSet())
                                    dataPointLocation.getValue(Field.FIELD_ALTITUDE).setFloat((float) trackPoint.getAltitude());

                                dataSetLocations.add(dataPointLocation);
                            } catch (Exception e) {
                                appendLog("\tadd Failed (l)" + trackPoint + "\n");
                                throw e;
                            }
                        }
                        if (trackPoint.isLocationSpeedSet()) {
                            try {
                                dataPoint = dataSetSpeed.createDataPoint().setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_SPEED).setFloat((float) trackPoint.locationSpeed);
                                dataSetSpeed.add(dataPoint);
                            } catch (Exception e) {
                                appendLog("\tadd Failed (s=" + trackPoint.locationSpeed + ")" + trackPoint + "\n");
                                throw e;
                            }
                        }

                        if (trackPoint.isPedometerCadenceSet()) {
                            try {
                                dataPoint = dataSetStepCadence.createDataPoint().setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_RPM).setFloat((float) trackPoint.pedometerCadence);
                                dataSetStepCadence.add(dataPoint);
                            } catch (Exception e) {
                                appendLog("\tadd Failed (pc=" + trackPoint.pedometerCadence + ")" + trackPoint + "\n");
                                throw e;
                            }
                        }

                        // Zero steps are still added. The interval starts 1 ms after the previous
                        // step point, or at the activity start for the first one, but never later
                        // than the point time minus timeDelta. Example: previous at 10000, this
                        // point at 15000 with timeDelta 2000 gives min(10001, 13000) = 10001, so
                        // the interval is 10001 to 15000.
                        if (trackPoint.pedometerStepDelta >= 0) {
                            long lastTick = lastStepPoint != null ? lastStepPoint.getDate().getTime() + 1 : dateStartMillis;
                            lastTick = Math.min(lastTick, trackPointDateMillis - trackPoint.timeDelta);

                            try {
                                dataPoint = dataSetStepDelta.createDataPoint().setTimeInterval(lastTick, trackPointDateMillis, TimeUnit.MILLISECONDS).setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_STEPS).setInt((int) trackPoint.pedometerStepDelta);
                                dataSetStepDelta.add(dataPoint);
                                lastStepPoint = trackPoint;
                            } catch (Exception e) {
                                // A skipped point does not move lastStepPoint, so the next
                                // interval starts after the last point that was added.
                                if (!strictMode) {
                                    appendLog("\tadd Failed (psd=" + trackPoint.pedometerStepDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                                    throw e;
                                }
                                appendLog("\tadd Failed ignore (psd=" + trackPoint.pedometerStepDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                            }
                        }
                        // Uses the same interval rule as steps but only for positive distances, so
                        // zero deltas produce no data point.
                        if (trackPoint.locationDistanceDelta > 0) {
                            long lastTick = lastDistancePoint != null ? lastDistancePoint.getDate().getTime() + 1 : dateStartMillis;
                            lastTick = Math.min(lastTick, trackPointDateMillis - trackPoint.timeDelta);
                            try {
                                dataPoint = dataSetDistanceDelta.createDataPoint().setTimeInterval(lastTick, trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_DISTANCE).setFloat((float) trackPoint.locationDistanceDelta);
                                dataSetDistanceDelta.add(dataPoint);
                                lastDistancePoint = trackPoint;
                            } catch (Exception e) {
                                if (!strictMode) {
                                    appendLog("\tadd Failed (ldd=" + trackPoint.locationDistanceDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                                    throw e;
                                }
                                appendLog("\tadd Failed ignore (ldd=" + trackPoint.locationDistanceDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                            }
                        }

                        // Heart rate is an instant sample at the point time, not an interval.
                        if (trackPoint.isHeartRateSet()) {
                            try {
                                dataPoint = heartRate.createDataPoint().setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_BPM).setFloat(trackPoint.heartRate);
                                heartRate.add(dataPoint);
                            } catch (Exception e) {
                                appendLog("\tadd Failed (hr=" + trackPoint.heartRate + ")" + trackPoint + "\n");
                                throw e;
                            }
                        }

                        // Each calorie interval covers exactly timeDelta before the point and is
                        // not chained to earlier points. For example, a point at 60000 with
                        // timeDelta 5000 covers 55000 to 60000.
                        if (trackPoint.caloriesDelta > 0) {
                            long lastTick = trackPointDateMillis - trackPoint.timeDelta;
                            try {
                                dataPoint = caloriesDelta.createDataPoint().setTimeInterval(lastTick, trackPointDateMillis, TimeUnit.MILLISECONDS);
                                dataPoint.getValue(Field.FIELD_CALORIES).setFloat((float) trackPoint.caloriesDelta);
                                caloriesDelta.add(dataPoint);
                            } catch (Exception e) {
                                if (!strictMode) {
                                    appendLog("\tadd Failed (c=" + trackPoint.caloriesDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                                    throw e;
                                }

                                appendLog("\tadd invalid ignore (c=" + trackPoint.caloriesDelta + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + "\n");
                            }
                        }
                    }
                    return true;
                }

                @Override
                public final void onStart() {
                }

                @Override
                public final void onFinish() {
                }
            });

            // One session object is reused by all three requests, so they share the name,
            // identifier and times. When there is no description, the last-modified date in
            // brackets is used.
            Session session = new Session.Builder()
                    .setName(activityName)
                    .setDescription(trackActivity.description != null ? trackActivity.description : "[" + trackActivity.lastModified + "]")
                    .setIdentifier(trackActivity.googlefitSyncId)
                    .setActivity(activityType)
                    .setStartTime(trackActivity.dateStart.getTime(), TimeUnit.MILLISECONDS)
                    .setEndTime(trackActivity.dateEnd.getTime(), TimeUnit.MILLISECONDS)
                    .build();
            // Exceptions from here on are handled in the catch below and do not end the run,
            // unlike those raised while building the data sets.
            try {
                SessionInsertRequest.Builder infoRequestBuilder = new SessionInsertRequest.Builder()
                        .setSession(session);

                // Empty data sets are left out. Request one carries segments and locations,
                // request two step delta and cadence, and request three speed, distance, heart
                // rate and calories; a request can carry the session alone.
                if (!dataSetSegments.getDataPoints().isEmpty()) {
                    infoRequestBuilder = infoRequestBuilder.addDataSet(dataSetSegments);
                }
                if (!dataSetLocations.getDataPoints().isEmpty()) {
                    infoRequestBuilder = infoRequestBuilder.addDataSet(dataSetLocations);
                }

                SessionInsertRequest insertRequest = infoRequestBuilder.build();

                // Each insert blocks up to one minute. Its result only adds a progress marker or a
                // BAD line with the status code.
                Status result = Fitness.SessionsApi.insertSession(apiClient, insertRequest).await(1, TimeUnit.MINUTES);

                if (result.isSuccess()) {
                    appendLog("\t\t");
                    appendLog("1..");
                } else {
                    failure = true;
                    appendLog("\n\t\tBAD_1 #" + result.getStatusCode() + ", msg=" + result.getStatusMessage());
                }
                notifyListeners();

                SessionInsertRequest.Builder infoRequestBuilder2 = new SessionInsertRequest.Builder()
                        .setSession(session);

                if (!dataSetStepDelta.getDataPoints().isEmpty()) {
                    infoRequestBuilder2 = infoRequestBuilder2.addDataSet(dataSetStepDelta);
                }

                if (!dataSetStepCadence.getDataPoints().isEmpty()) {
                    infoRequestBuilder2 = infoRequestBuilder2.addDataSet(dataSetStepCadence);
                }

                SessionInsertRequest insertRequest2 = infoRequestBuilder2.build();
                result = Fitness.SessionsApi.insertSession(apiClient, insertRequest2).await(1, TimeUnit.MINUTES);
                if (result.isSuccess()) {
                    appendLog("2..");
                } else {
                    failure = true;
                    appendLog("\n\t\tBAD_2 #" + result.getStatusCode() + ", msg=" + result.getStatusMessage());
                }
                notifyListeners();

                SessionInsertRequest.Builder infoRequestBuilder3 = new SessionInsertRequest.Builder()
                        .setSession(session);

                if (!dataSetSpeed.getDataPoints().isEmpty()) {
                    infoRequestBuilder3 = infoRequestBuilder3.addDataSet(dataSetSpeed);
                }

                if (!dataSetDistanceDelta.getDataPoints().isEmpty()) {
                    infoRequestBuilder3 = infoRequestBuilder3.addDataSet(dataSetDistanceDelta);
                }

                if (!heartRate.getDataPoints().isEmpty()) {
                    infoRequestBuilder3 = infoRequestBuilder3.addDataSet(heartRate);
                }
                if (!caloriesDelta.getDataPoints().isEmpty()) {
                    infoRequestBuilder3 = infoRequestBuilder3.addDataSet(caloriesDelta);
                }

                SessionInsertRequest insertRequest3 = infoRequestBuilder3.build();

                result = Fitness.SessionsApi.insertSession(apiClient, insertRequest3).await(1, TimeUnit.MINUTES);

                if (result.isSuccess()) {
                    appendLog("3 OK");
                } else {
                    failure = true;
                    appendLog("\n\t\tBAD_3 #" + result.getStatusCode() + ", msg=" + result.getStatusMessage());
                }

                appendLog("\n");

                // Failure stores 1 ms after the epoch and success stores now+3000, matching the 15
                // s check at the top on the next run.
                if (failure) {
                    trackActivity.googlefitSyncDate = new Date(1);
                } else {
                    trackActivity.googlefitSyncDate = new Date(System.currentTimeMillis() + 3000);
                }
                DataAccess.getInstance().saveTrackActivity(trackActivity, false);
            } catch (Exception e) {
                // On an exception, asks SessionService to update the activity's session dates,
                // then stores EPOCH_DATE and logs the message, which keeps the run going.
                sessionServiceConnector.service.updateSessionDates(trackActivity);

                trackActivity.googlefitSyncDate = DataAccess.EPOCH_DATE;
                DataAccess.getInstance().saveTrackActivity(trackActivity, false);

                appendLog("sync up activity fail retry to fix " + e.getMessage() + " " + trackActivity.googlefitSyncId + "\n");
            }

            notifyListeners();
            return true;
        } else {
            // Open activities, and those whose end is not after their start, are left unchanged.
            return true;
        }
    }

    /**
     * Resumes from the stored watermark, or from the global activity's first point (or now, if it
     * has none) when the watermark is below 1000. It starts 100 ms after that time, raises the
     * year to at least 2015, and uploads in 100-minute windows up to the end time. Example:
     * watermark 12:00:00.000 and end 15:30 give windows 12:00:00.100–13:40:00.100,
     * 13:40:00.100–15:20:00.100 and 15:20:00.100–15:30.
     */
    public final void uploadGlobalTrack() {
        appendLog("24H upload\n");
        notifyListeners();

        TrackActivity global = DataAccess.getInstance().getOrCreateGlobalActivity();

        if (global == null) {
            appendLog("24H upload OK\n");
            notifyListeners();
        }

        long lastSynchronizedMillis = AppSettings.getLong2("synchronize_googlefit_track_global_upload" + ".track_point.millis", 0);
        // Values below 1000, including the default 0, count as never uploaded.
        if (lastSynchronizedMillis < 1000) {
            TrackPoint lastTrackPoint = DataAccess.getInstance().getFirstTrackPointOfActivity(global, false);

            if (lastTrackPoint != null) {
                lastSynchronizedMillis = lastTrackPoint.date.getTime();
            } else {
                lastSynchronizedMillis = System.currentTimeMillis();
            }
        }

        Calendar startTrackCalendar = Calendar.getInstance();
        startTrackCalendar.setTimeInMillis(lastSynchronizedMillis + 100);

        // Only the year is raised. For example, a time in 2014 becomes the same calendar day and
        // time in 2015, and later years are kept.
        startTrackCalendar.set(Calendar.YEAR, Math.max(2015, startTrackCalendar.get(Calendar.YEAR)));
        Date startTrack = startTrackCalendar.getTime();

        boolean globalEnabled = AppSettings.getBoolean2("track_global_enabled", false);

        Date endTrack;
        if (globalEnabled) {
            endTrack = new Date();
        } else {
            // With global tracking off, uploads stop at the last pedometer point, capped at now.
            // If that setting is absent, the end is the epoch and no window runs.
            long lastPedometerSensorTimeMillis = AppSettings.getLong2("wearable.activity_track_last_point_pedometer.millis", 0);

            endTrack = new Date(Math.min(lastPedometerSensorTimeMillis, System.currentTimeMillis()));
        }

        Calendar interval = Calendar.getInstance();
        interval.setTime(startTrack);

        // Each window's end is capped at endTrack, so the last window can be shorter than 100
        // minutes.
        while (interval.getTime().before(endTrack)) {
            Date start = interval.getTime();
            interval.add(Calendar.MINUTE, 100);
            Date end = new Date(Math.min(endTrack.getTime(), interval.getTime().getTime()));
            uploadGlobalRange(global, start, end);
        }

        appendLog("24H upload OK\n");
        notifyListeners();
    }

    /**
     * Sends one window's heart rate and step data as plain history data, not as a session. Heart
     * rate is sent first, and its failure does not stop the step insert. Only a successful step
     * insert moves the watermark, and it moves to the time of the last step point added.
     */
    private void uploadGlobalRange(TrackActivity global, final Date start, Date end) {
        List<TrackPoint> trackPoints = DataAccess.getInstance().getTrackPoints(global.id, start, end);
        if (trackPoints.isEmpty()) {
            appendLog("Global upload EMPTY " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + "\n");
            notifyListeners();
            return;
        }

        // Holds the last step point added in this window; it starts empty for every window.
        final TrackPoint[] tracePointLastStep = new TrackPoint[1];
        DataSet dataSetStepDelta = DataSet.create(new DataSource.Builder()
                .setAppPackageName(this).setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setName("global - step count delta " + start + " - " + end + " #" + 0)
                .setType(DataSource.TYPE_RAW).build());

        DataSet heartRate = DataSet.create(new DataSource.Builder()
                .setAppPackageName(this).setDataType(DataType.TYPE_HEART_RATE_BPM)
                .setName("global - heartrate " + start + " - " + end + " #" + 0)
                .setType(DataSource.TYPE_RAW).build());

        appendLog("Global upload " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + "\n");
        for (TrackPoint trackPoint : trackPoints) {
            DataPoint dataPoint;
            if (trackPoint.isHeartRateSet()) {
                try {
                    long trackPointDateMillis = trackPoint.getDate().getTime();
                    dataPoint = heartRate.createDataPoint().setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_BPM).setFloat(trackPoint.heartRate);
                    heartRate.add(dataPoint);
                } catch (Exception e) {
                    appendLog("\tadd Failed (hr=" + trackPoint.heartRate + ")" + trackPoint + "\n");
                    throw e;
                }
            }

            int v = (int) trackPoint.pedometerStepDelta;
            // Skips points with negative steps or no positive timeDelta.
            if (v >= 0 && trackPoint.timeDelta > 0) {
                long trackPointDateMillis = -1;
                long lastTick = -1;
                try {
                    trackPointDateMillis = trackPoint.getDate().getTime();

                    // The interval starts 1 ms after the previous step point, or at the point
                    // itself for the first one, and never after the point. If the start is within
                    // 1 s of the point, it is moved back by the larger of 60 s and timeDelta.
                    // Example: the first point at T with timeDelta 30000 gives T−60000 to T.
                    lastTick = tracePointLastStep[0] != null ? tracePointLastStep[0].getDate().getTime() + 1 : trackPointDateMillis;
                    lastTick = lastTick > trackPointDateMillis ? trackPointDateMillis : lastTick;
                    if (Math.abs(lastTick - trackPointDateMillis) < 1000) {
                        lastTick = trackPointDateMillis - Math.max(60000, trackPoint.timeDelta);
                    }

                    dataPoint = dataSetStepDelta.createDataPoint().setTimeInterval(lastTick, trackPointDateMillis, TimeUnit.MILLISECONDS).setTimestamp(trackPointDateMillis, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_STEPS).setInt(v);
                    dataSetStepDelta.add(dataPoint);
                    tracePointLastStep[0] = trackPoint;
                } catch (Exception e) {
                    // Logs both the failing point and the last step point, then rethrows, which
                    // ends the sync run.
                    appendLog("\tadd Failed (stp=" + v + "/" + lastTick + " - " + trackPointDateMillis + ")" + trackPoint + ", ltp:" + tracePointLastStep[0] + "\n");
                    Logs.logFormatted(TAG, "Error step %s %s", trackPoint, tracePointLastStep[0]);
                    throw e;
                }
            }
        }

        // A window whose points yield neither data set is logged and leaves the watermark
        // unchanged.
        if (dataSetStepDelta.getDataPoints().isEmpty() && heartRate.getDataPoints().isEmpty()) {
            appendLog("Global upload Nothing to upload\n");
            notifyListeners();
            return;
        }

        if (!heartRate.getDataPoints().isEmpty()) {
            Status result = Fitness.HistoryApi.insertData(apiClient, heartRate).await(1, TimeUnit.MINUTES);

            if (result.isSuccess()) {
                appendLog("OK\n");
                notifyListeners();
            } else {
                appendLog("\nGlobal upload HR " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + " fail #" + result.getStatusCode() + " " + result.getStatusMessage() + "\n");
                notifyListeners();
            }
        }

        if (!dataSetStepDelta.getDataPoints().isEmpty()) {
            Status result = Fitness.HistoryApi.insertData(apiClient, dataSetStepDelta).await(1, TimeUnit.MINUTES);
            if (result.isSuccess()) {
                appendLog("OK\n");
                notifyListeners();
                // Stores the watermark only after the step data was accepted, so a failed window
                // is retried from the same place on the next run.
                if (tracePointLastStep[0] != null)
                    AppSettings.putLong("synchronize_googlefit_track_global_upload" + ".track_point.millis", tracePointLastStep[0].getDate().getTime());
            } else {
                appendLog("\nGlobal upload STEP " + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(start) + " fail #" + result.getStatusCode() + " " + result.getStatusMessage() + "\n");
                notifyListeners();
            }
        }
    }

    /**
     * Returns the live shared buffer rather than a copy; it is null until anything has been
     * logged.
     */
    public static StringBuilder getLog() {
        return logBuffer;
    }

    /**
     * Builds a local activity from one remote session. It reads the session's segment, location,
     * speed, distance, cadence and step data with server queries, then merges the samples into
     * points. Points close in time are collapsed, and each point is assigned to the segments that
     * contain it. The activity, its segments and its points are then stored, and stats are
     * computed through SessionService. It returns without storing anything if the service is
     * unbound, the read fails, or no segment receives a point.
     */
    private void importSession(Session session, String dataProviderHash) {
        Date sessionStart = new Date(session.getStartTime(TimeUnit.MILLISECONDS));
        Date sessionEnd = new Date(session.getEndTime(TimeUnit.MILLISECONDS));

        String sessionInfo = session.getIdentifier() + " " + TimeFormat.formatDateTime(new Date(session.getStartTime(TimeUnit.MILLISECONDS)));
        appendLog("\tImporting " + sessionInfo + "\n");

        SessionService sessionService = sessionServiceConnector.service;
        if (sessionService == null) return;

        SessionReadRequest readRequest = new SessionReadRequest.Builder()
                .setSessionId(session.getIdentifier())
                .setTimeInterval(session.getStartTime(TimeUnit.MILLISECONDS), session.getEndTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                .read(DataType.TYPE_LOCATION_SAMPLE)
                .read(DataType.TYPE_SPEED)
                .read(DataType.TYPE_DISTANCE_DELTA)
                .read(DataType.TYPE_STEP_COUNT_CADENCE)
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .enableServerQueries()
                .build();

        // Blocks up to one minute; a failed status is logged and nothing is imported.
        SessionReadResult sessionDataSets = Fitness.SessionsApi.readSession(apiClient, readRequest).await(1, TimeUnit.MINUTES);

        if (!sessionDataSets.getStatus().isSuccess()) {
            appendLog("\tread failed cod=" + sessionDataSets.getStatus().getStatusCode() + ", msg=" + sessionDataSets.getStatus().getStatusMessage() + "\n");
            notifyListeners();
            return;
        }

        List<TrackSegment> activitySegments = new ArrayList<>();
        List<TrackSegment> rawSegments = new ArrayList<>();
        List<TrackPoint> trackPoints = new ArrayList<>();
        // Ordered by timestamp, and samples of different types at the same time fill one shared
        // point. For example, a location and a speed both at t end up in a single TrackPoint.
        Map<Date, TrackPoint> trackPointByDate = new TreeMap<>();

        List<DataSet> sessionDataSets2 = sessionDataSets.getDataSet(session);
        for (DataSet sessionDataSet : sessionDataSets2) {
            for (DataPoint dataPoint : sessionDataSet.getDataPoints()) {
                DataType dataType = dataPoint.getDataType();
                // Activity segments become segment candidates; every other type becomes a timed
                // point.
                if (DataType.TYPE_ACTIVITY_SEGMENT.equals(dataType)) {
                    TrackSegment trackSegment = new TrackSegment();
                    trackSegment.dateStart = new Date(dataPoint.getStartTime(TimeUnit.MILLISECONDS));
                    trackSegment.dateEnd = new Date(dataPoint.getEndTime(TimeUnit.MILLISECONDS));
                    activitySegments.add(trackSegment);
                } else {
                    Date trackPointDate = new Date(dataPoint.getTimestamp(TimeUnit.MILLISECONDS));
                    TrackPoint trackPoint = trackPointByDate.get(trackPointDate);
                    if (trackPoint == null) {
                        trackPoint = new TrackPoint();
                        trackPoint.date = trackPointDate;
                    }
                    if (DataType.TYPE_LOCATION_SAMPLE.equals(dataType)) {
                        trackPoint.locationTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS);
                        if (dataPoint.getValue(Field.FIELD_LATITUDE).isSet())
                            trackPoint.latitude = dataPoint.getValue(Field.FIELD_LATITUDE).asFloat();
                        if (dataPoint.getValue(Field.FIELD_LONGITUDE).isSet())
                            trackPoint.longitude = dataPoint.getValue(Field.FIELD_LONGITUDE).asFloat();
                        if (dataPoint.getValue(Field.FIELD_ALTITUDE).isSet())
                            trackPoint.altitude = dataPoint.getValue(Field.FIELD_ALTITUDE).asFloat();
                        if (dataPoint.getValue(Field.FIELD_ACCURACY).isSet())
                            trackPoint.locationAccuracy = dataPoint.getValue(Field.FIELD_ACCURACY).asFloat();
                    } else {
                        if (DataType.TYPE_STEP_COUNT_DELTA.equals(dataType)) {
                            trackPoint.pedometerStepDelta = dataPoint.getValue(Field.FIELD_STEPS).asInt();
                        } else if (DataType.TYPE_DISTANCE_DELTA.equals(dataType)) {
                            trackPoint.locationDistanceDelta = dataPoint.getValue(Field.FIELD_DISTANCE).asFloat();
                        } else if (DataType.TYPE_STEP_COUNT_CADENCE.equals(dataType)) {
                            trackPoint.pedometerCadence = dataPoint.getValue(Field.FIELD_RPM).asFloat();
                        } else if (DataType.TYPE_SPEED.equals(dataType)) {
                            trackPoint.locationSpeed = dataPoint.getValue(Field.FIELD_SPEED).asFloat();
                        }
                    }
                    trackPointByDate.put(trackPointDate, trackPoint);
                }
            }
        }
        // trackPoints is still the empty list created above, so mergePoints is false and the
        // collapsing pass below runs.
        boolean mergePoints = !trackPoints.isEmpty();
        if (!mergePoints) {
            trackPoints = new ArrayList<>();
            TrackPoint last = null;
            for (TrackPoint trackPoint : trackPointByDate.values()) {
                // A point less than 1800 ms after the current reference is merged into it. It is
                // kept as a new point only if both have a location, or both have a cadence that
                // differs, or both have a speed that differs.
                if (last != null && (trackPoint.getDate().getTime() - last.getDate().getTime()) < 1800) {
                    boolean add;
                    if (last.isLocationSet() && trackPoint.isLocationSet()) add = true;
                    else if (last.isPedometerCadenceSet() && trackPoint.isPedometerCadenceSet() && last.pedometerCadence != trackPoint.pedometerCadence)
                        add = true;
                    else if (last.isLocationSpeedSet() && trackPoint.isLocationSpeedSet() && last.locationSpeed != trackPoint.locationSpeed)
                        add = true;
                    else add = false;

                    if (add) {

                        trackPoints.add(trackPoint);
                    } else {
                        // The reference takes the merged point's time, so the next gap is measured
                        // from there and a chain of close points can fold into one.
                        last.date = trackPoint.getDate();

                        // A negative step delta means unset. For example, a reference at −1 merged
                        // with 5 becomes 0+5=5, and merging a −1 keeps the reference's value.
                        last.pedometerStepDelta = trackPoint.pedometerStepDelta >= 0 ? last.pedometerStepDelta = (last.pedometerStepDelta >= 0 ? last.pedometerStepDelta : 0) + trackPoint.pedometerStepDelta : last.pedometerStepDelta;
                        // Distance deltas are always summed. Cadence, speed and location take the
                        // newer point's values only when that point has them.
                        last.locationDistanceDelta += trackPoint.locationDistanceDelta;

                        if (trackPoint.isPedometerCadenceSet()) {
                            last.pedometerCadence = trackPoint.pedometerCadence;
                        }

                        if (trackPoint.isLocationSpeedSet()) {
                            last.locationSpeed = trackPoint.locationSpeed;
                        }

                        if (trackPoint.isLocationSet()) {
                            last.latitude = trackPoint.getLatitude();
                            last.longitude = trackPoint.getLongitude();
                            last.locationAccuracy = trackPoint.locationAccuracy;
                            last.locationTime = trackPoint.locationTime;
                            last.altitude = trackPoint.getAltitude();
                        }
                        // merged into the previous point, which stays the reference
                        continue;
                    }
                } else trackPoints.add(trackPoint);

                last = trackPoint;
            }
        }
        Map<TrackSegment, List<TrackPoint>> trackPointsBySegments = new HashMap<>();
        // rawSegments is never filled in the shown code, so the session's activity segments are
        // used, or one segment spanning the whole session when it has none.
        if (!rawSegments.isEmpty()) {
            for (TrackSegment trackSegment : rawSegments) trackPointsBySegments.put(trackSegment, new ArrayList<>());
        } else if (!activitySegments.isEmpty()) {
            for (TrackSegment trackSegment : activitySegments) trackPointsBySegments.put(trackSegment, new ArrayList<>());
        }

        if (trackPointsBySegments.isEmpty()) {
            TrackSegment trackSegment = new TrackSegment();
            trackSegment.dateStart = sessionStart;
            trackSegment.dateEnd = sessionEnd;
            trackPointsBySegments.put(trackSegment, new ArrayList<>());
        }

        for (Map.Entry<TrackSegment, List<TrackPoint>> e : trackPointsBySegments.entrySet()) {
            TrackSegment trackSegment = e.getKey();
            for (TrackPoint trackPoint : trackPoints) {
                // A point belongs to a segment when start < time ≤ end; a point exactly at a
                // segment start is left out, and a point in overlapping segments goes into each of
                // them.
                if (trackPoint.getDate().getTime() > trackSegment.dateStart.getTime() && trackPoint.getDate().getTime() <= trackSegment.dateEnd.getTime()) {
                    e.getValue().add(trackPoint);
                }
            }
        }
        List<TrackSegment> trackSegmentRaw;
        if (mergePoints) {
            trackSegmentRaw = new ArrayList<>(trackPointsBySegments.keySet());
        } else {
            // Segments that received no point are dropped. The first point's timeDelta is measured
            // from its segment start and each later one from the previous point. A point is marked
            // moving when it has a positive speed, pedometer cadence or crank cadence.
            trackSegmentRaw = new ArrayList<>();
            for (Map.Entry<TrackSegment, List<TrackPoint>> e : trackPointsBySegments.entrySet()) {
                TrackSegment trackSegment = e.getKey();
                if (!e.getValue().isEmpty()) trackSegmentRaw.add(trackSegment);

                TrackPoint last = null;
                for (TrackPoint trackPoint : e.getValue()) {
                    if (last == null) {
                        trackPoint.timeDelta = trackPoint.getDate().getTime() - trackSegment.dateStart.getTime();
                    } else {
                        trackPoint.timeDelta = trackPoint.getDate().getTime() - last.getDate().getTime();
                    }

                    if (trackPoint.isLocationSpeedSet() && trackPoint.locationSpeed > 0) {
                        trackPoint.moving = true;
                    } else if (trackPoint.isPedometerCadenceSet() && trackPoint.pedometerCadence > 0) {
                        trackPoint.moving = true;
                    } else if (trackPoint.isCrankCadenceSet() && trackPoint.crankCadence > 0) {
                        trackPoint.moving = true;
                    }
                    last = trackPoint;
                }
            }
        }

        // Segments are stored in start order; the map they came from has no defined order.
        Collections.sort(trackSegmentRaw, new Comparator<TrackSegment>() {
            @Override
            public final int compare(TrackSegment o1, TrackSegment o2) {
                return o1.dateStart.compareTo(o2.dateStart);
            }
        });

        // Returning here means no activity is created for a session whose samples all fell outside
        // its segments.
        if (trackSegmentRaw.isEmpty()) {
            return;
        }

        TrackActivity trackActivity = new TrackActivity();
        // The new activity belongs to the personal profile, which is created if it does not exist.
        trackActivity.userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
        trackActivity.name = session.getName();
        trackActivity.description = session.getDescription();

        SessionType sessionType;
        // Reverses uploadSession's mapping, except that "biking.spinning" also maps to
        // cycling_indoor; null or unknown names become other.
        String activity = session.getActivity();
        if (activity != null) {
            if ("biking".equals(activity)) {
                sessionType = SessionType.cycling;
            } else if ("biking.stationary".equals(activity) || "biking.spinning".equals(activity)) {
                sessionType = SessionType.cycling_indoor;
            } else if ("running".equals(activity)) {
                sessionType = SessionType.running;
            } else if ("running.treadmill".equals(activity)) {
                sessionType = SessionType.running_indoor;
            } else if ("walking".equals(activity)) {
                sessionType = SessionType.walking;
            } else if ("walking.treadmill".equals(activity)) {
                sessionType = SessionType.walking_indoor;
            } else sessionType = SessionType.other;
        } else sessionType = SessionType.other;

        trackActivity.sessionType = sessionType;

        trackActivity.dateStart = sessionStart;
        trackActivity.dateEnd = sessionEnd;
        // Marks the activity as imported. The provider hash and sync identifier are what
        // downloadSessions looks up to avoid importing it again.
        trackActivity.dataCreator = "user";
        trackActivity.dataProvider = TrackDataProvider.external_gfit;
        trackActivity.dataProviderHash = dataProviderHash;
        trackActivity.googlefitSyncId = session.getIdentifier();
        // The activity is created before its segments, and each segment before its points, because
        // each child stores a reference to its parent.
        DataAccess.getInstance().createTrackActivity(trackActivity);

        for (TrackSegment trackSegment : trackSegmentRaw) {
            List<TrackPoint> trackPoints1 = trackPointsBySegments.get(trackSegment);
            trackSegment.session = trackActivity;

            DataAccess.getInstance().createTrackSegment(trackSegment, false);

            for (TrackPoint trackPoint : trackPoints1) {
                trackPoint.trackPeriod = trackSegment;
                DataAccess.getInstance().createTrackPoint(trackPoint);
            }
        }

        // Stats are computed only after every point has been stored, then the session is updated
        // through SessionService.
        trackActivity.setSessionStats(sessionService.createTrackProcessor(trackActivity, true, false));

        sessionService.updateSession(trackActivity, false, false, true);
    }

    // Walks the data set values; nothing is kept from them
    private static void logDataSet(DataSet dataSet) {
        for (DataPoint dataPoint : dataSet.getDataPoints()) {
            for (Field field : dataPoint.getDataType().getFields()) {
                Value value = dataPoint.getValue(field);
            }
        }
    }

    /**
     * Applies logDataSet to each data set that the read result holds for the given session.
     */
    private static void logSessionDataSets(SessionReadResult sessionDataSets, Session session) {
        List<DataSet> dataSets = sessionDataSets.getDataSet(session);
        for (DataSet dataSet : dataSets) {
            GoogleFitManagerService.logDataSet(dataSet);
        }
    }

    /**
     * Calls start on each listener as a progress ping. Worker threads call it often during a run.
     */
    public final synchronized void notifyListeners() {
        for (ServiceControl listener : listeners) {
            listener.start();
        }
    }

    /**
     * Calls stop on each listener; startSync's finally block calls it once a run ends.
     */
    public final synchronized void notifyFinished() {
        for (ServiceControl listener : listeners) {
            listener.stop();
        }
    }

    /**
     * Runs on the client's callback thread. It moves the replay onto the executor the runs use,
     * and then the entry points schedule their own tasks.
     */
    @Override
    public void onConnected(Bundle bundle) {
        appendLog("Connected\n");
        notifyListeners();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                // Must be set before replaying. With a null activity, an entry point that still
                // saw connected as false would return without doing anything.
                connected = true;
                if (100 == syncAction) {
                    deleteAllFitData(null);
                } else if (200 == syncAction) {
                    startSync(null);
                }
                notifyListeners();
                return null;
            }
        }.executeOnExecutor(AppUtils.orderedExecutorH, new Void[0]);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspension only notifies listeners; connected and the parked action are left as they
        // are.
        notifyListeners();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        listeners = new ArrayList<>();
        // Binds SessionService at creation so sync steps can use it later. Until onServiceBound, its
        // service stays null.
        sessionServiceConnector = new ServiceBinder<SessionService>(SessionService.class, this) {
            // Nothing runs on binding; callers read the binder's service field when they need it.
            @Override
            public void onServiceBound(SessionService sessionService) {
            }
        };
    }

    /**
     * Looks up every field value of step delta, step cadence and cumulative step points, and
     * stores or forwards nothing.
     */
    @Override
    public void onDataPoint(DataPoint dataPoint) {
        if (DataType.TYPE_STEP_COUNT_DELTA.equals(dataPoint.getDataType())) {
            for (Field field : dataPoint.getDataType().getFields()) {
                Value val = dataPoint.getValue(field);
            }
        } else if (DataType.TYPE_STEP_COUNT_CADENCE.equals(dataPoint.getDataType())) {
            for (Field field : dataPoint.getDataType().getFields()) {
                Value val = dataPoint.getValue(field);
            }
        } else if (DataType.TYPE_STEP_COUNT_CUMULATIVE.equals(dataPoint.getDataType())) {
            for (Field field : dataPoint.getDataType().getFields()) {
                Value val = dataPoint.getValue(field);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SessionService binding made in onCreate.
        sessionServiceConnector.unbind(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Disconnects and drops the shared client when this instance is finalized.
        disconnect();
    }

    public final synchronized void removeListener(ServiceControl serviceControl) {
        listeners.remove(serviceControl);
        int size = listeners.size();
    }

    /**
     * Lets ServiceBinder obtain this service instance from the binder returned by onBind.
     */
    public final class LocalBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return GoogleFitManagerService.this;
        }
    }

    /**
     * Reads the past year's sessions and imports those not yet present locally. Its own app's
     * sessions are matched by sync identifier and others by a provider reference. Exceptions are
     * logged and rethrown wrapped, which ends the sync run in startSync's catch.
     */
    static void downloadSessions(GoogleFitManagerService instance) {
        try {

            SessionService service = instance.sessionServiceConnector.service;
            if (service == null) return;
            appendLog("Downloading sessions\n");
            appendLog("\tgetting list\n");
            instance.notifyListeners();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            long dateEnd = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, -1);
            long dateStart = calendar.getTimeInMillis();
            instance.notifyListeners();

            SessionReadRequest readRequest = new SessionReadRequest.Builder()
                    .setTimeInterval(dateStart, dateEnd, TimeUnit.MILLISECONDS)
                    .build();

            SessionReadResult result = Fitness.SessionsApi.readSession(apiClient, readRequest).await(1, TimeUnit.MINUTES);

            if (result.getStatus().isSuccess()) {
                // Deduplicates by identifier, keeping the last session seen for each one.
                Map<String, Session> sessionsMap = new HashMap<>();
                for (Session session : result.getSessions()) {
                    sessionsMap.put(session.getIdentifier(), session);
                }
                appendLog("\t\tsuccess unique=" + sessionsMap.size() + " total=" + result.getSessions().size() + "\n");
                instance.notifyListeners();
                // The set's comparator looks only at start time, so sessions with different
                // identifiers but the same start keep only the first one added in this run.
                SortedSet<Session> sortedSessionsSet = new TreeSet<>(new Comparator<Session>() {
                    @Override
                    public int compare(Session o1, Session o2) {
                        long start1 = o1.getStartTime(TimeUnit.MILLISECONDS);
                        long start2 = o2.getStartTime(TimeUnit.MILLISECONDS);
                        return start1 == start2 ? 0 : start1 > start2 ? 1 : -1;
                    }
                });
                sortedSessionsSet.addAll(sessionsMap.values());

                for (Session session : sortedSessionsSet) {
                    String sessionId = session.getIdentifier();
                    // Sessions whose identifier starts with the name prefix plus "_Gl" are never
                    // imported.
                    if (sessionId.startsWith(USER_ACTIVITY_TYPE_GLIDERUN_NAME + "_Gl")) {
                        continue;
                    }

                    logSessionDataSets(result, session);

                    // The reference is the identifier followed by the package name. For example,
                    // "id42" from "pkg.x" gives "id42pkg.x", and it is stored as the imported
                    // activity's provider hash.
                    String dataProviderRef = session.getIdentifier() + session.getAppPackageName();
                    TrackActivity trackActivity;
                    if (instance.getPackageName().equals(session.getAppPackageName())) {
                        trackActivity = DataAccess.getInstance().getActivityByGoogleFitSyncId(sessionId);
                    } else {
                        trackActivity = DataAccess.getInstance().getActivityByDataProviderHash(dataProviderRef, true);
                    }
                    if (trackActivity == null) {
                        instance.importSession(session, dataProviderRef);
                    } else {
                        // In debuggable builds, an existing activity whose name contains the
                        // marker text is imported again as a new activity.
                        if (AppUtils.isDebuggable() && trackActivity.name != null && trackActivity.name.contains("banana123")) {
                            instance.importSession(session, dataProviderRef);
                        } else
                            appendLog("\tPresent " + sessionId + " " + TimeFormat.formatDateTime(new Date(session.getStartTime(TimeUnit.MILLISECONDS))) + "\n");
                    }
                    instance.notifyListeners();
                    session.getAppPackageName().equals(instance.getPackageName());

                }
                appendLog("Downloading sessions finished\n");
                instance.notifyListeners();
            } else {
                appendLog("\t\tfailed " + result.getStatus().getStatusMessage() + "\n");
                instance.notifyListeners();
            }
        } catch (Exception e) {
            appendLog("Downloading sessions failed\n");
            appendLog(e.getMessage());
            appendLog("\n");
            instance.notifyListeners();
            // Wraps the exception so startSync's catch logs the stack trace and stops the run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Does not wait for the result: the callback later passes every bucketed and plain step data
     * set to logDataSet.
     */
    static void readStepHistory(GoogleFitManagerService instance, long dateStart, long dateEnd) {
        DataReadRequest readRequest = new DataReadRequest.Builder()
                .setTimeRange(dateStart, dateEnd, TimeUnit.MILLISECONDS)
                .read(DataType.TYPE_STEP_COUNT_DELTA)
                .build();


        Fitness.HistoryApi.readData(apiClient, readRequest).setResultCallback(new ResultCallback<DataReadResult>() {
            @Override
            public void onResult(DataReadResult result1) {
                for (Bucket bucket : result1.getBuckets()) {
                    for (DataSet dataSet : bucket.getDataSets()) {
                        GoogleFitManagerService.logDataSet(dataSet);
                    }
                }
                for (DataSet dataSet : result1.getDataSets()) {
                    GoogleFitManagerService.logDataSet(dataSet);
                }
            }
        });
    }
}
