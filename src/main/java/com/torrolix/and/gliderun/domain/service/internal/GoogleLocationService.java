/*
 * Supplies location fixes from the Google Play services fused provider. doConnect first loads the
 * report settings through the base class and then connects a GoogleApiClient asynchronously.
 * activate builds a LocationRequest, which is held in pendingRequest until onConnected can submit
 * it. Fixes arriving in onLocationChanged are filtered by range and accuracy, have their altitude
 * smoothed, and are forwarded to the host only while the shared active flag is set. stop and
 * finalize clear that flag and remove the updates, and both the request and the removal are posted
 * to the main looper.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.Logs;

public class GoogleLocationService extends LocationServiceBase implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = GoogleLocationService.class.getSimpleName();
    private GoogleApiClient apiClient;
    private long lastFixTime;
    private LocationRequest pendingRequest;
    private FusedLocationProviderApi locationApi = LocationServices.FusedLocationApi;

    public GoogleLocationService(TrackSensor config, SensorHost listener, Context context) {
        super(config, listener, context);
    }

    @Override
    public void doConnect() {
        // The base call registers for preference changes and loads reportIntervalMillis and
        // reportDistanceMeters before activate uses them.
        super.doConnect();

        if (apiClient == null) {
            // The client is built once and reused across later connects.
            apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        }
        if (apiClient != null) {
            if (!apiClient.isConnected()) {
                // The connection is asynchronous, and onConnected or onConnectionFailed reports
                // the result.
                apiClient.connect();
            } else {
                // An already connected client will not call onConnected again, so the state is set
                // here.
                setState(SensorState.CONNECTED);
            }
        } else {
            updateWaitingState();
        }
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_internal_location);
    }

    @Override
    public Location onCleared() {
        if (apiClient != null && apiClient.isConnected()) {
            // Either fine or coarse permission is enough; without one, or without a connected
            // client, the result is null.
            if ((ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) || ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                return locationApi.getLastLocation(apiClient);
            }
        }
        return null;
    }

    @Override
    public boolean isRunnable() {
        return false;
    }

    // GoogleApiClient Listener methods

    @Override
    public void onConnected(Bundle bundle) {
        setState(SensorState.CONNECTED);

        // Submits a request that activate made before the client finished connecting.
        if (pendingRequest != null) {
            requestUpdates(pendingRequest);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        updateWaitingState();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    // LocationListener methods

    @Override
    public void onLocationChanged(Location location) {
        // Rejects null fixes and coordinates outside ±90 latitude or ±180 longitude.
        if (location == null || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) {
            return;
        }

        String provider = location.getProvider();

        if (provider != null && !provider.equals(lastProvider) && active.get()) {
        }

        // With the default maxAccuracy of 200, a fix reporting 150 m passes and one reporting 200
        // m is dropped, as is any fix without an accuracy value.
        if (!location.hasAccuracy() || (location.getAccuracy() >= maxAccuracy)) {
            return;
        }
        // A zero timestamp is replaced with the current wall-clock time.
        if (location.getTime() == 0) {
            location.setTime(System.currentTimeMillis());
        }

        if (location.hasAltitude()) {
            double altitude = location.getAltitude();
            // The raw altitude goes into the moving average before it is read back.
            addAltitude(altitude);
        }

        double activeAltitude = getAltitudeAverage();
        // Reports the smoothed altitude, or no altitude at all until two valid samples exist,
        // because getAltitudeAverage returns Double.MIN_VALUE as a sentinel.
        if (activeAltitude != Double.MIN_VALUE) {
            location.setAltitude(activeAltitude);
        } else {
            location.removeAltitude();
        }

        // Fixes that pass every filter are still dropped after stop, because active is then false.
        if (location != null && active.get()) {
            lastFixTime = System.currentTimeMillis();
            listener.onLocation(location);
        }
    }

    private void requestUpdates(final LocationRequest request) {
        if (apiClient == null || !apiClient.isConnected()) {
            // Kept until onConnected submits it, or until stop clears it.
            pendingRequest = request;
            return;
        }
        pendingRequest = null;
        // The request is posted to the main looper instead of being made on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    locationApi.requestLocationUpdates(apiClient, request, GoogleLocationService.this);
                } catch (SecurityException e) {
                    // Location permission not granted
                } catch (IllegalStateException e) {
                    Logs.logException(TAG, e);
                }
            }
        });
    }

    @Override
    public void activate() {
        // compareAndSet lets only the first call after a stop build and send a request.
        if (active.compareAndSet(false, true)) {
            long interval = reportIntervalMillis;
            float minDisplacement = reportDistanceMeters;

            LocationRequest request = LocationRequest.create();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            request.setInterval(interval);
            // Setting the fastest interval equal to the interval keeps updates from arriving more
            // often than the configured interval.
            request.setFastestInterval(interval);
            request.setSmallestDisplacement(minDisplacement);

            requestUpdates(request);

            setState(SensorState.ACTIVE);
        }
    }

    @Override
    public void stop() {
        if (active.compareAndSet(true, false)) {
            // Clearing the pending request stops a later onConnected from restarting updates after
            // stop.
            pendingRequest = null;
            removeUpdates();
            // Resets to the same placeholder the field starts with in the base class.
            lastProvider = "...";
            connectIfActive();
        }
    }

    private void removeUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    locationApi.removeLocationUpdates(apiClient, GoogleLocationService.this);
                }
            });
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Removes the updates if the object is collected while still active.
        if (active.compareAndSet(true, false)) {
            removeUpdates();
        }
    }

    @Override
    public void disconnect() {
        // The base call unregisters the preference listener, and stop then removes any active
        // updates.
        super.disconnect();
        stop();
    }

    @Override
    public String getSensorName() {
        return "InternalLocationGAPI";
    }

    @Override
    public int getUpdateIntervalMillis() {
        return 500;
    }
}
