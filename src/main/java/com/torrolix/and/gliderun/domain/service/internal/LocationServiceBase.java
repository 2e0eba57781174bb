/*
 * Holds the state and helpers shared by location sensor services: report settings read from app
 * preferences, a five-sample altitude moving average, an accuracy limit and an active flag.
 * doConnect registers for preference changes and loads the settings at once, and disconnect
 * unregisters. selectBestLocation is a static helper that picks one fix from a list around a
 * timestamp.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDevice;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.buffer.MovingAverage;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LocationServiceBase extends AbstractSensor implements SharedPreferences.OnSharedPreferenceChangeListener, SensorDevice {

    private static final String TAG = LocationServiceBase.class.getSimpleName();

    /**
     * Fed by addAltitude, and read back through getAltitudeAverage.
     */
    private MovingAverage altitudeHistory = new MovingAverage(5);

    /**
     * Public so that subclasses can build clients and check permissions with it.
     */
    public Context context;

    public String lastProvider = "...";
    /**
     * Both report settings are reloaded by onSharedPreferenceChanged and read by subclasses when
     * they build a location request.
     */
    public long reportIntervalMillis;
    public float reportDistanceMeters;

    public AtomicBoolean active = new AtomicBoolean();//Guard flag to avoid starting or stopping more than once

    /**
     * Fixes whose reported accuracy is at or above this number of meters are rejected by
     * subclasses.
     */
    public float maxAccuracy = 200;

    public LocationServiceBase(TrackSensor config, SensorHost listener, Context context) {
        super(config, listener);
        this.context = context;
    }

    public void addAltitude(double value) {
        altitudeHistory.add(value);
    }

    @Override
    public void doConnect() {
        SharedPreferences preferences = AppSettings.getPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // Calling the listener directly with a null key loads the settings now instead of waiting
        // for the first preference change.
        onSharedPreferenceChanged(preferences, null);
    }

    /**
     * Average of the recent altitudes, or Double.MIN_VALUE when fewer than two valid samples exist.
     */
    public double getAltitudeAverage() {
        int count = 0;
        // Counts every valid slot in the window instead of relying on average alone, so that one
        // real altitude among empty slots is not reported.
        for (int i = 0; i < altitudeHistory.window.length; i++) {
            Double v = altitudeHistory.window[i];
            if (altitudeHistory.isValid(v)) {
                count++;
            }
        }

        if (count < 2) {
            // Double.MIN_VALUE is the smallest positive double, and callers compare against it
            // with != as a no-data marker.
            return Double.MIN_VALUE;
        }
        return altitudeHistory.average();
    }

    /**
     * Picks the most accurate location newer than timeStamp, or else the latest older one while no newer exists.
     */
    public static Location selectBestLocation(List<Location> locations, long timeStamp) {
        Location newer = null;
        long newerTime = Long.MIN_VALUE;
        float newerAccuracy = Float.MAX_VALUE;

        int size = locations.size();
        for (int i = 0; i < size; i++) {
            Location location = locations.get(i);
            float accuracy = location.getAccuracy();
            long time = location.getTime();

            // Among fixes newer than timeStamp, the most accurate wins. With timeStamp 1000 and
            // fixes (t 900, 5 m), (t 1100, 20 m) and (t 1200, 10 m), the fix at t 1200 is chosen.
            if (time > timeStamp && accuracy < newerAccuracy) {
                newerAccuracy = accuracy;
                newer = location;
                newerTime = time;
                continue;
            }

            // Older fixes count only until a newer one has been picked, which sets newerAccuracy
            // below MAX_VALUE. A fix whose time equals timeStamp matches neither branch, and an
            // empty list returns null.
            if (time < timeStamp && newerAccuracy == Float.MAX_VALUE && time > newerTime) {
                newer = location;
                newerTime = time;
            }
        }
        Location selected = newer;
        // Borrow the altitude of the most accurate location that has one
        if ((selected != null) && !selected.hasAltitude() && locations.size() > 1) {
            Location isLast = null;
            float isLastAccuracy = Float.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                Location location = locations.get(i);
                float accuracy = location.getAccuracy();
                if ((accuracy < isLastAccuracy) && location.hasAltitude()) {
                    isLast = location;
                    isLastAccuracy = accuracy;
                }
            }
            if (isLast != null) {
                // The chosen Location is changed in place, so the caller's list entry gains the
                // borrowed altitude.
                selected.setAltitude(isLast.getAltitude());
            }
        }
        return selected;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.INT;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key reloads both values, and the report distance defaults to 10 meters.
        reportDistanceMeters = (float) AppSettings.getDouble("track_location_report_distance_interval_meters", 10);
        reportIntervalMillis = AppSettings.getLong3("track_location_report_time_interval_millis");
    }

    @Override
    public void disconnect() {
        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public SensorState initialState() {
        return SensorState.DISCONNECTED;
    }

    @Override
    public boolean supportsTemperature() {
        return true;
    }
}
