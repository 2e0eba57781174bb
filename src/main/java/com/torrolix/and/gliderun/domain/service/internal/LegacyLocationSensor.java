/*
 * Turns Android LocationManager fixes into location events for the sensor host listener. doConnect
 * creates the GpsService binder, and activate must come after it because activate reads
 * gpsServiceHolder. activate registers on the main looper for updates from a low-power best
 * provider and a fine-accuracy best provider, and watches the location-providers setting so that a
 * change calls rebindLocationUpdates. Satellite counts from GpsService and the location callbacks
 * share the gpsEnabled, minTime and minDistance fields through updateState. onLocationChanged
 * drops invalid, inaccurate or unwanted fixes and replaces altitude with a running average before
 * forwarding. stop and finalize undo the same registrations.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.GpsService;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.Logs;

public class LegacyLocationSensor extends LocationServiceBase implements LocationListener, GpsService.GpsSatelliteListener {
    private static final String TAG = LegacyLocationSensor.class.getSimpleName();
    private boolean gpsEnabled;
    private LocationManager locationManager;
    private int minTime;
    private int minDistance;
    private ContentObserver providerObserver;
    private ServiceBinder<GpsService> gpsServiceHolder;
    private long lastUpdateTime;
    private boolean gpsPreferred = false;

    public LegacyLocationSensor(final TrackSensor config, final SensorHost sensorHost, final Context context) {
        super(config, sensorHost, context);

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public final void doConnect() {
        super.doConnect();

        // The sensor reports CONNECTED straight away, without waiting for the bind. The satellite
        // listener is attached later, in activate or rebindLocationUpdates, and only if the
        // service is non-null at that moment.
        gpsServiceHolder = new ServiceBinder<GpsService>(GpsService.class, context) {

            @Override
            public void onServiceUnbound(GpsService service) {

            }

            @Override
            public void onServiceBound(GpsService service) {
                super.onServiceBound(service);
            }
        };
        setState(SensorState.CONNECTED);
    }

    @Override
    public final String getDisplayName(final Context context) {
        return context.getString(R.string.sensor_internal_location_legacy);
    }

    @Override
    public final boolean isRunnable() {
        return false;
    }

    @Override
    public final Location onCleared() {
        // 3600000 ms is one hour, so a fix from the last hour is preferred over an older one.
        return findRecentLocation(System.currentTimeMillis() - 3600000);
    }

    // Prefers the most accurate fix newer than oldestTime; otherwise the newest older fix.
    private Location findRecentLocation(final long oldestTime) {
        // The scan over providers works as follows. Suppose the fixes are all newer than
        // oldestTime with accuracies 20 and 10: the 10 m fix wins. If no fix is newer, the newest
        // older fix wins. A newer fix replaces an older one already chosen, because any finite
        // accuracy is below Float.MAX_VALUE. A fix taken exactly at oldestTime matches neither
        // branch.
        float recentAccuracy = Float.MAX_VALUE;
        Location bestLocation = null;
        long recentTime = Long.MIN_VALUE;
        for (String provider : locationManager.getAllProviders()) {
            try {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    float providerAccuracy = lastKnownLocation.getAccuracy();
                    long updateTime = lastKnownLocation.getTime();
                    if ((updateTime > oldestTime && providerAccuracy < recentAccuracy)) {
                        bestLocation = lastKnownLocation;
                        recentAccuracy = providerAccuracy;
                        recentTime = updateTime;
                    } else if (updateTime < oldestTime && recentAccuracy == Float.MAX_VALUE && updateTime > recentTime) {
                        bestLocation = lastKnownLocation;
                        recentTime = updateTime;
                    }
                }
            } catch (SecurityException e) {
            }
        }

        return bestLocation;
    }

    private void updateProvider() {
        // lastProvider is only a label here. The "gps" or "network" text follows the latest
        // gpsEnabled value.
        lastProvider = gpsEnabled ? "gps" : "network";
        active.get();
    }

    @Override
    public final String getSensorName() {
        return "InternalLocationLegacy";
    }

    @Override
    public final int getPriority() {
        return 450;
    }

    @Override
    public void onSatellitesUpdated(final int satellitesInUseCount, final int satellitesCount) {
        // Four or more satellites in use counts as GPS being enabled. The in-use count and the
        // total count fill the minTime and minDistance slots, so a change in either count also
        // re-runs updateProvider.
        updateState(satellitesInUseCount >= 4, satellitesInUseCount, satellitesCount);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Latitude beyond ±90 or longitude beyond ±180 cannot be a real position, so the fix is
        // ignored.
        if (location == null || Math.abs(location.getLatitude()) > 90 || Math.abs(location.getLongitude()) > 180) {
            return;
        }

        if ("gps".equals(location.getProvider())) {
            // A GPS fix proves GPS works even if the satellite callback has not said so yet. The
            // stored counts are kept, and only gpsEnabled flips to true.
            if (!gpsEnabled) {
                updateState(true, minTime, minDistance);
            }
        } else if (gpsEnabled && gpsPreferred) {
            return;
        }

        // A fix must carry an accuracy strictly below maxAccuracy. A fix with no accuracy at all
        // is also dropped.
        if (!location.hasAccuracy() || location.getAccuracy() >= maxAccuracy) {
            return;
        }

        // A time of zero means the provider gave no timestamp, so the arrival time is used in its
        // place.
        if (location.getTime() == 0) {
            location.setTime(System.currentTimeMillis());
        }

        if (location.hasAltitude()) {
            addAltitude(location.getAltitude());
        }

        // getAltitudeAverage signals "no samples" with Double.MIN_VALUE. In that case the altitude
        // is removed rather than set to that value.
        double referenceAltitude = getAltitudeAverage();
        if (referenceAltitude != Double.MIN_VALUE) {
            location.setAltitude(referenceAltitude);
        } else {
            location.removeAltitude();
        }

        // Fixes that arrive after stop has cleared active are discarded. Only forwarded fixes
        // update lastUpdateTime.
        if (location != null && active.get()) {
            lastUpdateTime = System.currentTimeMillis();
            config.getId();
            listener.onLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(final String provider) {
        if ("gps".equals(provider)) {
            // Turning GPS off resets the counts to zero as well. A later satellite update with new
            // counts will therefore always count as a change.
            updateState(false, 0, 0);
        }
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    /**
     * Synchronized so that two observer callbacks cannot interleave their remove and re-register
     * steps. Removing first stops the same listener from piling up registrations, and the
     * remove-then-add on GpsService does the same for satellite updates.
     */
    public final synchronized void rebindLocationUpdates() {
        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeUpdates(this);
        }

        if (gpsServiceHolder.service != null) {
            gpsServiceHolder.service.removeListener(this);
            gpsServiceHolder.service.addListener(this);
        }

        // requestLocationUpdates without a Looper delivers callbacks on the calling thread's
        // looper. Posting to the main looper gives that call a looper, whatever thread
        // rebindLocationUpdates runs on.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    Criteria criteria = new Criteria();
                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                    String bestProvider = locationManager.getBestProvider(criteria, true);

                    if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                        if (bestProvider != null) {
                            // Two best-provider lookups are made, one for low power and one for
                            // fine accuracy. The aim is to get both coarse fixes and, where one is
                            // enabled, GPS-grade fixes.
                            locationManager.requestLocationUpdates(bestProvider, reportIntervalMillis, reportDistanceMeters, LegacyLocationSensor.this);
                        }

                        Criteria criteriaFine = new Criteria();
                        criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
                        String bestProvider2 = locationManager.getBestProvider(criteriaFine, true);

                        if (bestProvider2 != null) {
                            locationManager.requestLocationUpdates(bestProvider2, reportIntervalMillis, reportDistanceMeters, LegacyLocationSensor.this);
                        }
                    }
                } catch (IllegalStateException e) {
                    Logs.logException(TAG, e);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    private void updateState(
            final boolean newGpsEnabled,
            final int newMinTime,
            final int newMinDistance) {
        // updateProvider runs only when one of the three values actually changes.
        if ((gpsEnabled != newGpsEnabled) || minTime != newMinTime || minDistance != newMinDistance) {
            gpsEnabled = newGpsEnabled;
            minTime = newMinTime;
            minDistance = newMinDistance;
            updateProvider();
        }
    }

    @Override
    public final void activate() {
        // compareAndSet makes repeated activate calls register only once.
        if (active.compareAndSet(false, true)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // stop may run between the post and the execution of this runnable. Without
                    // this check, the observer and location updates would be registered after stop
                    // had already torn them down.
                    if (!active.get()) {
                        return;
                    }
                    // The Handler is created inside the main-looper runnable, so onChange also
                    // runs on the main thread.
                    providerObserver = new ContentObserver(new Handler()) {
                        @Override
                        public final void onChange(boolean selfChange) {
                            super.onChange(selfChange);

                            StringBuilder providerStates = new StringBuilder();
                            for (String provider : locationManager.getAllProviders()) {
                                providerStates.append(provider);
                                providerStates.append(" ");
                                providerStates.append(locationManager.isProviderEnabled(provider));
                                providerStates.append(",");
                            }
                            new StringBuilder("LOCATION_PROV_CHANGE ").append(providerStates);

                            if (active.get()) {
                                rebindLocationUpdates();
                            }
                        }
                    };

                    context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("location_providers_allowed"), false, providerObserver);

                    try {
                        Criteria criteria = new Criteria();
                        criteria.setPowerRequirement(Criteria.POWER_LOW);
                        String bestProvider = locationManager.getBestProvider(criteria, true);

                        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                            if (bestProvider != null) {
                                locationManager.requestLocationUpdates(bestProvider, reportIntervalMillis, reportDistanceMeters, LegacyLocationSensor.this);
                            }

                            Criteria criteriaFine = new Criteria();
                            criteriaFine.setAccuracy(Criteria.ACCURACY_FINE);
                            String bestProvider2 = locationManager.getBestProvider(criteriaFine, true);

                            if (bestProvider2 != null) {
                                locationManager.requestLocationUpdates(bestProvider2, reportIntervalMillis, reportDistanceMeters, LegacyLocationSensor.this);
                            }
                        }
                    } catch (IllegalStateException e) {
                        Logs.logException(TAG, e);
                    }
                }
            });

            if (gpsServiceHolder.service != null) {
                gpsServiceHolder.service.addListener(LegacyLocationSensor.this);
            }
            active.get();
            // ACTIVE is set right away, before the posted registration has run.
            setState(SensorState.ACTIVE);
        }
    }

    @Override
    public final void stop() {
        // Only the call that moves active from true to false does the teardown, so a repeat stop
        // or a stop without a prior activate does nothing.
        if (active.compareAndSet(true, false)) {
            if (providerObserver != null) {
                context.getContentResolver().unregisterContentObserver(providerObserver);
                providerObserver = null;
            }

            if (gpsServiceHolder != null) {
                if (gpsServiceHolder.service != null) {
                    gpsServiceHolder.service.removeListener(this);
                }
                // The binder is unbound here. A later activate still uses this same holder unless
                // doConnect runs again.
                gpsServiceHolder.unbind(context);
            }

            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(this);
            }

            // "..." replaces the provider label while no updates are registered.
            lastProvider = "...";
            active.get();
            connectIfActive();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // This repeats the stop teardown for a sensor dropped while still active. It leaves
        // lastProvider alone and does not call connectIfActive.
        if (active.compareAndSet(true, false)) {
            if (providerObserver != null) {
                context.getContentResolver().unregisterContentObserver(providerObserver);
            }

            if (gpsServiceHolder != null) {
                if (gpsServiceHolder.service != null) {
                    gpsServiceHolder.service.removeListener(this);
                }
                gpsServiceHolder.unbind(context);
            }

            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                locationManager.removeUpdates(this);
            }
        }
    }

    @Override
    public final void disconnect() {
        super.disconnect();
        // stop does its teardown only if the sensor is still active.
        stop();
    }
}
