/*
 * Connects the app to a Gliderun server and synchronizes local records with it in both directions,
 * as a bound Android service. connect resolves host and ports from settings or a subnet scan
 * (discoverServer), then probes the server's /me endpoint to choose the OAuth mode. It then
 * authorizes a stored user and builds serverApi. synchronize uses that API on a background
 * executor to reconcile the profile, nutrition, body metrics, equipment, sessions and track
 * periods by comparing each record's businessVersion with the server's summary pages. Progress
 * text goes into a static bounded log, and listeners are pinged through notifyUpdate and
 * notifyDone. The static flags connecting, synchronizing and connected order the two tasks: a sync
 * started while disconnected is queued via pendingCode and run by connect, and each sync run
 * clears connected when it ends.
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
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.repackaged.com.google.common.base.Preconditions;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.j256.ormlite.dao.CloseableIterator;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.EntityDeletion;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.net.HostScanner;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.GliderunServerApi;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.GliderunServerRequestSettings;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.ServerRequest;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.BodyMetricForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.EquipmentForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.NutritionForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.OperationResponseForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.SessionExtendedForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.SessionForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.SummaryPageForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.TrackPeriodExtendedForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.TrackPeriodForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.TrackPointForm;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.model.UserProfileForm;
import com.torrolix.and.gliderun.domain.service.net.oauth.OAuthClient;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Clients reach this instance through ServiceBinder.getService after binding, register
 * ServiceControl listeners, then call synchronize with an Activity so that a missing connection is
 * opened first.
 */
public class GliderunServerManagerService extends Service {
    static final String TAG = "GliderunServerManagerService";

    /**
     * True only after connect has built serverApi. It is static, so every instance and the static
     * isConnected see one value. resetConnected clears it at the end of each synchronize run, and
     * onDestroy clears it when no sync is running, so each sync run needs a fresh connect.
     */
    static boolean connected;

    /**
     * Shared progress text for all instances. It is created lazily by log() and capped there, and
     * getLog returns it as is, so it is null until the first log call.
     */
    private static StringBuilder log;

    /**
     * Guards connect with compareAndSet so only one connection task is queued at a time. The
     * task's finally block clears it whether setup succeeds or throws.
     */
    public static AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Guards synchronize so a second call made during a running sync returns without starting
     * another. It is cleared in that run's finally block.
     */
    private static AtomicBoolean synchronizing = new AtomicBoolean();

    /**
     * Set by synchronize when the server answers 401 or 400. The next connect reads it, clears it
     * and deletes the stored credential for the current user before authorizing again.
     */
    private static boolean authFailed;
    private final IBinder binder = new ServiceBinder();
    OAuthClient client;
    String host;
    String authHost;
    int port;
    int authPort;
    /**
     * Chosen by the /me probe in connect and passed as the last argument of
     * OAuthClient.createInternal. It is false whenever the probe fails.
     */
    boolean secure = false;
    private Credential credential;
    private GliderunServerApi serverApi;
    /**
     * Holds the HTTP status of the last HttpResponseException that aborted a sync. Only 401 and
     * 400 lead to further action, through authFailed.
     */
    private int statusCode;
    /**
     * Value 200 marks a sync requested while disconnected. synchronize sets it before calling
     * connect, and connect resets it to 0 and starts the sync once the connection is up.
     */
    private int pendingCode;
    /**
     * Created in onCreate, so listeners can be added only after the service is created. Every read
     * and write goes through synchronized methods, which keeps notifyUpdate from iterating while
     * add or remove changes the list.
     */
    private List<ServiceControl> listeners;
    /**
     * Both flags are re-read from preferences at the start of each sync run. Every create, update,
     * restore and delete branch below checks one of them before touching the server or the local
     * store.
     */
    private boolean download;
    private boolean upload;
    /**
     * Binding to SessionService made in onCreate and released in onDestroy. The track period merge
     * step uses its bound service to store track points.
     */
    private com.torrolix.and.service.binding.ServiceBinder<SessionService> sessionConnection;

    /**
     * Ignores a listener that is already registered, so each one gets a single start or stop call
     * per notification.
     */
    public final synchronized void addListener(ServiceControl listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Does the connection setup on a background task and returns at once. The task resolves host
     * and ports, probes the server type, creates the OAuth client, authorizes the stored user id
     * and builds serverApi. It then starts a sync queued by synchronize, if there is one. Failures
     * are written to the log rather than thrown to the caller.
     */
    private void connect(final FragmentManager manager) throws CancellationException {
        // If another connect task already holds the flag, nothing new is scheduled and the method
        // only notifies listeners below.
        if (connecting.compareAndSet(false, true)) {
            log("Connecting\n");

            notifyUpdate();

            // Runs on AppUtils.orderedExecutorH, the same executor used by synchronize, because
            // the setup makes blocking network calls that must stay off the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... args) {
                    try {
                        log("Server setup\n");
                        notifyUpdate();
                        // Ports come from preferences, with 7678 for the API and 7679 for the
                        // authorization server when unset.
                        port = AppSettings.getInt2("gliderun_server_port", 7678);
                        authPort = AppSettings.getInt2("gliderun_server_auth_port", 7679);

                        // When autodiscover is on, discoverServer scans previously found hosts and
                        // then the local subnet, and it may return null.
                        boolean autodiscover = AppSettings.getBoolean2("gliderun_server_autodiscover", false);
                        if (autodiscover) {
                            log("Server search...\n");
                            notifyUpdate();
                            host = discoverServer(port, "gliderun_server_address_history");
                        }
                        // Falls back to the configured address when discovery is off or found
                        // nothing. With autodiscover off, any host left from an earlier run is
                        // replaced.
                        if (!autodiscover || host == null) {
                            host = AppSettings.getString2("gliderun_server_address", null);
                        }

                        // The authorization endpoints are built on the same host as the API,
                        // differing only by port.
                        authHost = host;

                        // With no usable host, the IOException below is caught by this task's own
                        // catch block, logged, and connecting is cleared in finally. connected
                        // keeps its previous value.
                        if (StringUtils.isNullOrEmpty(host)) {
                            log("Download server from https://downloads.example/releases \n");
                            throw new IOException("Server not found address=" + (autodiscover ? "AUTO" : (StringUtils.isNotEmpty(host) ? host : "**UNDEFINED**")) + ", port=" + port + ", auth_port=" + authPort + ". Is server running?");
                        }

                        log("Server found at (" + host + ":" + port + ")\n" + "Checking type\n");
                        notifyUpdate();

                        // SyncHttpClient runs the GET on this thread and calls the handler before
                        // returning, so secure is settled before createInternal reads it a few
                        // lines later.
                        new com.loopj.android.http.SyncHttpClient().get("http://" + host + ":" + port + "/me", new com.loopj.android.http.AsyncHttpResponseHandler() {
                            @Override
                            public final void onSuccess(int statusCode2, org.apache.http.Header[] headers, byte[] responseBody) {
                                final String response = new String(responseBody);

                                // The mode is true only when the response body contains the exact
                                // text "name":"singleuser". Any other body leaves it false.
                                secure = response.contains("\"name\":\"singleuser\"");

                                log("Server type secure=" + (!secure) + "\n");

                                notifyUpdate();
                            }

                            @Override
                            public final void onFailure(int statusCode2, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                                log("Server type response failed " + statusCode2 + "  " + error + "\n");
                                notifyUpdate();

                                // Any failed probe, such as a non-2xx status or no answer, sets
                                // the mode to false.
                                secure = false;
                            }
                        });

                        // Requests read, write and openid scopes, with both endpoints under
                        // /uaa/oauth on authHost:authPort.
                        List<String> scopes = new ArrayList<String>();
                        scopes.add("read");
                        scopes.add("write");
                        scopes.add("openid");
                        client = OAuthClient.createInternal(manager, new ClientParametersAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"), "http://" + authHost + ":" + authPort + "/uaa/oauth/authorize", "http://" + authHost + ":" + authPort + "/uaa/oauth/token",
                                "http://app.example/fs", scopes, "",
                                new HttpRequestInitializer() {
                                    // Every token request carries an HTTP Basic header built from
                                    // client id and secret joined by a colon, UTF-8 encoded and
                                    // Base64 encoded.
                                    @Override
                                    public void initialize(HttpRequest request) throws IOException {
                                        // Basic authentication with the client credentials
                                        request.getHeaders().setAuthorization("Basic " + Base64.encodeBase64String(com.torrolix.and.util.StringUtils.getBytesUtf8(Preconditions.checkNotNull("YOUR_CLIENT_ID") + ":" + Preconditions.checkNotNull("YOUR_CLIENT_SECRET"))));
                                    }
                                },
                                secure);
                        // The user id is kept in shared preferences, and "NOT_SET" is used when
                        // none was saved.
                        String userId = AppSettings.getPreferences().getString("gliderunserver.user.id", "NOT_SET");
                        // After a 401 or 400 in a previous sync, the stored credential for this
                        // user is deleted before authorizing. The flag is cleared first, so this
                        // happens once per recorded failure.
                        if (authFailed) {
                            authFailed = false;
                            client.deleteCredential(userId);
                        }

                        // Waits for the authorization result, so this line can take as long as the
                        // user spends in the authorization flow shown through the FragmentManager.
                        credential = client.authorizeExplicitly(userId).getResult();

                        GliderunServerApi.ApiBuilder builder = new GliderunServerApi.ApiBuilder(OAuthClient.httpTransport, OAuthClient.jsonFactory, credential, "http://" + host + ":" + port).
                                withBasePath(getString(R.string.app_name)).
                                withObjectParser(new GliderunServerRequestSettings());
                        serverApi = new GliderunServerApi(builder);

                        log("Connection established\n");
                        // Set only after serverApi exists, so synchronize never runs its body with
                        // a missing API object.
                        connected = true;
                        //Check if  synchronize was queued and start synchronization
                        if (200 == pendingCode) {
                            pendingCode = 0;
                            synchronize(null, null);
                        }
                    } catch (Exception ex) {
                        Logs.logException(TAG, ex);
                        log(ex.getMessage());
                        log("\n");
                    } finally {
                        // Cleared in finally so a later connect can run even after an exception.
                        connecting.set(false);
                        notifyUpdate();
                    }

                    return null;
                }
            }.executeOnExecutor(AppUtils.orderedExecutorH);
        }
        // Runs even when no task was scheduled, so listeners can refresh their connecting state at
        // once.
        notifyUpdate();
    }

    /**
     * Starts one background sync run when connected. When not connected, it connects first only if
     * an Activity is given, and the queued sync then runs from connect. A null Activity while
     * disconnected does nothing.
     */
    public final void synchronize(Activity activity, FragmentManager fm) throws CancellationException {
        if (!connected) {
            if (activity != null) {
                pendingCode = 200;
                connect(fm);
            }
            return;
        }

        // A call made while a sync is already running returns without queuing anything.
        if (synchronizing.compareAndSet(false, true)) {
            log("Synchronizing started...\n");
            notifyUpdate();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... pParams) {
                    try {
                        //Client status
                        download = AppSettings.getBoolean2("synchronize_gliderun_download", false);
                        upload = AppSettings.getBoolean2("synchronize_gliderun_upload", false);
                        // Each block below fetches the full server state before changing anything,
                        // and an IOException during that fetch is rethrown and ends the whole run.
                        if (download || upload) {

                            {
                                //Profile
                                log("User profile\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // The profile is one record, so its two versions decide the
                                // direction. A server version below the local one uploads, and any
                                // other case, equal included, copies the server profile onto the
                                // local one. For example, server 3 and local 5 sends a PUT, while
                                // 5 and 5 downloads.
                                PersonalProfile pp = DataAccess.getInstance().getOrCreatePersonalProfile();
                                // Profile errors are not caught here, so a failure at this point
                                // ends the run through the outer catch blocks.
                                UserProfileForm upf = new ServerRequest<>(serverApi, "GET", "profile", null, UserProfileForm.class).execute();
                                if (upf.businessVersion < pp.businessVersion) {
                                    if (upload) {
                                        log("\t" + "PUT_UPDATE" + "\n");
                                        new ServerRequest<>(serverApi, "PUT", "profile", UserProfileForm.fromUserProfile(pp), OperationResponseForm.class).execute();
                                    }
                                } else {

                                    if (download) {
                                        log("\t" + "GET_UPDATE" + "\n");
                                        UserProfileForm.copyToUserProfile(upf, pp);
                                        DataAccess.getInstance().savePersonalProfile(pp, false);
                                    }
                                }
                            }

                            {
                                //Nutrition: server versions must be loaded first to be able to manage deletions
                                log("Nutrition" + "\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // Maps each server id to its businessVersion, collected from every
                                // summary page. Page 0 gives totalPages, and pages 1 up to
                                // totalPages minus 1 follow, so totalPages 3 fetches pages 0, 1
                                // and 2.
                                Map<String, Long> sfVersions = new HashMap<>();
                                try {
                                    SummaryPageForm spf = serverApi.getNutritionSummaryPage(0);
                                    SummaryPageForm.putVersions(spf, sfVersions);
                                    for (int page = 1; page < spf.totalPages; page++) {
                                        spf = serverApi.getNutritionSummaryPage(page);
                                        SummaryPageForm.putVersions(spf, sfVersions);
                                    }
                                } catch (IOException ex) {
                                    log("\t" + "GET_SERVER_STATE" + " failed. Abort!" + "\n");
                                    throw ex;
                                } finally {
                                    notifyUpdate();
                                }
                                // processedSet holds server ids already matched to a local row,
                                // and deletedSet holds ids deleted on the server in this run. The
                                // GET_CREATE pass below skips both.
                                Set<String> processedSet = new HashSet<>();
                                Set<String> deletedSet = new HashSet<>();
                                CloseableIterator<Nutrition> it = DataAccess.getInstance().iterateNutritions();
                                try {
                                    while (it.hasNext()) {
                                        Nutrition et = it.next();
                                        try {
                                            String sid = et.gliderunSyncId;
                                            // A null sync id means the row was never sent. The
                                            // create call returns the server id, which is stored
                                            // on the row and in processedSet.
                                            if (sid == null) { //Never synced
                                                if (upload) {
                                                    log("\t" + "PUT_CREATE" + ":" + (et).date + "\n");
                                                    et.gliderunSyncId = serverApi.createNutrition(NutritionForm.fromNutrition(et)).id;
                                                    // The sync date is stamped three seconds after the
                                                    // current time. The EPOCH_DATE check below relies on
                                                    // this date never being EPOCH_DATE after a
                                                    // successful exchange.
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveNutrition(et, false);
                                                    processedSet.add(et.gliderunSyncId);
                                                }
                                            } else {
                                                processedSet.add(et.gliderunSyncId);
                                                long bv = et.businessVersion;
                                                Long pbv = sfVersions.get(sid);
                                                // Absence from the server is read two ways. If the
                                                // row's sync date is EPOCH_DATE, which the failure
                                                // handler below writes, the row is created again
                                                // with a new id. Otherwise the server is taken to
                                                // have deleted it, and the local row is deleted.
                                                if (pbv == null) {//Not in server
                                                    if (DataAccess.EPOCH_DATE.equals(et.gliderunSyncDate)) {
                                                        if (upload) {
                                                            log("\t" + "PUT_RESTORE" + ":" + (et).date + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            et.gliderunSyncId = serverApi.createNutrition(NutritionForm.fromNutrition(et)).id;
                                                            et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                            DataAccess.getInstance().saveNutrition(et, false);
                                                        }
                                                    } else {//Deleted in server
                                                        if (download) {
                                                            log("\t" + "GET_DELETE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            DataAccess.getInstance().deleteNutrition(et);
                                                        }
                                                    }
                                                } else if (bv > pbv) {
                                                    if (upload) {
                                                        log("\t" + "PUT_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        NutritionForm nf = NutritionForm.fromNutrition(et);
                                                        new ServerRequest<>(serverApi, "PUT", "nutritions/" + nf.id, nf, OperationResponseForm.class).execute();
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveNutrition(et, false);
                                                    }
                                                } else if (pbv > bv) {
                                                    if (download) {
                                                        log("\t" + "GET_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        NutritionForm nf = serverApi.getNutrition(sid);
                                                        NutritionForm.copyToNutrition(nf, et);
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveNutrition(et, false);
                                                    }
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + " " + et.gliderunSyncId + " Cont" + "\n");

                                            et.gliderunSyncDate = DataAccess.EPOCH_DATE;
                                            DataAccess.getInstance().saveNutrition(et, false);
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    // Closes the database cursor even when the loop is left by an
                                    // exception.
                                    it.closeQuietly();
                                }

                                //GET_DELETE REMOTE : Base on the client sync deletes to detect delete and compare with delete version
                                CloseableIterator<EntityDeletion> sdit = DataAccess.getInstance().iterateSyncRecordsByType("Nutrition");
                                try {
                                    while (sdit.hasNext()) {
                                        EntityDeletion sd = sdit.next();
                                        try {
                                            String sid = sd.entityId;
                                            Long pvbv = sfVersions.get(sid);
                                            // If the server no longer has the id, there is nothing
                                            // to delete and the record is dropped. In this block
                                            // that happens regardless of the upload flag.
                                            if (pvbv == null) {
                                                log("\t" + "NOP_DELETE" + ":" + sid + "\n");
                                                DataAccess.getInstance().deleteSyncRecord(sd);
                                                continue;
                                            } else if (pvbv > sd.businessVersion) {
                                                if (download) {
                                                    log("\t" + "GET_RESTORE" + ":" + sid + "\n");
                                                    NutritionForm nf = serverApi.getNutrition(sid);
                                                    Nutrition et = new Nutrition();
                                                    NutritionForm.copyToNutrition(nf, et);
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveNutrition(et, false);

                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            } else {
                                                if (upload) {
                                                    log("\t" + "PUT_DELETE" + ":" + sid + "\n");
                                                    new ServerRequest<>(serverApi, "DELETE", "nutritions/" + sid, null, OperationResponseForm.class).execute();
                                                    // Marks the id so the GET_CREATE pass does not fetch
                                                    // the record just deleted from the server.
                                                    deletedSet.add(sid);
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + " " + sd.entityId + " Cont" + "\n");
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    sdit.closeQuietly();
                                }

                                // Server ids that match no local row and were not deleted in this
                                // run are fetched and saved as new local rows.
                                if (download) {
                                    for (String sid : sfVersions.keySet()) //GET_CREATE SERVICE: //Not processed & not deleted: Get from service
                                    {
                                        if (!deletedSet.contains(sid) && !processedSet.contains(sid)) {
                                            try {
                                                log("\t" + "GET_CREATE" + ":" + sid + "\n");
                                                NutritionForm nf = serverApi.getNutrition(sid);
                                                Nutrition nutrtion = new Nutrition();
                                                NutritionForm.copyToNutrition(nf, nutrtion);
                                                nutrtion.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveNutrition(nutrtion, false);
                                            } catch (IOException ex) {
                                                log("\t" + "Failed" + " " + sid + " Cont" + "\n");
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                //BodyMetrics
                                log("BodyMetrics process\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // Body metrics follow the same steps as nutrition: full server
                                // state, then local rows, then local deletion records, then
                                // server-only records. They use the body_metrics paths and
                                // measurement storage.
                                Map<String, Long> sfVersions = new HashMap<>();
                                try {
                                    SummaryPageForm spf = serverApi.getBodyMetricSummaryPage(0);
                                    SummaryPageForm.putVersions(spf, sfVersions);
                                    for (int page = 1; page < spf.totalPages; page++) {
                                        spf = serverApi.getBodyMetricSummaryPage(page);
                                        SummaryPageForm.putVersions(spf, sfVersions);
                                    }
                                } catch (IOException ex) {
                                    log("\t" + "GET_SERVER_STATE" + " failed. Abort!" + "\n");
                                    throw ex;
                                } finally {
                                    notifyUpdate();
                                }
                                // The sets are rebuilt per block because ids are only compared
                                // within one entity type.
                                Set<String> processedSet = new HashSet<>();
                                Set<String> deletedSet = new HashSet<>();
                                CloseableIterator<PersonalProfileMeasurement> it = DataAccess.getInstance().iterateMeasurements();
                                try {
                                    while (it.hasNext()) {
                                        PersonalProfileMeasurement et = it.next();
                                        try {
                                            String sid = et.gliderunSyncId;
                                            if (sid == null) { //Never synced
                                                if (upload) {
                                                    log("\t" + "PUT_CREATE" + ":" + (et).date + "\n");
                                                    // The new server id is recorded in processedSet
                                                    // right after the create, as in the nutrition block.
                                                    et.gliderunSyncId = serverApi.createBodyMetric(BodyMetricForm.fromMeasurement(et)).id;
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveMeasurement(et, false);
                                                    processedSet.add(et.gliderunSyncId);
                                                }
                                            } else {
                                                processedSet.add(et.gliderunSyncId);
                                                long bv = et.businessVersion;
                                                Long pbv = sfVersions.get(sid);
                                                if (pbv == null) {//Not in server
                                                    if (DataAccess.EPOCH_DATE.equals(et.gliderunSyncDate)) {
                                                        if (upload) {
                                                            log("\t" + "PUT_RESTORE" + ":" + (et).date + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            et.gliderunSyncId = serverApi.createBodyMetric(BodyMetricForm.fromMeasurement(et)).id;
                                                            et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                            DataAccess.getInstance().saveMeasurement(et, false);
                                                        }
                                                    } else {//Deleted in server
                                                        if (download) {
                                                            log("\t" + "GET_DELETE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            DataAccess.getInstance().deleteMeasurement(et);
                                                        }
                                                    }
                                                } else if (bv > pbv) {
                                                    if (upload) {
                                                        log("\t" + "PUT_UPDATE" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        BodyMetricForm nf = BodyMetricForm.fromMeasurement(et);
                                                        new ServerRequest<>(serverApi, "PUT", "body_metrics/" + nf.id, nf, OperationResponseForm.class).execute();
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveMeasurement(et, false);
                                                    }
                                                } else if (pbv > bv) {
                                                    if (download) {
                                                        log("\t" + "GET_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        BodyMetricForm nf = serverApi.getBodyMetric(sid);
                                                        BodyMetricForm.copyToMeasurement(nf, et);
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveMeasurement(et, false);
                                                    }
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + " " + et.gliderunSyncId + " Cont" + "\n");
                                            // EPOCH_DATE makes the next run re-create the
                                            // measurement if the server lacks it, rather than
                                            // delete it locally.
                                            et.gliderunSyncDate = DataAccess.EPOCH_DATE;
                                            DataAccess.getInstance().saveMeasurement(et, false);
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    it.closeQuietly();
                                }

                                //GET_DELETE REMOTE : Base on the client sync deletes to detect delete and compare with delete version
                                CloseableIterator<EntityDeletion> sdit = DataAccess.getInstance().iterateSyncRecordsByType("PersonalProfileMeasurement");
                                try {
                                    while (sdit.hasNext()) {
                                        EntityDeletion sd = sdit.next();
                                        try {
                                            String sid = sd.entityId;
                                            Long pvbv = sfVersions.get(sid);
                                            if (pvbv == null) {
                                                // Here an orphan deletion record is dropped only
                                                // when uploads are on. With uploads off it stays for
                                                // a later run.
                                                if (upload) {
                                                    log("\t" + "NOP_DELETE" + ":" + sid + "\n");
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                                continue;
                                            } else if (pvbv > sd.businessVersion) {
                                                if (download) {
                                                    log("\t" + "GET_RESTORE" + ":" + sid + "\n");
                                                    BodyMetricForm nf = serverApi.getBodyMetric(sid);
                                                    PersonalProfileMeasurement et = new PersonalProfileMeasurement();
                                                    BodyMetricForm.copyToMeasurement(nf, et);
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveMeasurement(et, false);

                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            } else {
                                                if (upload) {
                                                    log("\t" + "PUT_DELETE" + ":" + sid + "\n");
                                                    new ServerRequest<>(serverApi, "DELETE", "body_metrics/" + sid, null, OperationResponseForm.class).execute();
                                                    deletedSet.add(sid);
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + " " + sd.entityId + " Cont" + "\n");
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    sdit.closeQuietly();
                                }

                                //GET_CREATE SERVICE: Create element that is not processed
                                if (download) {
                                    for (String sid : sfVersions.keySet())
                                    //Not processed & not deleted: Get from service
                                    {
                                        if (!deletedSet.contains(sid) && !processedSet.contains(sid)) {
                                            try {
                                                log("\t" + "GET_CREATE" + ":" + sid + "\n");
                                                BodyMetricForm nf = serverApi.getBodyMetric(sid);
                                                PersonalProfileMeasurement nutrtion = new PersonalProfileMeasurement();
                                                BodyMetricForm.copyToMeasurement(nf, nutrtion);
                                                nutrtion.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveMeasurement(nutrtion, false);
                                            } catch (IOException ex) {
                                                log("\t" + "Failed" + " " + sid + " Cont" + "\n");
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    }
                                }
                            }

                            {
                                //EQUIPMENTS GET PAGES FOR VERSION
                                log("Equipments process\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // Equipment uses the same pagination. An IOException while reading
                                // the summary pages aborts the whole run.
                                Map<String, Long> sfVersions = new HashMap<>();
                                try {
                                    SummaryPageForm spf = serverApi.getEquipmentSummaryPage(0);
                                    SummaryPageForm.putVersions(spf, sfVersions);
                                    for (int page = 1; page < spf.totalPages; page++) {
                                        spf = serverApi.getEquipmentSummaryPage(page);
                                        SummaryPageForm.putVersions(spf, sfVersions);
                                    }
                                } catch (IOException ex) {
                                    log("\t" + "GET_SERVER_STATE" + " failed. Abort!" + "\n");
                                    throw ex;
                                } finally {
                                    notifyUpdate();
                                }
                                Set<String> processedSet = new HashSet<>();
                                Set<String> deletedSet = new HashSet<>();
                                CloseableIterator<Equipment> it = DataAccess.getInstance().iterateEquipments();
                                try {
                                    while (it.hasNext()) {
                                        Equipment et = it.next();
                                        try {
                                            String sid = et.gliderunSyncId;
                                            // The id is recorded before the branch, so for a
                                            // never-synced row the set receives null, which
                                            // matches no server id in the later pass.
                                            processedSet.add(et.gliderunSyncId);
                                            if (sid == null) { //Never synced
                                                if (upload) {
                                                    log("\t" + "PUT_CREATE" + ":" + (et).name + "\n");
                                                    et.gliderunSyncId = serverApi.createEquipment(EquipmentForm.fromEquipment(et)).id;
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveEquipment(et, false);
                                                }
                                            } else {
                                                long bv = et.businessVersion;
                                                Long pbv = sfVersions.get(sid);
                                                if (pbv == null) {//Not in server
                                                    // A row with EPOCH_DATE, left by an earlier failed
                                                    // exchange, is re-created on the server under a new
                                                    // id. Any other row missing from the server is
                                                    // deleted locally when downloads are on.
                                                    if (DataAccess.EPOCH_DATE.equals(et.gliderunSyncDate)) {
                                                        if (upload) {
                                                            log("\t" + "PUT_RESTORE" + ":" + (et).name + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            et.gliderunSyncId = serverApi.createEquipment(EquipmentForm.fromEquipment(et)).id;
                                                            et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                            DataAccess.getInstance().saveEquipment(et, false);
                                                        }
                                                    } else {
                                                        if (download) {//Deleted in server
                                                            log("\t" + "GET_DELETE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                            et.gliderunSyncId = null;
                                                            DataAccess.getInstance().deleteEquipment(et);
                                                        }
                                                    }
                                                } else if (bv > pbv) {
                                                    if (upload) {
                                                        log("\t" + "PUT_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        EquipmentForm nf = EquipmentForm.fromEquipment(et);
                                                        new ServerRequest<>(serverApi, "PUT", "equipments/" + nf.id, nf, OperationResponseForm.class).execute();
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveEquipment(et, false);
                                                    }
                                                } else if (pbv > bv) {
                                                    if (download) {
                                                        log("\t" + "GET_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        EquipmentForm nf = serverApi.getEquipment(sid);
                                                        EquipmentForm.copyToEquipment(nf, et);
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveEquipment(et, false);
                                                    }
                                                }
                                            }
                                        } catch (IOException ex) {
                                            // The row is marked with EPOCH_DATE so a later run can
                                            // tell an interrupted exchange from a deletion on the
                                            // server.
                                            log("\t" + "Failed" + ":" + et.gliderunSyncId + " Cont" + "\n");
                                            et.gliderunSyncDate = DataAccess.EPOCH_DATE;
                                            DataAccess.getInstance().saveEquipment(et, false);
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    it.closeQuietly();
                                }

                                //GET_DELETE REMOTE : Base on the client sync deletes to detect delete and compare with delete version
                                CloseableIterator<EntityDeletion> sdit = DataAccess.getInstance().iterateSyncRecordsByType("Equipment");
                                try {
                                    while (sdit.hasNext()) {
                                        EntityDeletion sd = sdit.next();
                                        try {
                                            String sid = sd.entityId;
                                            Long pvbv = sfVersions.get(sid);
                                            if (pvbv == null) {
                                                if (upload) {
                                                    log("\t" + "NOP_DELETE" + ":" + sid + "\n");
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                                continue;
                                            } else if (pvbv > sd.businessVersion) {
                                                if (download) {
                                                    log("\t" + "GET_RESTORE" + ":" + sid + "\n");
                                                    EquipmentForm nf = serverApi.getEquipment(sid);
                                                    Equipment et = new Equipment();
                                                    EquipmentForm.copyToEquipment(nf, et);
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveEquipment(et, false);

                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            } else {
                                                if (upload) {
                                                    log("\t" + "PUT_DELETE" + ":" + sid + "\n");
                                                    new ServerRequest<>(serverApi, "DELETE", "equipments/" + sid, null, OperationResponseForm.class).execute();
                                                    deletedSet.add(sid);
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + ":" + sd.entityId + " Cont" + "\n");
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    sdit.closeQuietly();
                                }

                                //GET_CREATE SERVICE: Create element that is not processed
                                if (download) {
                                    for (String sid : sfVersions.keySet()) {
                                        if (!deletedSet.contains(sid) && !processedSet.contains(sid)) {
                                            try {
                                                log("\t" + "GET_CREATE" + ":" + sid + "\n");

                                                EquipmentForm nf = serverApi.getEquipment(sid);
                                                Equipment nutrtion = new Equipment();
                                                EquipmentForm.copyToEquipment(nf, nutrtion);
                                                nutrtion.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                DataAccess.getInstance().saveEquipment(nutrtion, false);
                                            } catch (IOException ex) {
                                                log("\t" + "Failed" + ":" + sid + " Cont" + "\n");
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    }
                                }
                            }

                            {

                                log("Sessions process\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // The session summary pages are read first, as for the other
                                // entity types. A failure aborts the run.
                                Map<String, Long> sfVersions = new HashMap<>();
                                try {
                                    SummaryPageForm spf = serverApi.getSessionSummaryPage(0);
                                    SummaryPageForm.putVersions(spf, sfVersions);
                                    for (int page = 1; page < spf.totalPages; page++) {
                                        spf = serverApi.getSessionSummaryPage(page);
                                        SummaryPageForm.putVersions(spf, sfVersions);
                                    }
                                } catch (IOException ex) {
                                    log("\t" + "GET_SERVER_STATE" + " failed. Abort!" + "\n");
                                    throw ex;
                                } finally {
                                    notifyUpdate();
                                }

                                Set<String> processedSet = new HashSet<>();
                                Set<String> deletedSet = new HashSet<>();
                                // Only the activities returned by iterateActivitiesForSync take
                                // part. Each is created, updated, restored or deleted by the same
                                // version rules as the other types.
                                CloseableIterator<TrackActivity> it = DataAccess.getInstance().iterateActivitiesForSync();
                                try {
                                    while (it.hasNext()) {
                                        TrackActivity et = it.next();
                                        try {
                                            String sid = et.gliderunSyncId;
                                            processedSet.add(et.gliderunSyncId);
                                            if (sid == null) { //Never synced
                                                if (upload) {
                                                    log("\t" + "PUT_CREATE" + ":" + (et).name + "\n");
                                                    notifyUpdate();
                                                    // The extended form carries the whole session, and
                                                    // the returned id becomes the row's sync id.
                                                    et.gliderunSyncId = serverApi.createSession(SessionExtendedForm.fromSession(et)).id;
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveTrackActivity(et, false);
                                                }
                                            } else {
                                                long bv = et.businessVersion;
                                                Long pbv = sfVersions.get(sid);
                                                if (pbv == null) {//Not in server
                                                    if (DataAccess.EPOCH_DATE.equals(et.gliderunSyncDate)) {
                                                        if (upload) {
                                                            log("\t" + "PUT_RESTORE" + ":" + (et).name + "|" + et.businessVersion + "\n");
                                                            notifyUpdate();
                                                            et.gliderunSyncId = null;
                                                            et.gliderunSyncId = serverApi.createSession(SessionExtendedForm.fromSession(et)).id;
                                                            et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                            DataAccess.getInstance().saveTrackActivity(et, false);
                                                        }
                                                    } else {
                                                        if (download) {
                                                            log("\t" + "GET_DELETE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                            notifyUpdate();
                                                            et.gliderunSyncId = null;
                                                            DataAccess.getInstance().deleteTrackActivity(et);
                                                        }
                                                    }
                                                } else if (bv > pbv) {
                                                    if (upload) {
                                                        log("\t" + "PUT_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        notifyUpdate();
                                                        SessionExtendedForm nf = SessionExtendedForm.fromSession(et);
                                                        // Updates go to sessions_extended/{id}, while
                                                        // deletions below use sessions/{id}.
                                                        new ServerRequest<>(serverApi, "PUT", "sessions_extended/" + nf.id, nf, OperationResponseForm.class).execute();
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveTrackActivity(et, false);
                                                    }
                                                } else if (pbv > bv) {
                                                    if (download) {
                                                        log("\t" + "GET_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        notifyUpdate();
                                                        SessionExtendedForm nf = serverApi.getSession(sid);
                                                        // saveSession replaces the local session with the
                                                        // server copy, including its periods and points, in
                                                        // one batch.
                                                        saveSession(nf, et);
                                                    }
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + ": " + et.gliderunSyncId + " Cont" + "\n");
                                            // EPOCH_DATE marks an activity whose exchange failed,
                                            // so a later run restores it on the server rather than
                                            // deleting it.
                                            et.gliderunSyncDate = DataAccess.EPOCH_DATE;
                                            DataAccess.getInstance().saveTrackActivity(et, false);
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    it.closeQuietly();
                                }

                                //GET_DELETE REMOTE : Base on the client sync deletes to detect delete and compare with delete version
                                CloseableIterator<EntityDeletion> sdit = DataAccess.getInstance().iterateSyncRecordsByType("TrackActivity");
                                try {
                                    while (sdit.hasNext()) {
                                        EntityDeletion sd = sdit.next();
                                        try {
                                            String sid = sd.entityId;
                                            Long pvbv = sfVersions.get(sid);
                                            // With no server copy, the deletion record is dropped
                                            // only when uploads are on.
                                            if (pvbv == null) {
                                                if (upload) {
                                                    log("\t" + "NOP_DELETE" + ":" + sid + "\n");
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            } else if (pvbv > sd.businessVersion) {
                                                if (download) {
                                                    log("\t" + "GET_RESTORE" + ":" + sid + "\n");
                                                    notifyUpdate();
                                                    SessionExtendedForm nf = serverApi.getSession(sid);
                                                    TrackActivity et = new TrackActivity();
                                                    saveSession(nf, et);
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            } else {
                                                if (upload) {
                                                    log("\t" + "PUT_DELETE" + ":" + sid + "\n");
                                                    notifyUpdate();
                                                    new ServerRequest<>(serverApi, "DELETE", "sessions/" + sid, null, OperationResponseForm.class).execute();
                                                    deletedSet.add(sid);
                                                    DataAccess.getInstance().deleteSyncRecord(sd);
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + ":" + sd.entityId + " Cont" + "\n");
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    sdit.closeQuietly();
                                }

                                //GET_CREATE SERVICE: Create element that is not processed
                                if (download) {
                                    for (String sid : sfVersions.keySet())
                                    //Not processed & not deleted: Get from service
                                    {
                                        if (!deletedSet.contains(sid) && !processedSet.contains(sid)) {
                                            try {
                                                log("\t" + "GET_UPDATE" + ":" + sid + "\n");
                                                SessionExtendedForm nf = serverApi.getSession(sid);
                                                TrackActivity TrackActivity = new TrackActivity();
                                                saveSession(nf, TrackActivity);
                                            } catch (IOException ex) {
                                                log("\t" + "Failed" + ":" + sid + " Cont" + "\n");
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    }
                                }
                            }

                            {//TPs
                                log("TrackPeriods process\n");
                                log("\t" + "GET_SERVER_STATE" + "\n");
                                notifyUpdate();
                                // Period ids and versions come from the period summary pages, with
                                // the same abort on failure.
                                Map<String, Long> sfVersions = new HashMap<>();
                                try {
                                    SummaryPageForm spf = serverApi.getPeriodSummaryPage(0);
                                    SummaryPageForm.putVersions(spf, sfVersions);
                                    for (int page = 1; page < spf.totalPages; page++) {
                                        spf = serverApi.getPeriodSummaryPage(page);
                                        SummaryPageForm.putVersions(spf, sfVersions);
                                    }
                                } catch (IOException ex) {
                                    log("\t" + "GET_SERVER_STATE" + " failed. Abort!" + "\n");
                                    throw ex;
                                } finally {
                                    notifyUpdate();
                                }
                                Set<String> processedSet = new HashSet<>();
                                Set<String> deletedSet = new HashSet<>();
                                // Creates the global activity if it is missing, so the periods
                                // iterated next and the periods created below both belong to it.
                                TrackActivity globalActivity = DataAccess.getInstance().getOrCreateGlobalActivity();
                                CloseableIterator<TrackSegment> it = DataAccess.getInstance().getGlobalActivity().trackPeriods.closeableIterator();
                                try {
                                    while (it.hasNext()) {
                                        TrackSegment et = it.next();
                                        try {
                                            String sid = et.gliderunSyncId;

                                            //Bad entity (start date not truncated): Delete
                                            if (upload) {
                                                try {
                                                    if (!et.dateStart.equals(org.apache.commons.lang3.time.DateUtils.truncate(et.dateStart, java.util.Calendar.DATE))) {
                                                        if (sfVersions.get(sid) != null && et.gliderunSyncId != null) {
                                                            log("\t" + "PUT_DELETE_BAD" + ":" + et.dateStart + ")\n");
                                                            notifyUpdate();
                                                            new ServerRequest<>(serverApi, "DELETE", "periods/" + sid, null, OperationResponseForm.class).execute();
                                                        }
                                                        DataAccess.getInstance().deletePeriodById(et.id);
                                                        continue;
                                                    }
                                                } catch (Exception e) {
                                                    Logs.logException(TAG, e);
                                                    log("\t" + "Failed" + ":" + sid + " Cont" + "\n");
                                                    continue;
                                                } finally {
                                                    notifyUpdate();
                                                }
                                            }
                                            // Periods that survive the check are recorded by sync
                                            // id, null included, before the usual version
                                            // comparison.
                                            processedSet.add(et.gliderunSyncId);
                                            if (sid == null) { //Never synced
                                                if (upload) {
                                                    log("\t" + "PUT_CREATE" + ":" + (et).dateStart + ")\n");
                                                    notifyUpdate();
                                                    et.gliderunSyncId = serverApi.createPeriod(TrackPeriodExtendedForm.fromTrackPeriod(et)).id;
                                                    et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                    DataAccess.getInstance().saveTrackSegment(et, false);
                                                }
                                            } else {
                                                long bv = et.businessVersion;
                                                Long pbv = sfVersions.get(sid);
                                                if (pbv == null) {//Not in server
                                                    if (DataAccess.EPOCH_DATE.equals(et.gliderunSyncDate)) {
                                                        if (upload) {
                                                            log("\t" + "PUT_RESTORE" + ":" + (et).dateStart + "|" + et.businessVersion + "\n");
                                                            notifyUpdate();
                                                            et.gliderunSyncId = null;
                                                            et.gliderunSyncId = serverApi.createPeriod(TrackPeriodExtendedForm.fromTrackPeriod(et)).id;
                                                            et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                            DataAccess.getInstance().saveTrackSegment(et, false);
                                                        }
                                                    } else {
                                                        // Unlike the other types, a period missing from the
                                                        // server is deleted locally only when downloads are
                                                        // on and its start time is not midnight-aligned.
                                                        // Aligned periods are kept.
                                                        if (download && !et.dateStart.equals(org.apache.commons.lang3.time.DateUtils.truncate(et.dateStart, java.util.Calendar.DATE))) {
                                                            log("\t" + "GET_DELETE_NOP" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                            notifyUpdate();
                                                            DataAccess.getInstance().deletePeriodById(et.id);
                                                        }
                                                    }
                                                } else if (bv > pbv) {
                                                    if (upload) {
                                                        log("\t" + "PUT_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        notifyUpdate();
                                                        TrackPeriodExtendedForm nf = TrackPeriodExtendedForm.fromTrackPeriod(et);
                                                        new ServerRequest<>(serverApi, "PUT", "periods_extended/" + nf.id, nf, OperationResponseForm.class).execute();
                                                        et.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveTrackSegment(et, false);
                                                    }
                                                } else if (pbv > bv) {
                                                    if (download) {
                                                        log("\t" + "GET_UPDATE" + ":" + et.gliderunSyncId + "|" + et.businessVersion + "\n");
                                                        notifyUpdate();
                                                        TrackPeriodExtendedForm nf = serverApi.getPeriod(sid);
                                                        // saveTrackPeriod overwrites the segment and
                                                        // recreates its track points from the server form in
                                                        // one batch.
                                                        saveTrackPeriod(nf, et);
                                                    }
                                                }
                                            }
                                        } catch (IOException ex) {
                                            log("\t" + "Failed" + ":" + et.gliderunSyncId + " Cont" + "\n");
                                            // A failed exchange leaves the period marked with
                                            // EPOCH_DATE for the restore rule on the next run.
                                            et.gliderunSyncDate = DataAccess.EPOCH_DATE;
                                            DataAccess.getInstance().saveTrackSegment(et, false);
                                        } finally {
                                            notifyUpdate();
                                        }
                                    }
                                } finally {
                                    it.closeQuietly();
                                }

                                //GET_CREATE SERVICE: TrackPeriod does not use sync entity deletes
                                if (download) {
                                    for (String sid : sfVersions.keySet()) //Not processed & not deleted: Get from service
                                    {
                                        if (!deletedSet.contains(sid) && !processedSet.contains(sid)) {
                                            try {
                                                TrackPeriodExtendedForm nf = serverApi.getPeriod(sid);
                                                // Server periods are matched to local ones by start
                                                // date within the global activity, parsed from the
                                                // ISO 8601 text in the form.
                                                Date dateStart = org.codehaus.jackson.map.util.ISO8601Utils.parse(nf.dateStart);
                                                TrackSegment trackPeriod = DataAccess.getInstance().getSegmentByDateStart(dateStart, globalActivity);
                                                // With no local period at that start, a new segment
                                                // is attached to the global activity and filled from
                                                // the server form.
                                                if (trackPeriod == null) {
                                                    log("\t" + "GET_UPDATE" + ":" + sid + "\n");
                                                    notifyUpdate();
                                                    //Not sync: Create in client
                                                    TrackSegment et = new TrackSegment();
                                                    et.session = globalActivity;
                                                    saveTrackPeriod(nf, et);
                                                } else {
                                                    // A local period at the same start that already has
                                                    // a different server id is left alone and only
                                                    // logged.
                                                    if (trackPeriod.gliderunSyncId != null) {
                                                        log("\t" + "GET_UPDATE_INCONSISTENT_IGNORE" + ":" + sid + "\n");
                                                        notifyUpdate();
                                                    } else {
                                                        log("\t" + "GET_UPDATE_MERGE" + ":" + sid + "\n");
                                                        notifyUpdate();
                                                        TrackPeriodForm.copyToTrackPeriod(nf, trackPeriod);
                                                        trackPeriod.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                                                        DataAccess.getInstance().saveTrackSegment(trackPeriod, false);
                                                        List<TrackPoint> trackPoints = new ArrayList<>();
                                                        for (TrackPointForm tp : nf.trackPoints) {

                                                            trackPoints.add(TrackPointForm.toTrackPoint(tp));
                                                        }
                                                        sessionConnection.service.saveTrackPoints(globalActivity, trackPoints);
                                                    }
                                                }
                                            } catch (IOException ex) {
                                                log("\t" + "Failed" + ":" + sid + " Cont" + "\n");
                                            } finally {
                                                notifyUpdate();
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Logs the reason when both directions are off, and the run still
                            // finishes through the finally block.
                            log("Upload and Download is disabled in preferences. Enable to send and/or receive data. \n");
                        }
                        log("Synchronize finished:\n");
                        notifyUpdate();
                    } catch (HttpResponseException ex) {
                        Logs.logFormattedError(TAG, "doSynchronize " + "HTTP ", ex);

                        log("Synchronize failed. Aborting reason:\n");
                        statusCode = ex.getStatusCode();
                        // Only 401 and 400 mark the credential as bad, which makes the next
                        // connect delete it before authorizing.
                        if (statusCode == 401 || statusCode == 400) {
                            authFailed = true;
                        }
                        log("[#" + statusCode + "] " + ex.getMessage());
                        notifyUpdate();
                        log("\n");
                        notifyUpdate();
                    } catch (Exception ex) {
                        Logs.logFormattedError(TAG, "doSynchronize", ex);

                        log("Synchronize failed. Aborting reason:\n");
                        log(ex.getMessage());
                        log("\n");
                        notifyUpdate();
                    } finally {
                        synchronizing.set(false);
                        notifyUpdate();
                        notifyDone();
                        resetConnected();
                    }
                    return null;
                }
            }.executeOnExecutor(AppUtils.orderedExecutorH);
        }
    }

    /**
     * Appends to the shared text. Once it passes 10000 characters, everything before index 5000 is
     * dropped. For example, a length of 10040 leaves the last 5040 characters. The method is
     * static and unsynchronized, and the connect and sync tasks call it.
     */
    public static void log(String log2) {
        if (log == null) {
            log = new StringBuilder();
        }
        log.append(log2);
        if (log.length() > 10000) {
            log = new StringBuilder(log.subSequence(5000, log.length()));
        }
    }

    /**
     * Returns the live builder rather than a copy, and null before the first log call.
     */
    public static StringBuilder getLog() {
        return log;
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
     * Calls start on every registered listener and holds the instance lock, so add and remove wait
     * until the loop ends. It is called from both background tasks.
     */
    public final synchronized void notifyUpdate() {

        for (ServiceControl listener : listeners) {
            listener.start();
        }
    }

    /**
     * Sent once at the end of each sync run, after the final notifyUpdate.
     */
    public final synchronized void notifyDone() {
        for (ServiceControl listener : listeners) {
            listener.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up the listener list and the SessionService binding. The empty onServiceBound means the
     * binding's service field is read later, when track points are merged.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        listeners = new ArrayList<>();

        sessionConnection = new com.torrolix.and.service.binding.ServiceBinder<SessionService>(SessionService.class, this) {
            @Override
            public final void onServiceBound(SessionService service2) {
            }
        };
    }

    /**
     * Clears the static flag and tells listeners, so their connection state can change at once.
     */
    private void resetConnected() {
        connected = false;
        notifyUpdate();
    }

    /**
     * Leaves the connection flag alone while a sync runs, since that run's finally block clears
     * it. The SessionService binding is always released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!synchronizing.get()) {
            resetConnected();
        }

        sessionConnection.unbind(this);
    }

    /**
     * Removing a listener that was never added has no effect.
     */
    public final synchronized void removeListener(ServiceControl listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces a local activity with the server's copy inside one DataAccess batch. The activity
     * is saved before its periods so each new segment can reference it, and each segment is saved
     * before its points for the same reason. Any existing trackPeriods collection is cleared
     * before the server's periods are added.
     */
    private void saveSession(final SessionExtendedForm sessionForm, final TrackActivity session) {
        DataAccess.getInstance().runBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                SessionForm.copyToSession(sessionForm, session);
                session.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                DataAccess.getInstance().saveTrackActivity(session, false);

                if (session.trackPeriods != null) {
                    session.trackPeriods.clear();
                }
                for (TrackPeriodExtendedForm periodForm : sessionForm.trackPeriods) {
                    TrackSegment trackSegment = new TrackSegment();
                    TrackPeriodForm.copyToTrackPeriod(periodForm, trackSegment);
                    trackSegment.session = session;
                    DataAccess.getInstance().saveTrackSegment(trackSegment, false);
                    for (TrackPointForm tpForm : periodForm.trackPoints) {
                        TrackPoint trackPoint = new TrackPoint();
                        TrackPointForm.copyToTrackPoint(tpForm, trackPoint);
                        trackPoint.trackPeriod = trackSegment;
                        DataAccess.getInstance().createTrackPoint(trackPoint);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Overwrites one segment from the server form in a single batch. The segment is saved first,
     * its trackPoints collection is cleared when present, and each server point is created with a
     * link to the segment.
     */
    private void saveTrackPeriod(final TrackPeriodExtendedForm periodForm, final TrackSegment segment) {
        DataAccess.getInstance().runBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                TrackPeriodForm.copyToTrackPeriod(periodForm, segment);
                segment.gliderunSyncDate = new Date(System.currentTimeMillis() + 3000);
                DataAccess.getInstance().saveTrackSegment(segment, false);
                if (segment.trackPoints != null) {
                    segment.trackPoints.clear();
                }
                for (TrackPointForm tpForm : periodForm.trackPoints) {
                    TrackPoint trackPoint = new TrackPoint();
                    TrackPointForm.copyToTrackPoint(tpForm, trackPoint);
                    trackPoint.trackPeriod = segment;
                    DataAccess.getInstance().createTrackPoint(trackPoint);
                }
                return null;
            }
        });

    }

    /**
     * Looks for a server on the given port and returns its address, or null. Hosts listed in the
     * named setting are scanned first and the local subnet after, and a found host is added to
     * that setting's list. The method is synchronized on the instance, so concurrent calls run one
     * at a time.
     */
    private synchronized String discoverServer(int port, String settings) {
        // This local variable shadows the host field. The field changes only when the caller
        // assigns the return value.
        String host = null;
        Set<String> possibleHosts;
        // The scan timeout comes from preferences, 10000 when unset, and is passed unchanged to
        // each scanHosts call.
        int timeout = AppSettings.getInt2("server_net_scan_timeout", 10000);
        //Get current address
        try {
            // Any exception while finding the local address is swallowed and treated like having
            // no address, and the method then returns null.
            host = HostScanner.findLocalAddress() != null ? HostScanner.findLocalAddress().getHostAddress() : null;
        } catch (Exception e) {
        }
        if (host == null) {
            return null;
        }
        possibleHosts = new HashSet<String>();
        // The history is a comma-separated list, and each entry is trimmed before it joins the
        // candidate set.
        String possibleHostsPrevious = AppSettings.getString2(settings, null);
        if (possibleHostsPrevious != null) {
            StringTokenizer st = new StringTokenizer(possibleHostsPrevious, ",");
            while (st.hasMoreElements()) {
                possibleHosts.add(st.nextToken().trim());
            }
        }
        Set<String> serverAddresses = new HashSet<String>();
        if (host.startsWith("127")) {
            serverAddresses.add(host);
        } else {//Normal local  network, try scanning other subnet addresses
            String possibleNetPart = host.substring(0, host.lastIndexOf("."));
            for (int i = 0; i <= 254; i++) {
                serverAddresses.add(possibleNetPart + "." + i);
            }
        }
        // Previously found hosts are tried first, then the subnet
        Set<String> foundHosts = HostScanner.scanHosts(possibleHosts, port, timeout);

        if (!foundHosts.isEmpty()) {
            // When several hosts answer, the first in the returned set's iteration order is taken.
            host = foundHosts.iterator().next();
        } else {
            host = null;
        }
        // The subnet is scanned only when no remembered host answered.
        if (host == null) {
            foundHosts = HostScanner.scanHosts(serverAddresses, port, timeout);
            if (!foundHosts.isEmpty()) {
                host = foundHosts.iterator().next();
            } else {
                host = null;
            }
        }

        // The found host is stored with the earlier entries in the same setting, so the next
        // discovery tries it first.
        if (host != null) { //Add to preferences
            possibleHosts.add(host);
            AppSettings.putString(settings, StringUtils.join(possibleHosts));
        }

        return host;
    }

    /**
     * Hands bound clients the service instance itself, through which they call synchronize and
     * manage listeners.
     */
    public final class ServiceBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return GliderunServerManagerService.this;
        }
    }

    /**
     * Background task that repeats connect's setup steps on a given service instance. Instead of
     * authorizing, it deletes the stored credential for the preference user id and clears
     * connected. It clears connecting when it ends but sends no final notification.
     */
    static final class ConnectTask extends AsyncTask<Void, Void, Void> {
        final GliderunServerManagerService service;
        final FragmentManager fm;

        public ConnectTask(GliderunServerManagerService service, FragmentManager fm) {
            this.service = service;
            this.fm = fm;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                log("Server setup\n");
                service.notifyUpdate();
                // Ports are read with the same keys and defaults as connect.
                service.port = AppSettings.getInt2("gliderun_server_port", 7678);
                service.authPort = AppSettings.getInt2("gliderun_server_auth_port", 7679);

                boolean autodiscover = AppSettings.getBoolean2("gliderun_server_autodiscover", false);
                if (autodiscover) {
                    log("Server search...\n");
                    service.notifyUpdate();
                    service.host = service.discoverServer(service.port, "gliderun_server_address_history");
                }
                // Unlike connect, the configured address is used only when service.host is still
                // null, so a host set by an earlier run stays.
                if (service.host == null) {
                    service.host = AppSettings.getString2("gliderun_server_address", null);
                }

                service.authHost = service.host;

                if (StringUtils.isNullOrEmpty(service.host)) {
                    log("Download server from https://downloads.example/releases \n");
                    throw new IOException("Server not found address=" + (autodiscover ? "AUTO" : (StringUtils.isNotEmpty(service.host) ? service.host : "**UNDEFINED**")) + ", port=" + service.port + ", auth_port=" + service.authPort + ". Is server running?");
                }

                log("Server found at (" + service.host + ":" + service.port + ")\n" + "Checking type\n");
                service.notifyUpdate();

                // The probe is synchronous, so service.secure is set before the client is created
                // below.
                new com.loopj.android.http.SyncHttpClient().get("http://" + service.host + ":" + service.port + "/me", new com.loopj.android.http.AsyncHttpResponseHandler() {
                    @Override
                    public final void onSuccess(int statusCode2, org.apache.http.Header[] headers, byte[] responseBody) {
                        final String response = new String(responseBody);

                        service.secure = response.contains("\"name\":\"singleuser\"");

                        log("Server type secure=" + (!service.secure) + "\n");

                        service.notifyUpdate();
                    }

                    @Override
                    public final void onFailure(int statusCode2, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
                        log("Server type response failed " + statusCode2 + "  " + error + "\n");
                        service.notifyUpdate();

                        service.secure = false;
                    }
                });

                List<String> scopes = new ArrayList<String>();
                scopes.add("read");
                scopes.add("write");
                scopes.add("openid");
                // The client is built with the same endpoints, scopes and Basic header as in
                // connect, using the task's FragmentManager.
                service.client = OAuthClient.createInternal(fm, new ClientParametersAuthentication("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET"), "http://" + service.authHost + ":" + service.authPort + "/uaa/oauth/authorize", "http://" + service.authHost + ":" + service.authPort + "/uaa/oauth/token",
                        "http://app.example/fs", scopes, "",
                        new HttpRequestInitializer() {
                            @Override
                            public void initialize(HttpRequest request) throws IOException {
                                // Basic authentication with the client credentials
                                request.getHeaders().setAuthorization("Basic " + Base64.encodeBase64String(com.torrolix.and.util.StringUtils.getBytesUtf8(Preconditions.checkNotNull("YOUR_CLIENT_ID") + ":" + Preconditions.checkNotNull("YOUR_CLIENT_SECRET"))));
                            }
                        },
                        service.secure);
                String userId = AppSettings.getPreferences().getString("gliderunserver.user.id", "NOT_SET");

                // Removes the stored credential for the user id without a new authorization, so
                // the next connect must authorize again.
                service.client.deleteCredential(userId);
                // Marks the service disconnected after the credential is removed. A failure before
                // this point leaves connected as it was.
                connected = false;
            } catch (Exception ex) {
                Logs.logException(TAG, ex);
                log(ex.getMessage());
                log("\n");
            } finally {
                // Clears the connect guard so connect can run again, whatever the outcome.
                connecting.set(false);
            }

            return null;
        }
    }
}
