/*
 * Keeps running counters for a tracked activity: sensor step and revolution counts, location
 * bounds, distance, heart rate extremes and the time spent in each heart rate zone. Counts from
 * the sensors accumulate in atomic counters and are drained with takeSteps. updateFromUser loads
 * stride lengths, weight and the maximum heart rate; addSteps needs that maximum for zone
 * classification, so it should run first. Subclasses supply only the time threshold used by
 * isPaceValid.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import android.location.Location;

import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.HeartRateZone;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class StepTracker {
    private static final String TAG = StepTracker.class.getSimpleName();
    /**
     * Atomic counters let another thread increment them without locking against the readers.
     */
    public AtomicInteger sensorSteps = new AtomicInteger();
    public AtomicInteger wheelRevolutionCounter = new AtomicInteger();
    public AtomicInteger crankRevolutionCounter = new AtomicInteger();
    /**
     * Double.MIN_VALUE is the smallest positive double, used here as the "no location yet" marker
     * that hasLocation and resetLocation rely on.
     */
    public double latitude = Double.MIN_VALUE;
    public double longitude = Double.MIN_VALUE;
    /**
     * The bounds start inverted so the first coordinate compared against them replaces both
     * minimum and maximum.
     */
    public double minLatitude = 999999;
    public double maxLatitude = -999999;
    public double minLongitude = 999999;
    public double maxLongitude = -999999;
    public double strideLengthWalk = 0.9;
    public double strideLengthRun = 1.1;
    public Date lastDate;
    public long lastLocationTime;
    public double distanceLocation;
    public int percent;
    public boolean enabled = true;
    /**
     * These start inverted so the first accepted reading sets both; hasHeartRate() tests the
     * MIN_VALUE marker.
     */
    public int maxHeartRate = Integer.MIN_VALUE;
    public int minHeartRate = Integer.MAX_VALUE;
    public int heartRate;
    public long pedometerTotal;
    public long maxHeartRateMillis = 0l;
    public long hardHeartRateMillis = 0l;
    public long moderateHeartRateMillis = 0l;
    public long lightHeartRateMillis = 0l;
    public long veryLightHeartRateMillis = 0l;
    public long restHeartRateMillis = 0l;
    public double distance;
    public double weight;
    public TrackPoint lastPoint;
    private double maxPace = 300;
    /**
     * Stays 0 until updateFromUser sets it, and addSteps passes it to HeartRateZone.zoneFor.
     */
    private int heartRateMax;

    /**
     * Both limits are exclusive: 30 and 220 are rejected.
     */
    public static boolean isValidHeartRate(int heartRate) {
        return (heartRate > 30) && (heartRate < 220);
    }

    /**
     * getAndSet reads and clears in one atomic step, so increments arriving between the read and
     * the reset are not lost.
     */
    public final int takeSteps() {
        return sensorSteps.getAndSet(0);
    }

    /**
     * Distance in metres from the stored coordinates; before a location is set those are the
     * marker values, so the result only means something once hasLocation is true.
     */
    public final float distanceFrom(Location currentLocation) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, currentLocation.getLatitude(), currentLocation.getLongitude(), distance);
        return distance[0];
    }

    public boolean hasHeartRate() {
        return maxHeartRate != Integer.MIN_VALUE;
    }

    public final boolean hasSteps() {
        return heartRate != Integer.MIN_VALUE;
    }

    public final boolean hasLocation() {
        return latitude != Double.MIN_VALUE;
    }

    /**
     * Stores the value in heartRate, and from 30 upward also updates the minimum and maximum and
     * adds timeMillis to the bucket of its zone. For example, a reading in the hard zone with
     * timeMillis 5000 adds 5 s to hardHeartRateMillis.
     */
    public final void addSteps(int newSteps, long timeMillis) {
        heartRate = newSteps;

        if (newSteps >= 30) {
            maxHeartRate = Math.max(newSteps, maxHeartRate);
            minHeartRate = Math.min(newSteps, minHeartRate);

            HeartRateZone zone = HeartRateZone.zoneFor(newSteps, heartRateMax);
            switch (zone) {
                case performance:
                    maxHeartRateMillis += timeMillis;
                    break;
                case hard:
                    hardHeartRateMillis += timeMillis;
                    break;
                case moderate:
                    moderateHeartRateMillis += timeMillis;
                    break;
                case light:
                    lightHeartRateMillis += timeMillis;
                    break;
                case very_light:
                    veryLightHeartRateMillis += timeMillis;
                    break;
                case rest:
                    restHeartRateMillis += timeMillis;
                    break;
            }
        }
    }

    /**
     * Clears the position and distance only; the latitude and longitude bounds, distanceLocation
     * and the heart rate figures are kept.
     */
    public void resetLocation() {
        latitude = Double.MIN_VALUE;
        longitude = Double.MIN_VALUE;
        distance = 0;
        lastPoint = null;
    }

    /**
     * A null profile returns early and keeps all previous values.
     */
    public void updateFromUser(PersonalProfile personalProfile, Date date) {
        if (personalProfile == null) {
            return;
        }

        strideLengthWalk = personalProfile.getStrideLengthWalk();
        strideLengthRun = personalProfile.getStrideLengthRun();

        PersonalProfileMeasurement measurement;
        if (date != null) {
            // Weight comes from the latest measurement on or before the given date, or before now
            // when the date is null.
            measurement = DataAccess.getInstance().getMeasurementOnOrBefore(date, true);
        } else {
            measurement = DataAccess.getInstance().getMeasurementOnOrBefore(new Date(), true);
        }

        if (measurement != null) {
            weight = measurement.weight;
        } else {
            // Falls back to 60 when no measurement exists.
            weight = 60;
        }

        heartRateMax = personalProfile.getHeartRateMax();
    }

    /**
     * Rejects the marker value, negative speeds, and anything at or above maxPace, which is 300.
     */
    public boolean isValidSpeed(double speed) {
        return (speed != Double.MIN_VALUE) && (speed >= 0D) && (speed < maxPace);
    }

    /**
     * Without a previous date, or with zero elapsed time, the answer depends only on the subclass
     * threshold. Once lastDate is set, date must be non-null.
     */
    public final boolean isPaceValid(long thresholdMinutes, Date date) {
        if (lastDate == null) {
            return thresholdMinutes < getTimeThreshold();
        } else {
            long intervalMillis = date.getTime() - lastDate.getTime();

            if (intervalMillis == 0) {
                return thresholdMinutes < getTimeThreshold();
            } else {
                // Divides by the elapsed minutes. For example, thresholdMinutes 10 over 120000 ms
                // (2 min) gives 5, which is within 300, so the pace is valid.
                double minutesPerKm = ((double) thresholdMinutes) / ((double) intervalMillis / 60000.0);

                if (minutesPerKm <= maxPace) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Threshold in minutes that isPaceValid compares against when no interval can be measured.
     */
    protected abstract long getTimeThreshold();
}
