/*
 * Keeps day-level totals from TrackPoint samples: time, altitude, location distance, steps,
 * calories and moving time, plus daily targets copied from the user profile. addSample measures
 * each sample's time delta from the previous sample and resets the step, calorie and moving-time
 * counts when a sample falls on a new calendar day. It splits steps between trackSteps and
 * otherSteps using TrackService.isHighStepActivity. getTotalSteps and totalWeightedSteps combine
 * those two counts with the inherited sensorSteps counter.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.util.buffer.IntMovingAverage;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionTotals extends StepTracker {

    private static final String TAG27 = "j";
    public Date startDate;
    public long totalTime;
    public Date lastDate2;
    public long movingTime;
    public double totalAscent;
    public double totalDescent;
    public double calorieTarget;
    public double calories;
    public double distanceTarget;
    public long stepTarget;
    public boolean moving;
    public boolean active;
    public int zeroStepCount;
    public double calorieInDayTarget;
    public long sleepTarget;
    public double hydrationTarget;
    public double power;
    public double cadence;
    public int lapCount;
    public long sampleCount;
    /**
     * A window of 1000 / 20 = 50 values.
     */
    public IntMovingAverage recentHeartRates = new IntMovingAverage(1000 / 20);
    public AtomicInteger stopCounter = new AtomicInteger();
    public AtomicInteger pauseCounter2 = new AtomicInteger();
    public AtomicInteger gpsFixCounter = new AtomicInteger();
    public AtomicInteger stepSampleCounter = new AtomicInteger();
    public AtomicInteger altitudeCounter = new AtomicInteger();
    public double lastAltitude = Double.MIN_VALUE;
    public double minAltitude = 999999;
    public double maxAltitude = -999999;
    public boolean hasPower = true;
    public double strideFactor = 0.0;
    public SessionType sessionType = SessionType.global;
    public int sessionId;
    private long otherSteps;
    private long trackSteps;

    public SessionTotals(TrackActivity trackActivity) {
        sessionId = trackActivity.id;
        // The profile is applied with today's date truncated to midnight, not with the activity's
        // start date.
        this.updateFromUser(trackActivity.userProfile, org.apache.commons.lang3.time.DateUtils.truncate(new Date(), java.util.Calendar.DATE));
    }

    /**
     * For example, 1000 other steps at a walk stride of 0.7, 500 track steps at a run stride of
     * 1.0 and no sensor steps give 700 + 500 = 1200.
     */
    public double totalWeightedSteps() {
        return otherSteps * strideLengthWalk + trackSteps * strideLengthRun + sensorSteps.get() * strideLengthWalk;
    }

    @Override
    public void resetLocation() {
        super.resetLocation();
    }

    public void addSample(TrackPoint trackSample) {
        lastPoint = trackSample;
        // A sample with id 0 only becomes lastPoint and adds nothing to any total.
        if (trackSample.id == 0) {
            return;
        }

        // Crossing into a new calendar day clears steps, calories and moving time, while
        // totalTime, distances and altitude totals carry on.
        if ((lastDate2 != null) && !org.apache.commons.lang3.time.DateUtils.isSameDay(trackSample.getDate(), lastDate2)) {
            otherSteps = 0;
            trackSteps = 0;
            calories = 0.0;
            movingTime = 0;

        }
        long sampleTimeDelta = 0;
        // The first sample has no predecessor and adds no time.
        if (lastDate2 != null) {
            sampleTimeDelta = trackSample.getDate().getTime() - lastDate2.getTime();
        }
        totalTime += sampleTimeDelta;
        lastDate2 = trackSample.getDate();

        boolean altitudeUpdated = trackSample.isAltitudeSet();
        if (altitudeUpdated) {
            lastAltitude = trackSample.getAltitude();
            minAltitude = Math.min(minAltitude, trackSample.getAltitude());
            maxAltitude = Math.max(maxAltitude, trackSample.getAltitude());

            totalAscent += Math.max(0, trackSample.altitudeDelta);
            totalDescent += Math.min(0, trackSample.altitudeDelta);

        }

        boolean locationUpdated = trackSample.isLocationSet();
        // distanceLocation takes every distance delta. distance only takes it when the sample carries a
        // location.
        distanceLocation += trackSample.locationDistanceDelta;
        if (locationUpdated) {
            distance += trackSample.locationDistanceDelta;
            latitude = trackSample.getLatitude();
            longitude = trackSample.getLongitude();
            lastLocationTime = trackSample.locationTime;
            minLongitude = Math.min(minLongitude, longitude);
            maxLongitude = Math.max(maxLongitude, longitude);
            minLatitude = Math.min(minLatitude, latitude);
            maxLatitude = Math.max(maxLatitude, latitude);
        }

        if (trackSample.pedometerStepDelta >= 0) {
            if (trackSample.pedometerStepDelta > 0L) {
                lastDate = trackSample.date;
            }
            pedometerTotal += trackSample.pedometerStepDelta;

            // Steps go to trackSteps or otherSteps so that totalWeightedSteps can apply the run or
            // walk stride.
            if (TrackService.isHighStepActivity(trackSample)) {
                trackSteps += trackSample.pedometerStepDelta;
            } else {
                otherSteps += trackSample.pedometerStepDelta;
            }
        }

        // power and cadence are copied as they are, even when the sample does not set them.
        power = trackSample.power;
        cadence = trackSample.pedometerCadence;

        // Unlike SessionMetrics, nothing is passed on when the sample lacks a heart rate.
        if (trackSample.isHeartRateSet()) {
            addSteps(trackSample.heartRate, sampleTimeDelta);
        }

        percent = trackSample.activityIntensity;
        zeroStepCount = 0;

        // A device calorie delta is used as it is; otherwise HeartRateZones estimates one from the
        // sample.
        if (trackSample.caloriesDelta > 0) {
            calories += trackSample.caloriesDelta;
        } else {
            double calories2 = calcCalories(trackSample, sampleTimeDelta);
            calories += calories2;
        }


        if (trackSample.moving) {
            movingTime += sampleTimeDelta;
        }
        moving = trackSample.moving;

    }

    @Override
    public boolean hasHeartRate() {
        // 0x80000000 is Integer.MIN_VALUE as an int literal, so this is false only while
        // maxHeartRate still holds that value.
        return maxHeartRate != 0x80000000;
    }

    @Override
    public void updateFromUser(PersonalProfile personalProfile, Date date) {
        // The superclass update runs first, then the daily targets are copied from the profile.
        super.updateFromUser(personalProfile, date);
        distanceTarget = personalProfile.pedometerDayDistanceTarget;
        stepTarget = personalProfile.pedometerDayStepTarget;
        calorieTarget = personalProfile.calorieDayTarget;
        hydrationTarget = personalProfile.hydrationDayTarget;
        calorieInDayTarget = personalProfile.calorieInDayTarget;
        sleepTarget = personalProfile.sleepDayTarget;
    }

    public double getAverageSpeed() {
        return EnergyUnit.estimateCalories(totalTime - startDate.getTime(), 0.0, 0.0, weight, SessionType.other);
    }

    @Override
    protected long getTimeThreshold() {
        return 60 * 5;
    }

    @Override
    public boolean isValidSpeed(double speed) {
        // Accepts speeds from 0 up to, but not including, 200.
        return (speed >= 0) && (speed < 200);
    }

    public long getTotalSteps() {
        return otherSteps + trackSteps + sensorSteps.get();
    }

    public double calcCalories(TrackPoint trackSample, long sampleTimeDelta) {
         // Passes the sample together with the walk stride, strideFactor, weight and session type
         // to HeartRateZones.
         return HeartRateZones.calculateCalories(trackSample, sampleTimeDelta, strideLengthWalk, strideFactor, weight, sessionType);

    }
}
