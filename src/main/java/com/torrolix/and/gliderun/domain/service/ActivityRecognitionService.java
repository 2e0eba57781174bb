/*
 * Runs Google Play services activity recognition for bound clients and keeps the latest most
 * probable activity and its confidence in public fields. Adding the first listener requests
 * updates every 5000 ms through a PendingIntent aimed back at this service. Each result therefore
 * arrives in onHandleIntent on the IntentService worker thread and is passed to every listener.
 * The updatesRequested flag ties the steps together: onConnected re-issues the request while it is
 * set, and results only update the fields while it is set. Removing the last listener, or
 * destroying the service, clears the flag and resets the fields.
 */
package com.torrolix.and.gliderun.domain.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionApi;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.util.Logs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("InlinedApi")
public class ActivityRecognitionService extends IntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String logTag = ActivityRecognitionService.class.getSimpleName();
    private final IBinder binder = new ActivityRecognitionBinder();
    /**
     * Starts at 0, holds the confidence of the last most probable activity, and returns to 0 in
     * stopAndReset.
     */
    public int confidence;
    public int activityType = DetectedActivity.UNKNOWN;
    private GoogleApiClient apiClient;
    /**
     * Set only in onConnected and cleared when a request throws; while false, requestUpdates and
     * the remove calls skip the API entirely.
     */
    private boolean connected;
    private ActivityRecognitionApi activityRecognitionApi = ActivityRecognition.ActivityRecognitionApi;
    /**
     * Set even when the client is not connected yet, which is what lets onConnected issue the
     * deferred request once the connection is up.
     */
    AtomicBoolean updatesRequested = new AtomicBoolean();
    private List<ActivityRecognitionListener> listeners;
    private PendingIntent updatePendingIntent;

    // ------------------------------------------------------------------------------------------------
    public final void addListener(final ActivityRecognitionListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                synchronized (this) {
                    if (!updatesRequested.get()) {
                        requestUpdates();
                        updatesRequested.set(true);
                    }
                }
            }
        }
    }

    /**
     * Maps the listed DetectedActivity types to lowercase labels; any other type, UNKNOWN
     * included, gives "unknown".
     */
    public static String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "in_vehicle";
            case DetectedActivity.ON_BICYCLE:
                return "on_bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.STILL:
                return "still";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.RUNNING:
                return "running";
            default:
                return "unknown";
        }
    }

    // ------------------------------------------------------------------------------------------------
    private synchronized void notifyListeners(ActivityRecognitionResult result) {
        for (final ActivityRecognitionListener listener : listeners) {
            listener.onActivityRecognitionResult(result);
        }
    }

    public ActivityRecognitionService() {
        super(ActivityRecognitionService.class.getName());
    }

    @Override public IBinder onBind(final Intent arg0) {
        return binder;
    }

    @Override public void onConnected(final Bundle bundle) {
        connected = apiClient.isConnected();
        // Covers requests made before the client connected as well as reconnects, by removing any
        // old registration and requesting again.
        if (updatesRequested.get()) {
            restartUpdates();
        }
    }

    @Override public void onConnectionFailed(final ConnectionResult result) {
    }

    @Override public void onConnectionSuspended(int arg0) {
    }

    @Override public void onCreate() {
        super.onCreate();

        listeners = new ArrayList<>();
        apiClient = new GoogleApiClient.Builder(this) //
                .addApi(ActivityRecognition.API) //
                .addConnectionCallbacks(this) //
                .addOnConnectionFailedListener(this) //
                .build();
        if (apiClient != null) {
            apiClient.connect();
        }

        // Request code 0 with FLAG_UPDATE_CURRENT; the same updatePendingIntent is passed to both
        // the request and the remove calls, so removal targets the registration made here.
        updatePendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, ActivityRecognitionService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Runs before disconnect because removing the updates needs the client still connected.
        stopAndReset();
        if (apiClient != null) {
            apiClient.disconnect();
        }
    }

    @Override protected void onHandleIntent(final Intent intent) {
        // Intents carrying no recognition result, such as a plain start of the service, are
        // ignored.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Keep the most probable activity
            DetectedActivity detectedActivity = result.getMostProbableActivity();
            synchronized (this) {
                // A result arriving after stopAndReset does not overwrite the reset values, though
                // listeners are still notified below.
                if (updatesRequested.get()) {
                    this.confidence = detectedActivity.getConfidence();
                    this.activityType = detectedActivity.getType();
                }
            }

            notifyListeners(result);
        }
    }

    // ------------------------------------------------------------------------------------------------
    public final synchronized void removeListener(final ActivityRecognitionListener listener) {
        listeners.remove(listener);
        // Emptying the list stops updates and clears the flag, so the next addListener requests
        // them again.
        if (listeners.size() == 0) {
            stopAndReset();
        }
    }

    private void requestUpdates() {
        if (!connected) {
            return;
        }
        try {
            // Detection interval of 5 * 1000 = 5000 ms, results delivered through
            // updatePendingIntent.
            activityRecognitionApi.requestActivityUpdates(apiClient, 5 * 1000, updatePendingIntent);
        } catch (IllegalStateException e) {
            Logs.logException(logTag, e);
            // Marks the client as not connected so later calls skip the API until onConnected sets
            // the flag again.
            connected = false;
        }
    }

    private synchronized void restartUpdates() {
        try {
            if (connected) {
                // Removes the old registration first so that only one request stays active after
                // requestUpdates.
                activityRecognitionApi.removeActivityUpdates(apiClient, updatePendingIntent);
            }
        } catch (IllegalStateException e) {
            Logs.logException(logTag, e);
        }
        requestUpdates();
    }

    private void stopAndReset() {
        synchronized (this) {
            if (updatesRequested.get()) {
                this.activityType = DetectedActivity.UNKNOWN;
                this.confidence = 0;
                try {
                    if (connected) {
                        activityRecognitionApi.removeActivityUpdates(apiClient, updatePendingIntent);
                    }
                } catch (IllegalStateException e) {
                    Logs.logException(logTag, e);
                }
                updatesRequested.set(false);
            }
        }
    }

    public interface ActivityRecognitionListener {
        void onActivityRecognitionResult(ActivityRecognitionResult result);
    }

    /**
     * Bound clients get the running service instance from getService and call addListener on it
     * directly.
     */
    public final class ActivityRecognitionBinder extends Binder implements ServiceProvider {
        
        @Override public final Object getService() {
            return ActivityRecognitionService.this;
        }
    }
}
