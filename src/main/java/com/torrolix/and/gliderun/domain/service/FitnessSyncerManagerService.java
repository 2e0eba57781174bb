/*
 * Runs as an Android bound service that authorizes against a remote fitness API with OAuth and
 * exchanges data with it on background tasks. It uploads local sessions, per-day sleep summaries,
 * day-long global track blocks, nutrition entries and body measurements, and it can download
 * remote activities into the local database. synchronize is the entry point. When the service is
 * not connected, synchronize stores the requested flags and calls connect, whose task builds the
 * API client and then calls synchronize again. Each upload phase finds or creates a remote source,
 * deletes any earlier remote copy of a record, inserts it again, and stamps the record with the
 * remote id and a sync date. Progress goes to a shared, bounded text log, and each step pokes the
 * registered listeners.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.SessionOriginType;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.SleepStateLog;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerClient;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerRequest;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerRequestInitializer;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityGetRequest;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityMetricData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityMetricSegmentData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityMetricSegmentPointData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.ActivityResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.InsertResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.NutritionData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.PersonalMeasurementData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SleepEventInsertData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SleepInsertData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceInsertData;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceListResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.SourceResponse;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model.TrackPointLatLongInsertData;
import com.torrolix.and.gliderun.domain.service.net.oauth.OAuthClient;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StorageUtils;
import com.wuman.android.auth.OAuthManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Other components reach this service through LocalBinder. onCreate must run before any listener
 * call or sync, because it creates the listener list and the session service binder that those
 * paths use.
 */
public class FitnessSyncerManagerService extends Service {

    static final String TAG = FitnessSyncerManagerService.class.getSimpleName();
    /**
     * Shared by every instance and created lazily in log, so it stays null until the first message
     * is logged; getLog returns it as is.
     */
    private static StringBuilder logBuilder;
    /**
     * Set by handleError when a request answers 401. The next connect reads it, clears it and
     * deletes the stored credential, which forces a fresh authorization instead of reusing the
     * rejected token.
     */
    private static boolean unauthorized;
    /**
     * Guards connect so only one authorization task runs at a time. It is cleared in the connect
     * task's finally block and by ResetAuthorizationTask.
     */
    public static AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Becomes true once connect has built the client. markDisconnected clears it at the end of
     * every sync run, so the next synchronize call goes through connect again.
     */
    static boolean connected;
    /**
     * Guards synchronize so only one sync task runs at a time; a call made while it is set returns
     * without starting anything.
     */
    private static AtomicBoolean synchronizing = new AtomicBoolean();
    private final IBinder binder = new LocalBinder();
    private int statusCode;
    /**
     * Replaced on each connect and by ResetAuthorizationTask. It holds the OAuth flow used to
     * authorize and to delete the stored credential.
     */
    OAuthClient oauthManager;
    private Credential credential;
    /**
     * Built by connect from the authorized credential. Every sync phase calls it without a null
     * check, and synchronize only gets past its connected check after connect has assigned it.
     */
    FitnessSyncerClient client;
    /**
     * Created in onCreate. Its service field is read during sync, and the download and sleep
     * phases check it for null before use.
     */
    ServiceBinder<SessionService> sessionServiceBinder;
    /**
     * The four flags from here down to syncSessions hold the arguments of a synchronize call made
     * while disconnected, so that connect can replay that call once authorization succeeds.
     */
    private boolean uploadSessions;
    private boolean downloadSessions;
    private boolean syncSessions;
    /**
     * 200 marks a synchronize call that is waiting for the connection. connect resets it to 0
     * before replaying the call, so each request is replayed only once.
     */
    private int pendingRetryCode;
    /**
     * When false, each upload loop stops after its first counted failure. The activity upload
     * callback returns this value to end the iteration.
     */
    boolean continueOnFailure = false;
    private boolean enabled = true;
    private boolean uploadOthers;
    /**
     * Listeners that receive start on every progress update and stop when a sync run ends. Access
     * goes through synchronized methods.
     */
    private List<ServiceControl> listeners;

    /**
     * Synchronized with notifyUpdate, notifyFinished and removeListener, so the list is not
     * changed while it is being iterated. A listener already present is not added twice.
     */
    public final synchronized void addListener(ServiceControl l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Authorizes on a background task and builds the API client. The compareAndSet means a second
     * call while one task is pending only sends a notification. On success the task sets connected
     * and, if a sync was queued, calls synchronize again from the background thread.
     */
    private void connect(final FragmentManager manager) throws CancellationException {
        if (!connecting.compareAndSet(false, true)) {
            //Already connecting
        } else {
            log("Connecting\n");
            // Tells listeners about the state before the task starts, so the UI can show that a
            // connection is in progress.
            notifyUpdate();
            AsyncTask<Void, Void, Void> result = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The OAuth flow asks for a single "sources" scope.
                        List<String> scopes = new ArrayList<>();
                        scopes.add("sources");

                        // The FragmentManager lets the OAuth flow show its authorization UI. The
                        // authorize and token URLs both start from the configurable base URL
                        // setting.
                        oauthManager = OAuthClient.create(manager,
                                new ClientParametersAuthentication("YOUR_FITNESSSYNCER_CLIENT_ID", "YOUR_FITNESSSYNCER_CLIENT_SECRET"),
                                AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/") + "oauth/authorize?state=blabla",
                                AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/") + "oauth/access_token",
                                "http://redirect.example/fs",
                                scopes, "");

                        // The stored credential is keyed by this preference value, and "NOT_SET"
                        // is used when the preference is missing.
                        String id = AppSettings.getPreferences().getString("fitnesssyncer.user.id", "NOT_SET");
                        // After a 401 the old credential is deleted here, so that
                        // authorizeExplicitly asks the user to authorize again.
                        if (unauthorized) {
                            unauthorized = false;
                            oauthManager.deleteCredential(id);
                        }

                        // getResult blocks this background thread until the authorization flow
                        // finishes. A failure or cancellation throws into the catch below, and
                        // connected then stays false.
                        OAuthManager.OAuthFuture<Credential> future = oauthManager.authorizeExplicitly(id);
                        credential = future.getResult();
                        // The client signs its requests with the credential and uses the shared
                        // transport and JSON factory from OAuthClient. The request initializer is
                        // applied to each request it creates.
                        client = new FitnessSyncerClient(new FitnessSyncerClient.Builder(OAuthClient.httpTransport,
                                OAuthClient.jsonFactory, credential).setApplicationName(getString(R.string.app_name)).setHttpInitializer(new FitnessSyncerRequestInitializer()));
                        log("Connection established\n");
                        connected = true;
                        // A synchronization was requested before connecting
                        if (200 == pendingRetryCode) {
                            pendingRetryCode = 0;
                            synchronize(uploadSessions, downloadSessions, uploadOthers, syncSessions, null, null);
                        }

                    } catch (Exception e) {
                        // Any failure is only logged, so the queued sync is neither run nor
                        // cleared, and listeners see connected still false.
                        Logs.logException(TAG, e);
                    } finally {
                        // connecting is cleared before the final notification, so listeners read
                        // the finished state.
                        connecting.set(false);
                        notifyUpdate();
                    }
                    return null;
                }
            };
            result.executeOnExecutor(AppUtils.orderedExecutorH);
        }
        // Also sends a notification when a connect was already in progress.
        notifyUpdate();
    }

    /**
     * Starts a background sync run. upS gates every upload. syncSessions gates session upload and
     * download. upOthers together with upS gates the sleep, global, nutrition and measurement
     * phases. Each phase also checks its own setting. If not connected, the request is queued and
     * a connect is started only when activity is non-null; otherwise the call does nothing.
     */
    public final void synchronize(final boolean upS, final boolean downS, final boolean upOthers, final boolean syncSessions, Activity activity, FragmentManager manager) throws CancellationException {
        if (!connected) {
            if (activity != null) {
                uploadSessions = upS;
                downloadSessions = downS;
                this.syncSessions = syncSessions;
                this.uploadOthers = upOthers;
                // connect replays the saved flags when it sees this code.
                pendingRetryCode = 200;
                connect(manager);
            }
            return;
        }
        // Only the caller that flips the flag from false to true starts a task, so two sync runs
        // never overlap.
        if (!synchronizing.compareAndSet(false, true)) {
            //Already synchronizing
        } else {
            log("Synchronizing started...\n");
            notifyUpdate();
            AsyncTask<Void, Void, Void> result = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {

                        if (syncSessions) {
                            // The session upload setting is on by default; the download settings
                            // below are off by default.
                            if (upS && AppSettings.getBoolean2("synchronize_fitnesssyncer_session_upload", true)) {
                                log("Synchronizing activity upload\nFinding sources\n");
                                notifyUpdate();
                                // Session uploads go to a dedicated Activity source with this
                                // name, which is kept apart from the global blocks uploaded later.
                                final String sourceId = findOrCreateSource("Gliderun Activity");
                                if (sourceId == null) {
                                    log("\tMissing sources or could not be created. Maybe too many sources?. Abort.\n");
                                    notifyUpdate();
                                } else {
                                    // Each local activity selected on the sync date column is
                                    // passed to accept. Returning true moves on to the next one.
                                    // After a counted failure the callback returns
                                    // continueOnFailure, so with the default false the first
                                    // failure stops the walk.
                                    DataAccess.getInstance().iterateUnsyncedActivities(new Callback<TrackActivity>() {

                                        // These counters live in the callback instance, so they
                                        // cover one upload pass and onFinish can report them.
                                        private int failureCount;
                                        private int uploadedCount;

                                        @Override
                                        public boolean accept(TrackActivity activity) {

                                            log("Upload " + activity.name + " " + activity.dateStart + "\n");
                                            //Delete previously sync for this activity if any
                                            if (activity.isFitnessSyncerSync()) {
                                                log("\tAlready in FitnessSyncer as " + activity.fitnesssyncerSyncId + "\n");
                                                try {
                                                    client.deleteItem(sourceId, activity.fitnesssyncerSyncId).execute();
                                                    log("\tPre delete success\n");
                                                } catch (GoogleJsonResponseException e) {
                                                    // A 500 on delete is taken to mean the remote item
                                                    // is already gone. The stored id and date are
                                                    // cleared and the upload goes ahead. Any other HTTP
                                                    // status counts as a failure and is reported through
                                                    // handleError.
                                                    if (e.getStatusCode() == 500) {
                                                        log("\tPre delete failed (already deleted) continue\n");
                                                        //Item already deleted upload again
                                                        activity.fitnesssyncerSyncId = null;
                                                        activity.fitnesssyncerSyncDate = null;
                                                        sessionServiceBinder.service.updateSession(activity, false, false, false);
                                                    } else {
                                                        failureCount++;
                                                        handleError(e);
                                                        return continueOnFailure;
                                                    }
                                                } catch (IOException e) {
                                                    // A non-HTTP error on delete marks the activity with
                                                    // the epoch date and skips it without counting a
                                                    // failure, so the walk continues.
                                                    log("\tPre delete failed. Omit this activity\n");
                                                    activity.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                    sessionServiceBinder.service.updateSession(activity, false, false, false);

                                                    //Continue iterating other entities
                                                    return true;
                                                } finally {
                                                    notifyUpdate();
                                                }
                                            }

                                            ActivityData ad = new ActivityData();
                                            ad.sourceId = sourceId;
                                            ad.taskId = sourceId;
                                            // Both the item date and the metric start use the
                                            // session start in epoch milliseconds.
                                            ad.date = activity.dateStart.getTime();
                                            ad.providerType = "Gliderun";
                                            ad.type = "Activity";
                                            // A session without a type is sent as other.
                                            ad.activity = activity.sessionType != null ? activity.sessionType.toString() : SessionType.other.toString();
                                            ad.title = activity.name;
                                            // Distance is converted to miles, and the total time
                                            // goes from milliseconds to seconds; for example,
                                            // 5,400,000 ms becomes 5400 s.
                                            ad.distanceInMiles = DistanceUnit.toUnit(activity.statDistance, DistanceUnit.mile);
                                            ad.durationInSeconds = activity.statTimeTotal / 1000;
                                            ad.steps = activity.statPedometerTotal;
                                            ad.avgHeartrate = activity.statHeartRateAverage;
                                            // Real sessions are sent with summary false.
                                            // downloadSessions skips summary items, so these stay
                                            // importable, while the global day blocks below are
                                            // sent with true.
                                            ad.summary = false;


                                            ActivityMetricData activityMetric = new ActivityMetricData();
                                            ad.activityMetric = activityMetric;
                                            activityMetric.dateStartMillis = activity.dateStart.getTime();
                                            activityMetric.title = ad.title;
                                            activityMetric.sport = ad.activity;
                                            // Each local segment becomes one metric segment. A
                                            // segment with no points is left out, so an activity
                                            // can be uploaded with no segments at all.
                                            for (TrackSegment s : activity.trackPeriods) {
                                                ActivityMetricSegmentData segmentData = toSegmentData(activity, s);
                                                if (!segmentData.points.isEmpty()) {
                                                    activityMetric.segments.add(segmentData);
                                                }
                                            }

                                            log("\tUploading\n");

                                            // The request is held outside the try so the failure
                                            // handler can rebuild its JSON body for the debug
                                            // dump.
                                            FitnessSyncerRequest<InsertResponse> is = null;
                                            try {
                                                is = client.insertItem(sourceId, ad);

                                                InsertResponse ir = is.execute();

                                                activity.fitnesssyncerSyncId = ir.id;
                                                // The sync date is stamped 3000 ms past now, so a
                                                // lastModified time written within the next three
                                                // seconds is not later than it.
                                                activity.fitnesssyncerSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().updateTrackActivity(activity, false);
                                                log("\tSuccess as " + activity.fitnesssyncerSyncId + "\n\n");
                                                uploadedCount++;
                                            } catch (GoogleJsonResponseException e) {

                                                // Debug builds write the failed request body to a
                                                // file through logUploadFailure; release builds only
                                                // log the message.
                                                if (AppUtils.isDebuggable()) {
                                                    logUploadFailure("Session", String.valueOf(activity.id), is, e);
                                                } else {
                                                    log("\tSession Upload failed \n" + e.getMessage() + "\n");
                                                }
                                                // The epoch date marks a failed upload. The
                                                // nutrition query below selects that value for
                                                // retry, and the same marker is used here.
                                                activity.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                DataAccess.getInstance().updateTrackActivity(activity, false);
                                                failureCount++;
                                                handleError(e);
                                                return continueOnFailure;
                                            } catch (IOException e) {
                                                log("\tSession Upload failed :\n" + e.getMessage() + "\n");
                                                activity.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                DataAccess.getInstance().updateTrackActivity(activity, false);
                                                failureCount++;
                                                return continueOnFailure;
                                            } finally {
                                                notifyUpdate();
                                            }

                                            return true;
                                        }

                                        @Override
                                        public void onFinish() {
                                            // Reports the counts for this pass once the activity
                                            // walk ends.
                                            log("Synchronizing activity upload finished.\n" + "Activities uploaded = " + uploadedCount + ", failure count =" + failureCount + "\n");
                                            notifyUpdate();

                                        }

                                        @Override
                                        public void onStart() {
                                            log("Synchronizing activity upload starting\n");
                                            notifyUpdate();

                                        }
                                    }, "fitnesssyncerSyncDate");
                                }
                            }
                            if (downS) {
                                // Remote sources from this app and from other providers are
                                // controlled by two separate settings; when both are off, the
                                // download step is skipped.
                                boolean downloadGliderun = AppSettings.getBoolean2("synchronize_fitnesssyncer_session_download", false);
                                boolean downloadOther = AppSettings.getBoolean2("synchronize_fitnesssyncer_session_download_other", false);
                                if (downloadGliderun || downloadOther) {


                                    SessionService sessionService = sessionServiceBinder.service;
                                    // If the session service is not bound yet, the download is
                                    // skipped without logging anything.
                                    if (sessionService != null) {


                                        log("Synchronizing activity download\nFinding sources\n");
                                        notifyUpdate();
                                        // Only sources of type Activity are considered, matched
                                        // case-insensitively, and a source without a type is
                                        // ignored.
                                        SourceListResponse slr = client.listSources().execute();
                                        for (SourceResponse s : slr.items) {
                                            if (s.type != null && s.type.toLowerCase().equals("Activity".toLowerCase())) {
                                                String sId = s.id;
                                                log("\tSource [Activity] found " + sId + "\n");
                                                notifyUpdate();
                                                if (s.providerType != null) {
                                                    // The provider decides which setting applies. For
                                                    // example, this app's provider with its own setting
                                                    // off and the other-provider setting on is skipped,
                                                    // while a source from any other provider is
                                                    // downloaded.
                                                    boolean isGliderun = s.providerType.toLowerCase().equals("Gliderun".toLowerCase());
                                                    boolean download = (isGliderun && downloadGliderun) || (!isGliderun && downloadOther);
                                                    if (download) {
                                                        // Items in the global source are downloaded with
                                                        // sessionsAsSegments true, which makes
                                                        // downloadSessions process them even when a local
                                                        // activity with that id already exists.
                                                        boolean sessionsAsSegments = "Gliderun Global".equals(s.name);
                                                        downloadSessions(sessionService, sId, sessionsAsSegments);
                                                    }
                                                }

                                            }

                                        }
                                    }
                                }
                            }
                        }

                        // The sleep upload needs both upload flags, and its setting is on by
                        // default.
                        if (upOthers && upS && AppSettings.getBoolean2("synchronize_fitnesssyncer_sleep_upload", true)) {

                            log("Synchronizing sleep upload\nFinding sources\n");
                            notifyUpdate();
                            SourceListResponse slr = client.listSources().execute();
                            String sleepSourceId = null;
                            SourceResponse sleepSourceResponse = null;
                            for (SourceResponse s : slr.items) {
                                // Uses the first source of type Sleep from this app, matched
                                // case-insensitively; if there is none, one is created below.
                                if (s.type != null && s.type.toLowerCase().equals("Sleep".toLowerCase()) && s.providerType != null && s.providerType.toLowerCase().equals("Gliderun".toLowerCase())) {
                                    sleepSourceResponse = s;
                                    break;
                                }
                            }
                            if (sleepSourceResponse != null) {
                                sleepSourceId = sleepSourceResponse.id;
                                log("\tSource [Sleep] found " + sleepSourceId + "\n");
                            } else {

                                //not found create

                                SourceInsertData si = new SourceInsertData();
                                si.name = "Gliderun Sleep";
                                si.type = "Sleep";
                                si.providerType = "Gliderun";
                                si.enabled = true;

                                InsertResponse is = client.insertSource(si).execute();

                                // The id comes from the insert response. A null id is caught by
                                // the check below and aborts only this phase.
                                sleepSourceId = is.id;
                                log("\tSource [Sleep] inserted " + sleepSourceId + "\n");
                            }
                            notifyUpdate();
                            if (sleepSourceId == null) {
                                log("\tMissing sources or could not be created. Maybe too many sources?. Abort.\n");
                                notifyUpdate();
                            } else {

                                SessionService sessionService = sessionServiceBinder.service;

                                // Reads the span covered by the global activity's segments: the
                                // first start date found, and the last end date that is not in the
                                // future.
                                TrackActivity globalActivity = DataAccess.getInstance().getOrCreateGlobalActivity();
                                Calendar currentTime = org.apache.commons.lang3.time.DateUtils.toCalendar(new Date());
                                Date globalDateStart = null;
                                Date globalDateEnd = null;
                                for (TrackSegment ts : globalActivity.trackPeriods) {
                                    // Only the first segment with a start date sets the start,
                                    // while every qualifying end date overwrites the end, so the
                                    // result depends on the order in which trackPeriods is
                                    // iterated.
                                    if (globalDateStart == null && ts.dateStart != null) globalDateStart = ts.dateStart;

                                    if (ts.dateEnd != null && ts.dateEnd.getTime() <= currentTime.getTimeInMillis()) globalDateEnd = ts.dateEnd;
                                }

                                // Without the session service or a complete start and end there is
                                // nothing to walk, and the phase only logs that no sleep
                                // information exists.
                                if (sessionService != null && globalDateStart != null && globalDateEnd != null) {
                                    // The per-day results are stored as JSON under this
                                    // preference. They map each day's start time in milliseconds
                                    // to either a remote item id or a no-data marker.
                                    String localSyncingSleepStates = AppSettings.getPreferences().getString("fitnesssyncer_sleep_sync_states", null);
                                    SleepStateLog sleepStateLog = null;
                                    if (localSyncingSleepStates != null) {
                                        sleepStateLog = SleepStateLog.fromJson(localSyncingSleepStates);
                                    }

                                    if (sleepStateLog == null) {
                                        sleepStateLog = new SleepStateLog();
                                    }
                                    // Days are stepped from the global start time with seconds and
                                    // milliseconds cleared. For example, a start at 06:42:31.500
                                    // gives 06:42:00.000 on each following day, and those
                                    // millisecond values are the keys in the state log.
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(globalDateStart);
                                    c.set(Calendar.SECOND, 0);
                                    c.set(Calendar.MILLISECOND, 0);

                                    Date globalDate = c.getTime();

                                    int failureCount = 0;
                                    int uploadedCount = 0;

                                    // Walks one day at a time until the global end, stopping after
                                    // the first failure unless continueOnFailure is set.
                                    while (globalDate.before(globalDateEnd) && (failureCount == 0 || continueOnFailure)) {


                                        // A day that already has an entry, whether an uploaded id
                                        // or the no-data marker, is not uploaded again.
                                        String existingSleepItem = sleepStateLog.states.get(globalDate.getTime());
                                        if (existingSleepItem == null) {
                                            SessionStats sleepStats = sessionService.getDayStats(globalDate, true);
                                            // A day is uploaded only when both the sleep start and
                                            // the sleep end are non-zero; otherwise it goes to the
                                            // no-data branch.
                                            if (sleepStats.sleepStart != 0 && sleepStats.sleepEnd != 0) {
                                                SleepInsertData sd = new SleepInsertData();
                                                sd.sourceId = sleepSourceId;
                                                sd.taskId = sleepSourceId;
                                                sd.date = globalDate.getTime();
                                                sd.providerType = "Gliderun";
                                                sd.type = "Sleep";
                                                sd.bedTimeMillis = sleepStats.sleepStart;
                                                sd.awakeTimeMillis = sleepStats.sleepEnd;
                                                // Sleeping minutes are deep plus light sleep time,
                                                // divided down from milliseconds. For example,
                                                // 25,200,000 ms of combined sleep gives 420 minutes.
                                                // Awakenings and efficiency are sent as fixed
                                                // values.
                                                sd.sleepingMinutes = (sleepStats.deepSleepTime + sleepStats.lightSleepTime) / 60000L;
                                                sd.awakenings = 0;
                                                sd.efficiency = 1.0;

                                                // Level values map to event types: 50 starts an
                                                // ASLEEP event, 100 starts LIGHT_SLEEP, and anything
                                                // above 100 starts AWAKE. Other values open no
                                                // event, although they still close the current one.
                                                int CONSTRAINED_DEEP_SLEEP = 50;
                                                int CONSTRAINED_LIGHT_SLEEP = 100;

                                                // Only level samples inside the local day window
                                                // from the day stats are read.
                                                long start = sleepStats.localDayStart();
                                                long end = sleepStats.localDayEnd();
                                                SleepEventInsertData sleepIntance = null;

                                                Map.Entry<Long, Integer> prevSe = null;
                                                // Builds run-length events from the level samples. A
                                                // change of level closes the open event with a
                                                // duration equal to the current offset minus its
                                                // starting offset, kept only if positive, and opens
                                                // a new event when the sample lies between sleep
                                                // start and sleep end. For example, 50 at +0, 100 at
                                                // +30 and 50 at +90 minutes give ASLEEP for 30
                                                // minutes, then LIGHT_SLEEP for 60 minutes.
                                                for (Map.Entry<Long, Integer> se : sleepStats.levels.entrySet()) {
                                                    Long time = se.getKey();
                                                    if (time >= start && time <= end) {
                                                        Integer sleepState = se.getValue();

                                                        boolean modified = prevSe == null || !sleepState.equals(prevSe.getValue());

                                                        if (modified) {
                                                            //Store event duration
                                                            int offsetMinute = (int) ((time - sleepStats.sleepStart) / 60000);
                                                            if (sleepIntance != null) {
                                                                sleepIntance.durationMinutes = offsetMinute - sleepIntance.offsetMinute;

                                                                if (sleepIntance.durationMinutes > 0)
                                                                    sd.sleepEvents.add(sleepIntance);
                                                                sleepIntance = null;
                                                            }

                                                            if (time >= sleepStats.sleepStart && time <= sleepStats.sleepEnd) {
                                                                //Start new event
                                                                if (sleepState == CONSTRAINED_DEEP_SLEEP) {
                                                                    sleepIntance = new SleepEventInsertData();
                                                                    sleepIntance.offsetMinute = offsetMinute;//Offset minute from sleep start
                                                                    sleepIntance.type = SleepEventInsertData.ASLEEP;
                                                                } else if (sleepState == CONSTRAINED_LIGHT_SLEEP) {
                                                                    sleepIntance = new SleepEventInsertData();
                                                                    sleepIntance.offsetMinute = offsetMinute;//Offset minute from sleep start
                                                                    sleepIntance.type = SleepEventInsertData.LIGHT_SLEEP;
                                                                } else if (sleepState > CONSTRAINED_LIGHT_SLEEP) {
                                                                    sleepIntance = new SleepEventInsertData();
                                                                    sleepIntance.offsetMinute = offsetMinute;//Offset minute from sleep start
                                                                    sleepIntance.type = SleepEventInsertData.AWAKE;
                                                                }
                                                            }
                                                        }

                                                        prevSe = se;
                                                    }
                                                }

                                                log("\tUploading " + globalDate + "\n");
                                                FitnessSyncerRequest<InsertResponse> is = null;
                                                try {
                                                    is = new FitnessSyncerRequest<>(client, "PUT", "providers/sources/" + sleepSourceId + "/items", sd, InsertResponse.class);
                                                    client.initialize(is);
                                                    InsertResponse ir = is.execute();
                                                    String itemId = ir.id;
                                                    log("\tUploading success " + itemId + "\n\n");
                                                    // Recording the remote id under the day key makes
                                                    // later runs skip this day.
                                                    sleepStateLog.states.put(globalDate.getTime(), itemId);
                                                    uploadedCount++;

                                                } catch (GoogleJsonResponseException e) {


                                                    if (AppUtils.isDebuggable()) {
                                                        String date = String.valueOf(globalDate);
                                                        logUploadFailure("sleep", date, is, e);
                                                    } else {
                                                        log("\tSleep Upload failed \n" + e.getMessage() + "\n");
                                                    }
                                                    // The day's entry is removed on failure, so a later
                                                    // run tries it again.
                                                    sleepStateLog.states.remove(globalDate.getTime());
                                                    failureCount++;
                                                    handleError(e);
                                                } catch (IOException e) {
                                                    log("\tSleep Upload failed :\n" + e.getMessage() + "\n");

                                                    sleepStateLog.states.remove(globalDate.getTime());
                                                    failureCount++;

                                                } finally {
                                                    notifyUpdate();
                                                }


                                            } else {
                                                log("\tNo sleep data " + globalDate + "\n");
                                                // A day without data is marked as done only once it
                                                // is more than 2 days old (172,800,000 ms), so
                                                // recent days are checked again in case their data
                                                // arrives late.
                                                long duration = System.currentTimeMillis() - globalDate.getTime();
                                                if (duration > 24 * 3600000 * 2) {
                                                    sleepStateLog.states.put(globalDate.getTime(), "NO_SLEEP_DATA");
                                                }
                                            }
                                        }

                                        // Adding to DAY_OF_YEAR keeps the time of day and rolls
                                        // over into the next year.
                                        c.add(Calendar.DAY_OF_YEAR, 1);
                                        globalDate = c.getTime();
                                    }

                                    // The state log is saved after the loop, including when the
                                    // loop stopped early on a failure, so the days that succeeded
                                    // are kept.
                                    AppSettings.putString("fitnesssyncer_sleep_sync_states", sleepStateLog.toJson());

                                    log("Synchronizing activity upload finished.\n" + "Sleep uploaded = " + uploadedCount + ", failure count =" + failureCount + "\n");
                                    notifyUpdate();
                                } else {
                                    log("No sleep information\n");
                                    notifyUpdate();
                                }
                            }

                        }


                        // The global block upload also needs both upload flags, and its setting is
                        // on by default.
                        if (upOthers && upS && AppSettings.getBoolean2("synchronize_finesssyncer_track_global_upload", true)) {

                            log("Synchronizing global upload\nFinding sources\n");
                            notifyUpdate();
                            // Global day blocks go to their own Activity source, which downloads
                            // later treat as segments.
                            final String sourceId = findOrCreateSource("Gliderun Global");
                            if (sourceId == null) {
                                log("\tMissing sources or could not be created. Maybe too many sources?. Abort.\n");
                                notifyUpdate();
                            } else {
                                TrackActivity globalActivity = DataAccess.getInstance().getOrCreateGlobalActivity();


                                log("Global Upload start\n");
                                notifyUpdate();

                                int failureCount = 0;
                                int uploadedCount = 0;
                                // The segment iterator holds a database cursor, and the finally
                                // block below always closes it.
                                CloseableIterator<TrackSegment> segmentIt = globalActivity.trackPeriods.closeableIterator();
                                try {

                                    while (segmentIt.hasNext() && (failureCount == 0 || continueOnFailure)) {
                                        TrackSegment s = segmentIt.next();

                                        // A segment whose sync date is set and is not the epoch
                                        // marker is already synced. A null date or the epoch
                                        // marker means it needs uploading.
                                        if (s.fitnesssyncerSyncDate != null && !s.fitnesssyncerSyncDate.equals(DataAccess.EPOCH_DATE)) {
                                            continue;
                                        }

                                        // A block with no end is skipped, because toSegmentData
                                        // reads dateEnd to work out the duration.
                                        if (s.dateEnd == null) {
                                            log("\tIgnoring block " + s.dateStart + ". Probably old data bug. Optimize track points should fix it.\n");
                                            notifyUpdate();
                                            continue;
                                        }

                                        // A block that starts in the future is skipped.
                                        if (s.dateStart != null && s.dateStart.after(new Date())) {
                                            log("\tIgnoring block " + s.dateStart + ". Probably data bug. Point in the future!!.\n");
                                            notifyUpdate();
                                            continue;
                                        }


                                        log("Upload " + TimeFormat.formatDateTime(s.dateStart) + "\n");
                                        //Delete previously sync for this block if any
                                        if (s.fitnesssyncerSyncId != null && s.fitnesssyncerSyncDate != null) {

                                            log("\tAlready in Fitness syncer as " + s.fitnesssyncerSyncId + "\n");
                                            notifyUpdate();


                                            try {
                                                client.deleteItem(sourceId, s.fitnesssyncerSyncId).execute();
                                                s.fitnesssyncerSyncId = null;
                                                s.fitnesssyncerSyncDate = null;
                                                DataAccess.getInstance().saveTrackSegment(s, false);
                                                log("\tPre delete success\n");
                                                notifyUpdate();

                                            } catch (GoogleJsonResponseException e) {
                                                // Here both 500 and 400 are treated as the item
                                                // being gone already. Any other HTTP status counts
                                                // as a failure and keeps the id, so the segment is
                                                // not inserted in this run.
                                                if (e.getStatusCode() == 500 || e.getStatusCode() == 400) {
                                                    log("\tPre delete failed (already deleted) continue\n");
                                                    //Item already deleted upload again
                                                    s.fitnesssyncerSyncId = null;
                                                    s.fitnesssyncerSyncDate = null;
                                                    DataAccess.getInstance().saveTrackSegment(s, false);

                                                } else {
                                                    failureCount++;
                                                    handleError(e);
                                                    continue;
                                                }
                                            } catch (IOException e) {
                                                // A transport error marks the segment with the epoch
                                                // date and moves on without counting a failure.
                                                log("\tPre delete failed. Omit this activity\n");
                                                s.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                DataAccess.getInstance().saveTrackSegment(s, false);

                                                //Continue iterating other entities
                                                continue;
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }

                                        // The insert runs only when no remote id remains, either
                                        // because none existed or because the earlier copy was
                                        // deleted or found missing.
                                        if (s.fitnesssyncerSyncId == null) {
                                            ActivityData ad = new ActivityData();
                                            Date startDate = s.dateStart;
                                            ad.sourceId = sourceId;
                                            ad.taskId = sourceId;
                                            ad.date = startDate.getTime();
                                            ad.providerType = "Gliderun";
                                            ad.type = "Activity";
                                            ad.activity = SessionType.other.toString();
                                            ad.title = "Global " + TimeFormat.formatDateTime(startDate);
                                            ad.distanceInMiles = 0d;
                                            // Each global block is sent with a fixed duration of
                                            // 86,400 s and zero distance, whatever the segment's
                                            // real length. summary true makes downloadSessions
                                            // skip or remove these items.
                                            long d = 24 * 3600;

                                            ad.durationInSeconds = d;
                                            ad.summary = true;


                                            ActivityMetricData activityMetric = new ActivityMetricData();
                                            ad.activityMetric = activityMetric;
                                            activityMetric.dateStartMillis = startDate.getTime();
                                            activityMetric.title = ad.title;
                                            activityMetric.sport = ad.activity;
                                            {
                                                // A global item carries only this one block as its
                                                // single metric segment, and even that is dropped if
                                                // the block has no points.
                                                ActivityMetricSegmentData segmentData = toSegmentData(globalActivity, s);
                                                if (!segmentData.points.isEmpty()) {
                                                    activityMetric.segments.add(segmentData);
                                                }
                                            }


                                            FitnessSyncerRequest<InsertResponse> is = null;
                                            try {
                                                is = client.insertItem(sourceId, ad);

                                                InsertResponse ir = is.execute();
                                                String itemId = ir.id;
                                                s.fitnesssyncerSyncId = itemId;
                                                s.fitnesssyncerSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveTrackSegment(s, false);
                                                log("\tSuccess as " + itemId + "\n\n");
                                                notifyUpdate();
                                                uploadedCount++;
                                            } catch (IOException e) {

                                                logUploadFailure("Global", String.valueOf(ad.date), is, e);
                                                failureCount++;

                                                handleError(e);
                                                continue;
                                            }


                                        }
                                    }
                                } finally {
                                    // Closes the database cursor even when a failure or exception
                                    // ends the loop early.
                                    segmentIt.closeQuietly();
                                }

                                log("Global Upload finished.\n" + "Uploaded = " + uploadedCount + ", failure count =" + failureCount + "\n");
                                notifyUpdate();

                            }
                        }


                        // The nutrition upload is off by default and also needs both upload flags.
                        if (upOthers && upS && AppSettings.getBoolean2("synchronize_finesssyncer_nutrition_upload", false)) {
                            log("Synchronizing nutrition upload\nFinding sources\n");
                            notifyUpdate();
                            SourceListResponse slr = client.listSources().execute();
                            String nutritionSourceId = null;
                            SourceResponse nutritionSourceResponse = null;
                            for (SourceResponse s : slr.items) {
                                if (s.type != null && s.type.toLowerCase().equals("Nutrition".toLowerCase()) && s.providerType != null && s.providerType.toLowerCase().equals("Gliderun".toLowerCase())) {
                                    nutritionSourceResponse = s;
                                    break;
                                }
                            }
                            if (nutritionSourceResponse != null) {
                                nutritionSourceId = nutritionSourceResponse.id;
                                log("\tSource [Nutrition] found " + nutritionSourceId + "\n");
                            } else {

                                //not found create

                                SourceInsertData si = new SourceInsertData();
                                si.name = "Gliderun Nutrition";
                                si.type = "Nutrition";
                                si.providerType = "Gliderun";
                                si.enabled = true;

                                InsertResponse is = client.insertSource(si).execute();

                                nutritionSourceId = is.id;
                                log("\tSource [Nutrition] inserted " + nutritionSourceId + "\n");
                            }
                            notifyUpdate();
                            if (nutritionSourceId == null) {
                                log("\tMissing sources or could not be created. Maybe too many sources?. Abort.\n");
                                notifyUpdate();
                            } else {

                                final String finalNutritionSourceId = nutritionSourceId;

                                int failureCount = 0;
                                int uploadedCount = 0;
                                try {
                                    // Selects entries never synced or marked with the epoch
                                    // failure date, ordered by name descending, since ORMLite's
                                    // second argument means ascending false.
                                    Where where = DataAccess.getInstance().getNutritionDao().queryBuilder().orderBy("name", false).where();

                                    where.or(where.isNull("fitnesssyncerSyncDate"), where.eq("fitnesssyncerSyncDate", DataAccess.EPOCH_DATE));
                                    CloseableIterator it = where.iterator();
                                    try {
                                        while (it.hasNext() && (failureCount == 0 || continueOnFailure)) {
                                            Nutrition a = (Nutrition) it.next();

                                            log("Upload " + a.date + "\n");
                                            //Delete previously sync for this entry if any
                                            if (a.fitnesssyncerSyncId != null) {


                                                log("\tAlready in FitnessSyncer as " + a.fitnesssyncerSyncId + "\n");
                                                try {
                                                    client.deleteItem(finalNutritionSourceId, a.fitnesssyncerSyncId).execute();

                                                    log("\tPre delete success\n");
                                                } catch (GoogleJsonResponseException e) {
                                                    if (e.getStatusCode() == 500) {
                                                        //Item already deleted upload again
                                                        log("\tPre delete failed (already deleted) continue\n");
                                                        a.fitnesssyncerSyncId = null;
                                                        a.fitnesssyncerSyncDate = null;
                                                        DataAccess.getInstance().saveNutrition(a, false);
                                                    } else {
                                                        handleError(e);
                                                    }
                                                } catch (IOException e) {
                                                    // A transport error on delete marks the entry for
                                                    // retry and skips it without counting a failure.
                                                    log("\tPre delete failed. Continue\n");
                                                    a.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                    DataAccess.getInstance().saveNutrition(a, false);

                                                    //Continue iterating other entities
                                                    continue;
                                                } finally {
                                                    notifyUpdate();
                                                }
                                            }


                                            NutritionData ad = new NutritionData();
                                            ad.sourceId = finalNutritionSourceId;
                                            ad.taskId = finalNutritionSourceId;
                                            ad.date = a.date.getTime();
                                            ad.providerType = "Gliderun";
                                            ad.type = "Nutrition";

                                            ad.foodDescription = a.description;
                                            // The meal description is always sent as "Other".
                                            ad.mealDescription = "Other";

                                            ad.calories = a.calories;
                                            ad.carbohydrates = a.carbohydrates;
                                            ad.protein = a.protein;
                                            ad.fat = a.fat;
                                            ad.fiber = a.fiber;
                                            ad.sodium = a.sodium;
                                            // Water passes through MeasureUnit.toMetric with the
                                            // ounce unit, and the cast to int truncates any
                                            // fraction.
                                            ad.waterOunces = (int) MeasureUnit.toMetric(a.water, MeasureUnit.oz);


                                            log("\tUploading\n");
                                            FitnessSyncerRequest<InsertResponse> is = null;
                                            try {
                                                is = new FitnessSyncerRequest<>(client, "PUT", "providers/sources/" + finalNutritionSourceId + "/items", ad, InsertResponse.class);
                                                client.initialize(is);

                                                InsertResponse ir = is.execute();

                                                a.fitnesssyncerSyncId = ir.id;
                                                a.fitnesssyncerSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveNutrition(a, false);
                                                log("\tSuccess as " + a.fitnesssyncerSyncId + "\n\n");
                                                uploadedCount++;
                                            } catch (IOException e) {

                                                logUploadFailure("Nutrition", String.valueOf(a.id), is, e);
                                                a.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                DataAccess.getInstance().saveNutrition(a, false);
                                                failureCount++;
                                                handleError(e);
                                                continue;
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    } finally {
                                        it.closeQuietly();
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException(e);
                                }
                                log("Synchronizing activity upload finished.\n" + "Nutrition uploaded = " + uploadedCount + ", failure count =" + failureCount + "\n");
                                notifyUpdate();

                            }

                        }

                        // The body measurement upload is off by default and also needs both upload
                        // flags.
                        if (upOthers && upS && AppSettings.getBoolean2("synchronize_finesssyncer_personal_measurement_upload", false)) {
                            log("Synchronizing BodyMetrics\nFinding sources\n");
                            notifyUpdate();
                            SourceListResponse slr = client.listSources().execute();
                            String nutritionSourceId = null;
                            SourceResponse nutritionSourceResponse = null;
                            for (SourceResponse s : slr.items) {
                                // Measurements go to a source of type Weight from this app,
                                // created with its own name if none exists.
                                if (s.type != null && s.type.toLowerCase().equals("Weight".toLowerCase()) && s.providerType != null && s.providerType.toLowerCase().equals("Gliderun".toLowerCase())) {
                                    nutritionSourceResponse = s;
                                    break;
                                }
                            }
                            if (nutritionSourceResponse != null) {
                                nutritionSourceId = nutritionSourceResponse.id;
                                log("\tSource [BodyMetric] found " + nutritionSourceId + "\n");
                            } else {

                                //not found create

                                SourceInsertData si = new SourceInsertData();
                                si.name = "Gliderun PersonalMeasurement";
                                si.type = "Weight";
                                si.providerType = "Gliderun";
                                si.enabled = true;

                                InsertResponse sourceResponse = client.insertSource(si).execute();

                                nutritionSourceId = sourceResponse.id;
                                log("\tSource [BodyMetric] inserted " + nutritionSourceId + "\n");
                            }
                            notifyUpdate();
                            if (nutritionSourceId == null) {
                                log("\tMissing sources or could not be created. Maybe too many sources?. Abort.\n");
                                notifyUpdate();
                            } else {

                                final String finalNutritionSourceId = nutritionSourceId;


                                int uploadedCount = 0;
                                int failureCount = 0;
                                QueryBuilder<PersonalProfileMeasurement, Integer> m1Query = null;
                                try {
                                    m1Query = DataAccess.getInstance().getMeasurementDao().queryBuilder();
                                    Where<PersonalProfileMeasurement, Integer> where = m1Query.orderBy("date", false).where();

                                    where.or(where.isNull("fitnesssyncerSyncDate"), where.gt("lastModified", new ColumnArg("fitnesssyncerSyncDate")));
                                    CloseableIterator<PersonalProfileMeasurement> it = where.iterator();
                                    try {
                                        while (it.hasNext() && (failureCount == 0 || continueOnFailure)) {
                                            PersonalProfileMeasurement a = it.next();

                                            log("Send BodyMetric " + a.date + "\n");
                                            //Delete previously sync for this measurement if any
                                            if (a.fitnesssyncerSyncId != null) {


                                                log("\talready in FitnessSyncer as " + a.fitnesssyncerSyncId + "\n");
                                                try {
                                                    client.deleteItem(finalNutritionSourceId, a.fitnesssyncerSyncId).execute();

                                                    log("\tPre delete success\n");
                                                } catch (GoogleJsonResponseException e) {
                                                    if (e.getStatusCode() == 500) {
                                                        //Item already deleted upload again
                                                        log("\tPre delete failed (already deleted) continue\n");
                                                        a.fitnesssyncerSyncId = null;
                                                        a.fitnesssyncerSyncDate = null;
                                                        DataAccess.getInstance().saveMeasurement(a, false);
                                                    } else {
                                                        failureCount++;
                                                        handleError(e);
                                                        continue;
                                                    }
                                                } catch (IOException e) {
                                                    // Unlike the nutrition phase, a transport error on
                                                    // delete is counted as a failure here, so with
                                                    // continueOnFailure false the loop stops after this
                                                    // measurement.
                                                    log("\tPre delete failed. Omit this Weight\n");
                                                    a.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                    DataAccess.getInstance().saveMeasurement(a, false);
                                                    failureCount++;

                                                    //Continue iterating other entities
                                                    continue;
                                                } finally {
                                                    notifyUpdate();
                                                }
                                            }


                                            PersonalMeasurementData ad = new PersonalMeasurementData();
                                            ad.sourceId = finalNutritionSourceId;
                                            ad.taskId = finalNutritionSourceId;
                                            ad.date = a.date.getTime();
                                            ad.providerType = "Gliderun";
                                            ad.type = "Weight";


                                            ad.weight = a.weight;
                                            // Height comes from the measurement's user profile, so
                                            // this record must have a profile attached.
                                            ad.height = a.userProfile.height;

                                            // Body composition values that the app does not record
                                            // are sent as zero; BMI comes from the measurement
                                            // itself.
                                            ad.fatFreeMass = 0d;
                                            ad.fatRatio = 0d;
                                            ad.boneMass = 0d;
                                            ad.bodyWaterKg = 0d;
                                            ad.bodyWaterPercent = 0d;
                                            ad.bmi = a.getBmi();
                                            ad.muscleMass = 0d;
                                            ad.fatMassWeight = 0d;


                                            log("\tUploading\n");
                                            FitnessSyncerRequest<InsertResponse> is = null;
                                            try {
                                                is = new FitnessSyncerRequest<>(client, "PUT", "providers/sources/" + finalNutritionSourceId + "/items", ad, InsertResponse.class);
                                                client.initialize(is);

                                                InsertResponse ir = is.execute();

                                                a.fitnesssyncerSyncId = ir.id;
                                                a.fitnesssyncerSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveMeasurement(a, false);
                                                log("\tSuccess as " + a.fitnesssyncerSyncId + "\n\n");
                                                uploadedCount++;
                                            } catch (IOException e) {

                                                logUploadFailure("BodyMetric", String.valueOf(a.id), is, e);
                                                a.fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
                                                DataAccess.getInstance().saveMeasurement(a, false);
                                                failureCount++;
                                                handleError(e);
                                                continue;
                                            } finally {
                                                notifyUpdate();
                                            }


                                        }
                                    } finally {
                                        it.closeQuietly();
                                    }
                                } catch (SQLException e) {
                                    throw new RuntimeException(e);
                                }
                                log("Synchronizing activity upload finished.\n" + "Personal Measurement uploaded = " + uploadedCount + ", failure count =" + failureCount + "\n");
                                notifyUpdate();


                            }

                        }


                        log("Synchronize finished:\n");
                        notifyUpdate();


                    } catch (GoogleJsonResponseException e) {
                        Logs.logException(TAG, e);
                        log("Synchronize failed. Aborting reason:\n");
                        handleError(e);
                    } catch (Exception e) {
                        Logs.logException(TAG, e);
                        log("Synchronize failed. Aborting reason:\n");
                        log(e.getMessage());
                        log("\n");
                        notifyUpdate();
                    } finally {
                        // The finally block clears the busy flag, sends update and finished
                        // notifications, and marks the service disconnected, so the next
                        // synchronize call connects again.
                        synchronizing.set(false);
                        notifyUpdate();
                        notifyFinished();
                        markDisconnected();
                    }
                    return null;
                }
            };
            result.executeOnExecutor(AppUtils.orderedExecutorH);
        }
    }

    /**
     * Imports the items of one remote source, 50 per page, by calling listItems with a growing
     * offset. Paging stops at the first page with fewer than 50 items. For example, 120 items are
     * read as pages at offsets 0, 50 and 100, the last holding 20. Each item is fetched in full,
     * converted, and stored with its segments and points.
     */
    final void downloadSessions(SessionService sessionService, String id, boolean sessionsAsSegments) throws IOException {
        log("Finding sessions first block... This may take a while...\n");
        notifyUpdate();
        ActivityResponse activityResponse = client.listItems(id, 0).execute();
        log("Sessions found " + activityResponse.items.size() + "\n");
        notifyUpdate();
        int count = 0;
        int pos = 0;
        while (activityResponse != null && activityResponse.items.size() > 0) {
            try {
                for (ActivityData a : activityResponse.items) {
                    // Finds the local activity, if any, that was created from or uploaded as this
                    // remote id.
                    TrackActivity dActivity = DataAccess.getInstance().getActivityDao().queryBuilder().where().eq("fitnesssyncerSyncId", a.id).queryForFirst();

                    // Outside the global source, items already present locally are skipped without
                    // being fetched.
                    if (dActivity != null && !sessionsAsSegments) {
                        log("\tIgnoring already existing\n\t\t" + a.id + " \n");
                        notifyUpdate();
                        continue;
                    }
                    log("\tDownloading\n\t\t" + a.id + " \n");
                    notifyUpdate();
                    // The item id is URL-encoded because it becomes a path segment of the request.
                    ActivityGetRequest getRequest = new ActivityGetRequest("providers/sources/" + id + "/items/" + URLEncoder.encode(a.id, "utf-8"), client);
                    client.initialize(getRequest);
                    ActivityResponse activityResponse1 = getRequest.execute();
                    if (activityResponse1.item != null) {
                        ActivityData item = activityResponse1.item;
                        // A summary item is never imported. If an earlier run stored it locally,
                        // that session is marked deleted.
                        if (item.summary) {
                            if (dActivity != null) {
                                log("\tRemoving summary session downloaded by mistake before\n\t\t" + item.id + " " + item.summary + " \n");
                                notifyUpdate();
                                //Remove session
                                sessionService.markSessionDeleted(dActivity, true);

                            } else {
                                log("\tIgnore summary session\n\t\t" + item.id + " \n");
                                notifyUpdate();
                            }

                            continue;
                        }
                        log("\tImporting\n\t\t" + a.id + " \n");
                        notifyUpdate();
                        TrackActivity activity = new TrackActivity();
                        activity.fitnesssyncerSyncId = item.id;
                        activity.name = item.title;

                        try {
                            // valueOf throws for null or unknown names, and both cases fall back
                            // to other, so sessionType is never null below.
                            activity.sessionType = SessionType.valueOf(item.activity);
                        } catch (Exception ee) {
                            activity.sessionType = SessionType.other;
                        }

                        activity.description = "";
                        activity.dateStart = new Date(item.date);
                        // The end time is the start plus the duration; for example, 3600 s adds
                        // 3,600,000 ms. It is later replaced by the latest segment end when
                        // segments exist.
                        activity.dateEnd = new Date(item.date + item.durationInSeconds * 1000L);

                        activity.statDistance = DistanceUnit.fromUnit(item.distanceInMiles, DistanceUnit.mile);
                        activity.statCalories = item.calories;
                        activity.statPedometerTotal = item.steps;
                        activity.statHeartRateAverage = item.avgHeartrate;
                        activity.userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
                        activity.trackActivityOriginType = SessionOriginType.USER;
                        activity.dataCreator = "user";
                        // Records where the item lives on the remote side, built from the
                        // configured base URL, the item's taskId and its id.
                        activity.dataProviderUrl = AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/") + "providers/sources/" + item.taskId + "/items/" + item.id;
                        // Items uploaded by this app come back marked as local data, while
                        // anything else is tagged as coming from the external provider.
                        if ("Gliderun".equals(item.providerType)) {
                            activity.dataProvider = TrackDataProvider.local;
                        } else {
                            activity.dataProvider = TrackDataProvider.external_fitnessyncer;
                        }

                        activity.dataProviderHash = item.id;

                        List<TrackSegment> segments = new ArrayList<>();
                        List<List<TrackPoint>> points = new ArrayList<>();

                        Date endDate = null;
                        if (item.activityMetric != null && item.activityMetric.segments != null) {

                            // Uploaded distances are cumulative within each segment, as
                            // toSegmentData builds them, so the running value is reset at every
                            // segment start before it is turned back into deltas.
                            double lastDistance = 0;

                            for (ActivityMetricSegmentData segmentData : item.activityMetric.segments) {
                                lastDistance = 0;

                                TrackSegment activityS = new TrackSegment();

                                activityS.dateStart = new Date(segmentData.dateStartMillis);
                                activityS.dateEnd = new Date(segmentData.dateStartMillis + segmentData.durationMillis);

                                // Tracks the latest segment end, which becomes the activity's end
                                // time.
                                if (endDate == null || endDate.before(activityS.dateEnd)) {
                                    endDate = activityS.dateEnd;
                                }
                                segments.add(activityS);


                                // points is filled in step with segments, so the save loop below
                                // can pair them by position.
                                List<TrackPoint> twPoints = new ArrayList<>();
                                points.add(twPoints);

                                TrackPoint prev = null;
                                double lastSteps = 0;

                                for (ActivityMetricSegmentPointData p : segmentData.points) {
                                    TrackPoint tp = new TrackPoint();
                                    tp.date = new Date(p.time);

                                    // The first point of a segment gets a time delta of 0, and
                                    // each later point gets the gap from the point before it.
                                    if (prev != null) tp.timeDelta = tp.date.getTime() - prev.date.getTime();
                                    else {

                                        tp.timeDelta = 0;
                                    }
                                    if (p.distance != null) {
                                        // Turns the cumulative distance back into deltas; for
                                        // example, 0, 120 and 250 become 0, 120 and 130. Points
                                        // with no distance leave the running value unchanged.
                                        tp.locationDistanceDelta = p.distance - lastDistance;
                                        lastDistance = p.distance;
                                    }

                                    if (p.trackPointLatLongInsertData != null) {
                                        tp.latitude = p.trackPointLatLongInsertData.lat;
                                        tp.longitude = p.trackPointLatLongInsertData.lng;
                                    }

                                    //Optional parameters
                                    if (p.altitude != null) tp.altitude = p.altitude;
                                    if (p.heartRate != null) tp.heartRate = p.heartRate.intValue();
                                    if (p.speed != null) {
                                        tp.locationSpeed = p.speed;
                                        // Movement is inferred from the data here: any positive
                                        // speed counts as moving, and so do positive steps or a
                                        // high enough cadence below.
                                        if (p.speed > 0) {
                                            tp.moving = true;
                                        }
                                    }

                                    if (p.power != null) tp.power = p.power;
                                    if (p.temperature != null) tp.temperature = p.temperature;
                                    // Steps are cumulative per segment in the upload format and
                                    // are turned back into deltas; for example, 10 and 25 become
                                    // 10 and 15. Missing or zero values leave the running total
                                    // unchanged.
                                    if (p.stepsDelta != null && p.stepsDelta > 0) {
                                        tp.pedometerStepDelta = (long) (p.stepsDelta - lastSteps);
                                        lastSteps = p.stepsDelta;

                                        if (tp.pedometerStepDelta > 0) {
                                            tp.moving = true;
                                        }
                                    }

                                    if (p.cadence != null) {
                                        // The shared cadence field goes to crank cadence for
                                        // bicycle sessions, with more than 20 meaning moving.
                                        // Otherwise it goes to pedometer cadence, with more than
                                        // 50 meaning moving.
                                        if (activity.sessionType.onBicycle) {
                                            tp.crankCadence = p.cadence;
                                            if (tp.crankCadence > 20) {
                                                tp.moving = true;
                                            }
                                        } else {
                                            tp.pedometerCadence = p.cadence;
                                            if (tp.pedometerCadence > 50) {
                                                tp.moving = true;
                                            }
                                        }

                                    }

                                    // The remote moving flag is used only when the local rules
                                    // above did not already mark the point as moving.
                                    if (!tp.moving && p.moving != null) {
                                        tp.moving = p.moving;
                                    }

                                    // When the remote point has no location time, its sample time
                                    // is used instead.
                                    if (p.locationTime != null) tp.locationTime = p.locationTime;
                                    else tp.locationTime = p.time;
                                    if (p.locationAccuracy != null) tp.locationAccuracy = p.locationAccuracy;
                                    // An explicit crank cadence overrides a value set from the
                                    // shared cadence field above.
                                    if (p.crankCadence != null) tp.crankCadence = p.crankCadence;
                                    if (p.crankRevolutionDelta != null) tp.crankRevolutionDelta = p.crankRevolutionDelta;
                                    if (p.wheelCadence != null) tp.wheelCadence = p.wheelCadence;
                                    if (p.wheelRevolutionDelta != null)
                                        tp.wheelRevolutionDelta = p.wheelRevolutionDelta;
                                    if (p.tilt != null) tp.tilt = p.tilt;
                                    if (p.bearing != null) tp.bearing = p.bearing;
                                    if (p.activityIntensity != null) tp.activityIntensity = p.activityIntensity;


                                    twPoints.add(tp);

                                    prev = tp;

                                }


                            }


                        }

                        // The end time falls back to the start time when neither segments nor a
                        // duration produced one.
                        if (endDate != null) {
                            activity.dateEnd = endDate;
                        } else if (activity.dateEnd == null) {
                            activity.dateEnd = activity.dateStart;
                        }
                        // The activity is saved before its segments, and each segment before its
                        // points, so every child row refers to a parent that already exists.
                        DataAccess.getInstance().saveTrackActivity(activity, false);
                        Iterator<List<TrackPoint>> pointsIt = points.iterator();
                        for (TrackSegment s : segments) {
                            s.session = activity;

                            DataAccess.getInstance().saveTrackSegment(s, false);
                            // Each segment takes the next point list, which matches it because
                            // both lists were filled in the same order.
                            for (TrackPoint p : pointsIt.next()) {
                                p.trackPeriod = s;
                                DataAccess.getInstance().createTrackPoint(p);
                            }
                        }

                        //Run stats
                        if (segments.size() > 0) {
                            activity.clearStats();
                            SessionMetrics tp = sessionService.createTrackProcessor(activity, true, true);
                            activity.setSessionStats(tp);
                        }


                        // The same 3000 ms forward stamp as on upload. updateSession then persists
                        // the activity with the computed stats.
                        activity.fitnesssyncerSyncDate = new Date(System.currentTimeMillis() + 3000);
                        sessionService.updateSession(activity, false, false, true);
                        count++;

                        log("\tImported success \n");
                    }


                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            // A short page ends the loop; otherwise the next 50 items are requested.
            if (activityResponse.items.size() < 50) {
                activityResponse = null;
            } else {
                log("Finding activities next block... This may take a while...\n");
                notifyUpdate();

                pos += 50;
                activityResponse = client.listItems(id, pos).execute();
                log("Activities found " + activityResponse.items.size() + "\n");
                notifyUpdate();
            }
        }
        log("Synchronizing activity download finished.\n" + "Activities downloaded = " + count + ", failure count =" + 0 + "\n");
        notifyUpdate();
    }

    /**
     * Returns the id of this app's Activity source with the given name, matched case-insensitively
     * on type, provider and name, and creates the source if none matches. The result is the id
     * from the response, so callers check it for null.
     */
    final String findOrCreateSource(String s) throws IOException {
        SourceListResponse slr = client.listSources().execute();

        SourceResponse activitySourceResponse = null;
        for (SourceResponse sl : slr.items) {
            if (sl.type != null && sl.type.toLowerCase().equals("Activity".toLowerCase()) && sl.providerType != null && sl.providerType.toLowerCase().equals("Gliderun".toLowerCase()) && sl.name != null && sl.name.toLowerCase().equals(s.toLowerCase())) {
                activitySourceResponse = sl;
                break;
            }
        }
        final String sourceId;
        if (activitySourceResponse != null) {
            sourceId = activitySourceResponse.id;
            log("\tSource [Activity] found " + sourceId + "\n");
        } else {
            SourceInsertData is = new SourceInsertData();
            is.name = s;
            is.type = "Activity";
            is.providerType = "Gliderun";
            is.enabled = true;

            InsertResponse c = client.insertSource(is).execute();

            sourceId = c.id;
            log("\tSource [Activity] created " + sourceId + "\n");


        }
        notifyUpdate();
        return sourceId;
    }

    /**
     * Appends to the shared log. Once the log passes 10,000 characters, everything before index
     * 5000 is dropped. For example, a log of 10,050 characters shrinks to its last 5,050.
     */
    public static void log(String s) {
        //Keeps only the most recent part of the log
        if (logBuilder == null) logBuilder = new StringBuilder();
        logBuilder.append(s);
        if (logBuilder.length() > 10000) {
            logBuilder = new StringBuilder(logBuilder.subSequence(5000, logBuilder.length()));
        }
    }

    /**
     * Returns the live builder rather than a copy, and it is null until the first message is
     * logged.
     */
    public static StringBuilder getLog() {
        return logBuilder;
    }

    public static boolean isConnecting() {
        return connecting.get();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isSynchronizing() {
        return synchronizing.get();
    }

    /**
     * Listeners treat start as a refresh signal and receive it after each progress step. The
     * method is synchronized with add and remove so the list stays stable while it is iterated.
     */
    public final synchronized void notifyUpdate() {
        for (ServiceControl l1 : listeners) {
            l1.start();
        }
    }

    /**
     * Called once, when a sync run ends, to signal each listener through stop.
     */
    public final synchronized void notifyFinished() {
        for (ServiceControl l1 : listeners) {
            l1.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        listeners = new ArrayList<>();
        // The binder's connect callback does nothing. Sync code reads the bound service through
        // the binder's service field when it needs it.
        sessionServiceBinder = new ServiceBinder<SessionService>(SessionService.class, this) {
            @Override
            public final void onServiceConnected(SessionService service) {
            }
        };

    }

    /**
     * Clears the connected flag and lets listeners show the disconnected state.
     */
    private void markDisconnected() {
        connected = false;
        notifyUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // During a sync run the flag is left alone, because the run's own finally block clears it
        // when it ends.
        if (!synchronizing.get()) {
            markDisconnected();
        }
        sessionServiceBinder.unbind(this);
    }

    public final synchronized void removeListener(ServiceControl l) {
        this.listeners.remove(l);
        this.listeners.size();
    }

    /**
     * Only HTTP errors are recorded. A 401 sets the flag that makes the next connect drop the
     * stored credential; other statuses are only logged with their code, and non-HTTP errors are
     * ignored.
     */
    private void handleError(IOException e) {
        if (e instanceof HttpResponseException) {
            statusCode = ((HttpResponseException) e).getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                unauthorized = true;
            }
            log("[#" + statusCode + "] " + e.getMessage() + "\n");
            notifyUpdate();
        }
    }

    /**
     * Converts a local segment into the upload format. Distance and steps become running totals
     * within the segment, calories are summed, and optional values are copied only when the point
     * reports them as set. For example, distance deltas of 5, 7 and 3 give 5, 12 and 15. The
     * segment must have both a start and an end date.
     */
    static ActivityMetricSegmentData toSegmentData(TrackActivity activity, TrackSegment s) {
        ActivityMetricSegmentData segmentData = new ActivityMetricSegmentData();
        segmentData.calories = 0.0;
        segmentData.dateStartMillis = s.dateStart.getTime();
        segmentData.durationMillis = s.dateEnd.getTime() - s.dateStart.getTime();
        double totalDistance = 0d;
        long totalSteps = 0L;
        for (TrackPoint tp : s.trackPoints) {
            ActivityMetricSegmentPointData p = new ActivityMetricSegmentPointData();
            p.time = tp.date.getTime();
            p.moving = tp.moving;
            p.locationTime = tp.locationTime;
            if (tp.isLocationAccuracySet())
                p.locationAccuracy = tp.locationAccuracy;

            if (tp.isCrankCadenceSet())
                p.crankCadence = tp.crankCadence;

            // Revolution deltas and activity intensity use negative values or -1 to mean unset, so
            // only real values are sent.
            if (tp.crankRevolutionDelta >= 0)
                p.crankRevolutionDelta = tp.crankRevolutionDelta;

            if (tp.isWheelCadenceSet())
                p.wheelCadence = tp.wheelCadence;

            if (tp.wheelRevolutionDelta >= 0)
                p.wheelRevolutionDelta = tp.wheelRevolutionDelta;

            if (tp.isTiltSet())
                p.tilt = tp.tilt;

            if (tp.isBearingSet())
                p.bearing = tp.bearing;

            if (tp.activityIntensity != -1)
                p.activityIntensity = tp.activityIntensity;


            segmentData.calories = segmentData.calories + tp.caloriesDelta;

            totalDistance = totalDistance + tp.locationDistanceDelta;
            p.distance = totalDistance;
            if (tp.isLocationSet()) {
                p.trackPointLatLongInsertData = new TrackPointLatLongInsertData();
                p.trackPointLatLongInsertData.lat = tp.getLatitude();
                p.trackPointLatLongInsertData.lng = tp.getLongitude();
            }

            if (tp.isAltitudeSet())
                p.altitude = tp.altitude;

            if (tp.isHeartRateSet())
                p.heartRate = (double) tp.heartRate;

            if (tp.isLocationSpeedSet())
                p.speed = tp.locationSpeed;

            // The shared cadence field carries crank cadence for bicycle sessions and pedometer
            // cadence for everything else, matching how downloadSessions reads it back.
            if (activity.sessionType != null && activity.sessionType.onBicycle) {
                if (tp.isCrankCadenceSet())
                    p.cadence = tp.crankCadence;
            } else {
                if (tp.isPedometerCadenceSet())
                    p.cadence = tp.pedometerCadence;
            }

            if (tp.isPowerSet())
                p.power = tp.power;

            if (tp.isTemperatureSet())
                p.temperature = tp.temperature;


            // Negative step deltas are treated as unset. Points without steps keep no stepsDelta,
            // even though the running total continues past them.
            if (tp.pedometerStepDelta >= 0) {
                totalSteps = totalSteps + tp.pedometerStepDelta;
                p.stepsDelta = totalSteps;
            }


            segmentData.points.add(p);

        }


        return segmentData;
    }

    /**
     * Logs an upload failure. In debug builds, for HTTP errors, it also rebuilds the JSON request
     * body and writes it to a file so it can be shared. If is is null because building the request
     * failed, the dump throws and falls back to the plain log line.
     */
    static void logUploadFailure(String tag, String id, FitnessSyncerRequest<InsertResponse> is, IOException e) {
        Logs.logFormattedError(TAG, "%s failed", e, tag);
        if (AppUtils.isDebuggable() && e instanceof HttpResponseException) {
            try {
                com.google.api.client.http.json.JsonHttpContent content = (com.google.api.client.http.json.JsonHttpContent) is.buildHttpRequest().getContent();
                //Serialize the request content
                OutputStream stream = new ByteArrayOutputStream();
                content.writeTo(stream);
                String contentJson = stream.toString();
                stream.close();

                File dir = StorageUtils.getOrCreateDir("gliderun/tmp/share");
                // The file name combines the phase tag and the record key, so a new failure for
                // the same record overwrites the earlier dump.
                File f = new File(dir, "json_" + tag + "_" + id + ".err");
                OutputStream fstream = new FileOutputStream(f);
                StorageUtils.copyStream(new ByteArrayInputStream(contentJson.getBytes()), fstream);


                log("\t" + tag + " Upload failed.\n" + f.getAbsolutePath() + " cause:\n" + e.getMessage() + "\n");
            } catch (Exception ee) {
                //Dumping the request is best effort only
                log("\t" + tag + " Upload failed \n" + e.getMessage() + "\n");
            }
        } else {
            log("\t" + tag + " Upload failed \n" + e.getMessage() + "\n");
        }
    }

    /**
     * Builds the OAuth flow again, deletes the stored credential and clears the connected flag, so
     * the next synchronize has to authorize from scratch. It also clears connecting in case an
     * interrupted connect left it set.
     */
    public static final class ResetAuthorizationTask extends AsyncTask<Object, Object, Object> {
        final FitnessSyncerManagerService service;
        final FragmentManager manager;

        public ResetAuthorizationTask(FitnessSyncerManagerService service, FragmentManager manager) {
            this.service = service;
            this.manager = manager;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            try {
                List<String> scopes = new ArrayList<>();
                scopes.add("sources");
                service.oauthManager = OAuthClient.create(manager,
                        new ClientParametersAuthentication("YOUR_FITNESSSYNCER_CLIENT_ID", "YOUR_FITNESSSYNCER_CLIENT_SECRET"),
                        AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/") + "oauth/authorize?state=blabla",
                        AppSettings.getString2("fitnesssyncer_url", "https://www.fitnesssyncer.com/api/") + "oauth/access_token",
                        "http://redirect.example/fs",
                        scopes, "");
                String id = AppSettings.getPreferences().getString("fitnesssyncer.user.id", "NOT_SET");
                service.oauthManager.deleteCredential(id);
                connected = false;
            } catch (Exception e) {
                Logs.logException(TAG, e);
            } finally {
                connecting.set(false);
            }
            return null;
        }
    }

    /**
     * Hands the running service instance to local clients that bind to it.
     */
    public final class LocalBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return FitnessSyncerManagerService.this;
        }
    }

}
