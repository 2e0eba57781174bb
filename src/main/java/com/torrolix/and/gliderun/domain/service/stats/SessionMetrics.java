/*
 * Accumulates per-session statistics from a stream of TrackPoint samples and answers live queries
 * for distance, speed, calories, time and stride length. The constructor sets speed fields to the
 * Double.MIN_VALUE no-value sentinel, calls configure without alerts to fix the session type and
 * wheel size, then picks a starting stride length. addSample must then be fed samples in time
 * order, because each sample's time delta is measured from the previous one. Speed from GPS, step
 * cadence or wheel cadence flows into a median smoother read by getSpeed. Stride lengths measured
 * during outdoor foot sessions feed the estimator that getStrideLength consults, and totalDistance
 * uses that stride.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import android.location.Location;

import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.alert.Alert;
import com.torrolix.and.gliderun.domain.service.alert.AlertCadence;
import com.torrolix.and.gliderun.domain.service.alert.AlertLapTime;
import com.torrolix.and.gliderun.domain.service.alert.AlertHeartRate;
import com.torrolix.and.gliderun.domain.service.alert.AlertPower;
import com.torrolix.and.gliderun.domain.service.alert.AlertSpeedPace;
import com.torrolix.and.gliderun.domain.service.alert.AlertTime;
import com.torrolix.and.gliderun.domain.service.alert.AlertTrack;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.PowerUnit;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.buffer.MovingAverage;
import com.torrolix.and.util.buffer.MovingMedian;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class SessionMetrics extends StepTracker {
    public static final String TAG = "k";
    public DescriptiveStatistics stepLengthEstimator = new DescriptiveStatistics();
    public long movingTime;
    public long elapsedTime;
    public double totalAscent;
    public double totalDescent;
    public double smoothedGrade;
    public double pedometerCadence;
    public int maxStepCadence;
    public int groundContactTime;
    public double verticalOscillation;
    public double crankCadence;
    public int maxCrankCadence;
    public double wheelCadence;
    public int maxWheelCadence;
    public long wheelRevolutions;
    public long crankRevolutions;
    public double power;
    public int mode;
    public double peakSpeed;
    public Location previousLocation;
    public int badStrideCount;
    public long validStrideSteps;
    public float validStrideDistance;
    public double equipmentWeight;
    public SessionType sessionType;
    public Map<String, Alert> alerts;
    protected double caloriesBurned;
    protected double deviceCalories;
    public boolean useGpsSpeed = true;
    public boolean moving;
    public double lastAltitude = Double.MIN_VALUE;
    /**
     * These start beyond any real altitude, so the first altitude sample replaces both minAltitude
     * and maxAltitude.
     */
    public double minAltitude = 999999.0;
    public double maxAltitude = -999999.0;
    public List<Location> locationHistory = new ArrayList<>();

    private Date openStart;
    private long closedPeriodTime;
    private boolean strideActive;
    private long strideSteps;
    private float strideDistance;
    /**
     * A value of -1 means the period start is not yet resolved. resolveStart fills it once, and
     * addSample then advances it to each sample's time so that the next delta is measured from the
     * previous sample.
     */
    private long trackStartMillis = -1;
    /**
     * gradeWindow averages the last 20 location distance deltas and gradeSmoother the last 5 grade
     * values; together they damp grade noise in addSample.
     */
    public MovingAverage gradeWindow = new MovingAverage(20);
    public MovingAverage averageWindow = new MovingAverage(20);
    private MovingAverage gradeSmoother = new MovingAverage(5);
    public MovingMedian speedSmoother;
    /**
     * Maps a segment id to its start millis, so a segment whose start was once loaded through
     * DataAccess is not fetched again.
     */
    Map<Integer, Long> trackStartCache;

    public SessionMetrics(TrackActivity trackActivity) {
        trackStartCache = new HashMap<Integer, Long>();
        alerts = new HashMap<String, Alert>();
        strideEnabled = true;
        // Double.MIN_VALUE marks a speed as not yet known. It is the smallest positive double, so
        // code tests for it by equality rather than by sign.
        currentSpeed = Double.MIN_VALUE;
        cadenceSpeed = Double.MIN_VALUE;
        wheelSpeed = Double.MIN_VALUE;
        speedTimestamp = 0L;
        smoothedSpeed = Double.MIN_VALUE;
        useSmoothedSpeed = true;
        speedSmoother = new MovingMedian(10);
        maxSpeed = Double.MIN_VALUE;
        // configure must run before the stride choice below because it sets sessionType; passing
        // false skips building alerts.
        configure(trackActivity, false);
        if (trackActivity.userProfile != null) {
            updateFromUser(trackActivity.userProfile, trackActivity.dateStart);
        }
        // A stored pedometer stride above zero wins; otherwise the run or walk default for the
        // session type is used.
        strideLength = trackActivity.statPedometerStride > 0 ? trackActivity.statPedometerStride : (sessionType.onRun ? strideLengthRun : strideLengthWalk);
    }

    /**
     * Delegates to EnergyUnit.estimateCalories with the current smoothedGrade, user weight and
     * session type; addSample adds the result for each sample that has no device calorie delta.
     */
    public double calcCalories(long sampleTimeDelta, double speed) {
        double calcCalories = 0.0;
        // Samples of two seconds or less are not counted
        if (sampleTimeDelta > 2000) {
            calcCalories = EnergyUnit.estimateCalories(sampleTimeDelta, speed, smoothedGrade, weight, sessionType);
        }
        return calcCalories;
    }

    /**
     * deviceCalories holds only device-reported deltas, while caloriesBurned holds those same
     * deltas plus estimates for the other samples; the larger of the two is reported.
     */
    public double totalCalories() {
        return Math.max(deviceCalories, caloriesBurned);
    }

    /**
     * Picks a distance source by session type. Indoor foot sessions use steps times stride, and
     * indoor bike sessions use wheel revolutions times circumference. Outdoor sessions compare the
     * location-based distance (GPS plus steps or revolutions logged without a fix) against the
     * sensor-only distance. Other session kinds, and indoor bikes with no revolutions, fall back
     * to location distance plus the larger of the two fix-less estimates.
     */
    public double totalDistance() {
        double strideLength2 = getStrideLength();
        if ((sessionType != null)) {
            if (sessionType.indoor) {
                if (sessionType.onFoot) {
                    return pedometerTotal * strideLength2;
                } else if (sessionType.onBicycle && wheelRevolutions > 0) {
                    return wheelRevolutions * wheelCircumference;
                }
            } else {
                if (sessionType.onFoot) {
                    double locationDistance = distanceLocation + stepsWithoutLocation * strideLength2;
                    double pedometerDistance = pedometerTotal * strideLength2;
                    // With stride 1.0, distanceLocation 1250, 50 fix-less steps and 1200 total
                    // steps, the ratio is 1300 / 1200 and the result is 1300. With
                    // distanceLocation 700 the ratio is 0.625 and the result is 1200. With no
                    // steps the location figure is used.
                    return pedometerDistance == 0 || (locationDistance / pedometerDistance) >= 0.75 ? Math.max(locationDistance, pedometerDistance) : pedometerDistance;
                } else if (sessionType.onBicycle) {
                    double locationDistance = distanceLocation + wheelRevsWithoutLocation * wheelCircumference;
                    double pedometerDistance = wheelRevolutions * wheelCircumference;
                    // Up to 5 m of wheel distance the larger figure is always taken. For example,
                    // 2000 m by location against 2100 m by wheel gives a ratio of 0.95 and a
                    // result of 2100.
                    return (pedometerDistance <= 5 || (locationDistance / pedometerDistance) >= 0.75) ? Math.max(locationDistance, pedometerDistance) : pedometerDistance;
                }
            }
        }
        return distanceLocation + Math.max(stepsWithoutLocation * strideLength2, wheelRevsWithoutLocation * wheelCircumference);
    }

    /**
     * useSmoothedSpeed is set true in the constructor, so this returns the median-smoothed value
     * by default, which stays at the Double.MIN_VALUE sentinel until two speed readings arrive.
     */
    public double getSpeed() {
        if (useSmoothedSpeed) {
            return smoothedSpeed;
        }
        return locationSpeed();
    }

    /**
     * Returns speed * 1000 / sessionTime, or 0 when sessionTime is 0; for example, 5.0 and 2000
     * give 2.5.
     */
    public static float computePace(double speed, long sessionTime) {
        return sessionTime == 0 ? 0 : (float) (speed * (1000) / sessionTime);
    }

    /**
     * A GPS speed is used only outdoors, only while useGpsSpeed is set, only when the fix carries
     * a speed and only when the fix time is later than the last setCurrentSpeed call. Otherwise
     * the last value passed to setCurrentSpeed is returned.
     */
    public double locationSpeed() {
        if ((location != null) && useGpsSpeed && !sessionType.indoor) {
            Location activityLocation = location;
            if (activityLocation.hasSpeed() && (activityLocation.getTime() > speedTimestamp)) {
                return activityLocation.getSpeed();
            }
        }
        return currentSpeed;
    }

    /**
     * While the session is marked moving, the time since the last sample is added, so the value
     * keeps growing between samples.
     */
    public long getMovingTime() {
        return movingTime + ((moving && (lastSampleDate != null)) ? (System.currentTimeMillis() - lastSampleDate.getTime()) : 0);
    }

    /**
     * Date of the latest counted sample; getMovingTime uses it to extend moving time up to now.
     */
    private Date lastSampleDate;

    /**
     * The sum of closed periods plus the running length of the open period that
     * accumulateTrackPeriods recorded; a null openStart adds nothing.
     */
    public long getTrackTime() {
        return ((closedPeriodTime + (openStart == null ? 0 : (System.currentTimeMillis() - openStart.getTime()))));
    }

    /**
     * Returns trackStartMillis once it is set. Otherwise it takes the value from the cache or,
     * when the segment lacks a start date, loads the segment from DataAccess, storing 0 if no
     * start date is found. Once the value is non-negative, the segment argument is ignored.
     */
    public long resolveStart(TrackSegment trackSegment) {
        if (trackStartMillis < 0) {
            Long cacheLong = trackStartCache.get(trackSegment.id);
            if (cacheLong != null) {
                trackStartMillis = cacheLong;
            } else {
                TrackSegment trackActivity = (trackSegment.dateStart == null) ? DataAccess.getInstance().getTrackSegmentById(trackSegment.id) : trackSegment;
                trackStartMillis = trackActivity.dateStart != null ? trackActivity.dateStart.getTime() : 0;
                trackStartCache.put(trackActivity.id, trackStartMillis);
            }
        }
        return trackStartMillis;
    }

    public Location location;
    public float pendingSpeed;
    public double maxSpeed;
    /**
     * Counts consecutive samples that had no speed source.
     */
    private int stoppedCount;
    public double currentSpeed;
    public double cadenceSpeed;
    public double wheelSpeed;
    public long speedTimestamp;
    public double smoothedSpeed;
    public boolean useSmoothedSpeed;
    /**
     * Steps counted since the last outdoor fix, or all steps indoors; totalDistance multiplies
     * them by the stride.
     */
    private int stepsWithoutLocation;
    private int wheelRevsWithoutLocation;
    public double wheelCircumference = Equipment.WHEEL_PERIMETER_DEFAULT;
    public double maxGrade = -999999.0;
    public double minGrade = 999999.0;


    /**
     * Clears speed readings and the smoother so speed restarts from the sentinel, and ends any
     * stride stretch so the next fix begins a fresh measurement.
     */
    @Override
    public void resetLocation() {
        super.resetLocation();

        setCurrentSpeed(Double.MIN_VALUE);
        cadenceSpeed = Double.MIN_VALUE;
        wheelSpeed = Double.MIN_VALUE;
        speedSmoother.reset();
        smoothedSpeed = Double.MIN_VALUE;
        stepsWithoutLocation = 0;
        wheelRevsWithoutLocation = 0;
        strideActive = false;

    }

    public double strideLength;
    public boolean strideEnabled;

    /**
     * Sets the session type (SessionType.other when absent) and equipment data; with labels true
     * it also syncs the alert map with the current alert settings.
     */
    public void configure(TrackActivity session, boolean labels) {
        sessionType = session.sessionType == null ? SessionType.other : session.sessionType;
        if (session.equipment != null) {
            // An equipment perimeter not above WHEEL_PERIMETER_MIN keeps the current
            // circumference.
            wheelCircumference = session.equipment.wheelPerimeter > Equipment.WHEEL_PERIMETER_MIN ? session.equipment.wheelPerimeter : wheelCircumference;
            equipmentWeight = session.equipment.weight;
        } else {
            wheelCircumference = Equipment.WHEEL_PERIMETER_DEFAULT;
            equipmentWeight = 0;
        }

        if (labels) {
            AlertSettings sessionAlertConfiguration = AppSettings.getSessionAlertConfiguration();

            try {
                // Holding the alerts lock makes the rebuild and the evaluation one step for any
                // other block locked on this map.
                synchronized (alerts) {
                    if (sessionAlertConfiguration.isAlertDistance()) {
                        alerts.put(
                                "DISTANCE",
                                new AlertLapTime(sessionAlertConfiguration.alertDistance, sessionAlertConfiguration.alertDistanceBeep, sessionAlertConfiguration.alertDistanceToast, sessionAlertConfiguration.alertDistanceVibrate,
                                        sessionAlertConfiguration.alertDistanceVoice));
                    } else {
                        alerts.remove("DISTANCE");
                    }
                    if (sessionAlertConfiguration.isAlertTime()) {
                        alerts.put(
                                "TIME",
                                new AlertTime(sessionAlertConfiguration.alertTimeMillis, sessionAlertConfiguration.alertTimeBeep, sessionAlertConfiguration.alertTimeToast, sessionAlertConfiguration.alertTimeVibrate,
                                        sessionAlertConfiguration.alertTimeVoice));
                    } else {
                        alerts.remove("TIME");
                    }
                    if (sessionAlertConfiguration.isAlertSpeedPace()) {
                        alerts.put(
                                "SPEED",
                                new AlertSpeedPace(sessionAlertConfiguration.alertSpeedPaceMin, sessionAlertConfiguration.alertSpeedPaceMax, sessionAlertConfiguration.alertSpeedPaceBeep,
                                        sessionAlertConfiguration.alertSpeedPaceToast, sessionAlertConfiguration.alertSpeedPaceVibrate, sessionAlertConfiguration.alertSpeedPaceVoice));
                    } else {
                        alerts.remove("SPEED");
                    }
                    if (sessionAlertConfiguration.isAlertCadence()) {
                        alerts.put(
                                "CADENCE",
                                new AlertCadence(sessionAlertConfiguration.alertCadenceMin, sessionAlertConfiguration.alertCadenceMax, sessionAlertConfiguration.alertCadenceBeep,
                                        sessionAlertConfiguration.alertCadenceToast, sessionAlertConfiguration.alertCadenceVibrate, sessionAlertConfiguration.alertCadenceVoice));
                    } else {
                        alerts.remove("CADENCE");
                    }
                    if (sessionAlertConfiguration.isAlertHeartRate()) {
                        alerts.put(
                                "HEARTRATE",
                                new AlertHeartRate(sessionAlertConfiguration.alertHeartRateMin, sessionAlertConfiguration.alertHeartRateMax, sessionAlertConfiguration.alertHeartRateBeep,
                                        sessionAlertConfiguration.alertHeartRateToast, sessionAlertConfiguration.alertHeartRateVibrate, sessionAlertConfiguration.alertHeartRateVoice));
                    } else {
                        alerts.remove("HEARTRATE");
                    }
                    if (sessionAlertConfiguration.isAlertPower()) {
                        alerts.put(
                                "POWER",
                                new AlertPower(sessionAlertConfiguration.alertPowerMin, sessionAlertConfiguration.alertPowerMax, sessionAlertConfiguration.alertPowerBeep, sessionAlertConfiguration.alertPowerToast,
                                        sessionAlertConfiguration.alertPowerVibrate, sessionAlertConfiguration.alertPowerVoice));
                    } else {
                        alerts.remove("POWER");
                    }

                    // The TRACK alert is rebuilt only when the active route id changes, so an
                    // unchanged route keeps its existing AlertTrack and its state. A route id of 0
                    // or less, or a route that no longer loads, removes it.
                    AlertTrack alertTrack = (AlertTrack) alerts.get("TRACK");

                    int activeTrackId = AppSettings.readInt("track_route_active", -1);

                    if (activeTrackId <= 0) {
                        alerts.remove("TRACK");
                    } else if ((alertTrack == null) || (alertTrack.trackId != activeTrackId)) {
                        TrackActivity trackActivity = DataAccess.getInstance().getTrackActivityById(activeTrackId);
                        if (trackActivity != null) {
                            alerts.put("TRACK", new AlertTrack(session, trackActivity));
                        } else {
                            alerts.remove("TRACK");
                        }
                    }
                    // Each remaining alert is evaluated once against these metrics, with true as
                    // its second argument.
                    for (Alert alert : alerts.values()) {
                        alert.evaluate(this, true);
                    }
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Recomputes closedPeriodTime from zero, so repeated calls do not double count; an open
     * segment also becomes openStart and the base for sample time deltas.
     */
    public void accumulateTrackPeriods(TrackActivity trackActivity) {
        closedPeriodTime = 0;
        for (TrackSegment trackSegment : trackActivity.trackPeriods) {
            if (trackSegment.isOpen()) {
                openStart = trackSegment.dateStart;
                trackStartMillis = trackSegment.dateStart.getTime();
            } else {
                closedPeriodTime += trackSegment.getTimeDelta();
            }
        }
    }

    /**
     * Folds one sample into every running total. A sample dated before the previous one counts as
     * zero time.
     */
    public void addSample(TrackPoint trackSample) {
        lastPoint = trackSample;
        // A sample with id 0 only updates lastPoint.
        if (trackSample.id == 0) {
            return;
        }
        long sampleTimeDelta = 0;
        if (trackSample.getDate() != null) {
            // On the first call, a segment start of 10000 and a sample time of 13000 give 3000;
            // trackStartMillis then becomes 13000, so a sample at 14500 gives 1500.
            sampleTimeDelta = trackSample.getDate().getTime() - resolveStart(trackSample.trackPeriod);
        }
        sampleTimeDelta = Math.max(0, sampleTimeDelta);
        trackStartMillis = trackStartMillis + sampleTimeDelta;
        lastSampleDate = trackSample.getDate();

        boolean
                altitudeUpdated = trackSample.isAltitudeSet();
        if (altitudeUpdated) {
            lastAltitude = trackSample.getAltitude();
            minAltitude = Math.min(minAltitude, trackSample.getAltitude());
            maxAltitude = Math.max(maxAltitude, trackSample.getAltitude());
            totalAscent += Math.max(0, trackSample.altitudeDelta);
            // Negative altitude deltas accumulate here, so totalDescent is zero or negative.
            totalDescent += Math.min(0, trackSample.altitudeDelta);
        }

        boolean
                locationUpdated = trackSample.isLocationSet();

        boolean locationDeltaUpdated = trackSample.locationDistanceDelta > 0;
        // distanceLocation takes every delta, while distance below takes it only when the sample
        // has a location or a positive delta.
        distanceLocation += trackSample.locationDistanceDelta;

        if (locationUpdated || locationDeltaUpdated) {
            distance += trackSample.locationDistanceDelta;
            // Outdoors, a fix restarts the fix-less step and revolution counts that totalDistance
            // adds on top of distanceLocation; indoors they keep growing.
            if (!sessionType.indoor) {
                stepsWithoutLocation = 0;
                wheelRevsWithoutLocation = 0;
            }
        }

        if (locationUpdated) {
            latitude = trackSample.getLatitude();
            longitude = trackSample.getLongitude();
            lastLocationTime = trackSample.locationTime;
            minLongitude = Math.min(minLongitude, longitude);
            maxLongitude = Math.max(maxLongitude, longitude);
            minLatitude = Math.min(minLatitude, latitude);
            maxLatitude = Math.max(maxLatitude, latitude);
        }

        if (locationUpdated && altitudeUpdated) {
            // Grade is computed only once the average of the last 20 distance deltas reaches 5.
            // For example, an average of 10 and an altitude delta of 0.5 give 0.05 before the
            // five-value average.
            double smoothedDistance = gradeWindow.add(trackSample.locationDistanceDelta).average();
            if (smoothedDistance >= 5) {
                smoothedGrade = gradeSmoother.add(trackSample.altitudeDelta / smoothedDistance).average();
                maxGrade = Math.max(smoothedGrade, maxGrade);
                minGrade = Math.min(smoothedGrade, minGrade);
            }
        }

        // A negative step delta means the sample has no step data; zero counts as data but does
        // not move lastDate.
        boolean stepsUpdated = trackSample.pedometerStepDelta >= 0;
        if (stepsUpdated) {
            if ((trackSample.pedometerStepDelta > 0L)) {
                lastDate = trackSample.date;
            }
            pedometerTotal += trackSample.pedometerStepDelta;
            // Outdoor steps that come with location are already covered by distanceLocation, so
            // only the other steps are kept for totalDistance.
            if ((locationUpdated || locationDeltaUpdated) && !sessionType.indoor) {
            } else {
                stepsWithoutLocation += trackSample.pedometerStepDelta;
            }
        }
        boolean wheelEventUpdated = trackSample.wheelRevolutionDelta >= 0;
        if (wheelEventUpdated) {
            wheelRevolutions += trackSample.wheelRevolutionDelta;
            // Unlike steps, revolutions count as fix-less whenever the sample has no location,
            // even when it carries a distance delta.
            if (!locationUpdated || sessionType.indoor) {
                wheelRevsWithoutLocation += trackSample.wheelRevolutionDelta;
            }
        }
        crankRevolutions += trackSample.crankRevolutionDelta;

        // The current cadence values are overwritten on every sample, while the maxima change only
        // when the sample sets them.
        crankCadence = trackSample.crankCadence;
        if (trackSample.isCrankCadenceSet()) {
            maxCrankCadence = (int) Math.max(crankCadence, maxCrankCadence);
        }
        wheelCadence = trackSample.wheelCadence;
        if (trackSample.isWheelCadenceSet()) {
            maxWheelCadence = (int) Math.max(wheelCadence, maxWheelCadence);
        }

        pedometerCadence = trackSample.pedometerCadence;
        groundContactTime = trackSample.pedometerGroundContactTime;
        verticalOscillation = trackSample.pedometerVerticalOscillation;
        if (trackSample.isPedometerCadenceSet()) {
            maxStepCadence = (int) Math.max(pedometerCadence, maxStepCadence);
        }
        // When the sample has no heart rate, the last heartRate is passed again, but only while
        // enabled is set.
        if (trackSample.isHeartRateSet()) {
            addSteps(trackSample.heartRate, sampleTimeDelta);
        } else if (enabled) {
            addSteps(heartRate, sampleTimeDelta);
        }
        percent = trackSample.activityIntensity;

        if (trackSample.isPedometerCadenceSet()) {
            // cadenceSpeed is steps per minute times stride over 60, for example 180 * 1.0 / 60 =
            // 3.0; wheelSpeed follows the same pattern, for example 90 * 2.1 / 60 = 3.15.
            cadenceSpeed = trackSample.pedometerCadence * getStrideLength() / 60;
        } else {
            cadenceSpeed = 0;
        }
        if (trackSample.isWheelCadenceSet()) {
            wheelSpeed = trackSample.wheelCadence * wheelCircumference / 60;
        } else {
            wheelSpeed = 0;
        }
        // Speed sources in priority order are GPS speed outdoors, then step cadence on foot (0
        // when cadence is missing), then wheel cadence. With no source, the third consecutive such
        // sample resets all speed state to the sentinel.
        double speed = -1;
        if (trackSample.isLocationSpeedSet() && !sessionType.indoor) {
            speed = trackSample.locationSpeed;
        } else if (sessionType.onFoot) {
            speed = cadenceSpeed;
        } else if (trackSample.isWheelCadenceSet()) {
            speed = wheelSpeed;
        } else {
            stoppedCount++;
            if (stoppedCount == 3) {
                speedSmoother.reset();
                setCurrentSpeed(Double.MIN_VALUE);
                smoothedSpeed = Double.MIN_VALUE;
            }
        }
        if (speed >= 0) {
            stoppedCount = 0;
            setCurrentSpeed(speed);

            double avg;
            // A zero speed clears the window and reports 0 at once. Other speeds enter the
            // ten-slot window, so the first reading after a reset leaves smoothedSpeed at the
            // sentinel.
            if (currentSpeed == Double.MIN_VALUE) {
                avg = smoothedSpeed;
            } else if (currentSpeed == 0) {
                avg = 0;
                speedSmoother.reset();
            } else {
                speedSmoother.add(currentSpeed);
                // Median is only used once at least two slots are filled
                int filledCount = 0;
                for (int index = 0; index < speedSmoother.window.length; index++) {
                    if (speedSmoother.window[index] != null) {
                        filledCount++;
                    }
                }
                avg = filledCount >= 2 ? speedSmoother.median() : Double.MIN_VALUE;
            }
            smoothedSpeed = avg;
            // maxSpeed follows getSpeed, so it tracks the smoothed value while useSmoothedSpeed is
            // set.
            maxSpeed = Math.max(maxSpeed, getSpeed());
        }
        final double speed2 = getSpeed();
        // A device calorie delta adds to both counters; otherwise only caloriesBurned gets the
        // estimate, which uses the speed settled above.
        if (trackSample.caloriesDelta > 0) {
            deviceCalories += trackSample.caloriesDelta;
            caloriesBurned += trackSample.caloriesDelta;
        } else {
            double calories = calcCalories(sampleTimeDelta, speed2);
            caloriesBurned += calories;
        }

        if (trackSample.isPowerSet()) {
            power = trackSample.power;
        } else {
            // Without a measured power value, power is computed from speed, grade and user plus
            // equipment weight.
            power = PowerUnit.calculateCalories(speed2, smoothedGrade, weight + equipmentWeight, sessionType);
        }
        if (trackSample.moving) {
            // Stride learning runs only for moving outdoor foot sessions. The first fix opens a
            // stretch with zero counts, and steps count only while a stretch is open.
            if (strideEnabled && sessionType.onFoot && !sessionType.indoor) {
                if (stepsUpdated && strideActive) {
                    strideSteps += trackSample.pedometerStepDelta;
                }
                if (locationUpdated) {
                    if (strideActive) {
                        strideDistance += trackSample.locationDistanceDelta;
                    } else {
                        strideDistance = 0;
                        strideSteps = 0;
                        strideActive = true;
                    }
                }
                // For example, 150 m over 120 steps gives 1.25, which lies between 0.3 and 2.0, so
                // the stretch is kept and strideLength is set to -1 to force getStrideLength to
                // recompute. A ratio outside that range closes the stretch and counts as bad until
                // the next fix reopens it.
                if ((strideDistance > 100) && (strideSteps > 100)) {
                    double measuredStride = strideDistance / strideSteps;
                    if ((measuredStride > 0.3) && (measuredStride < 2.0)) {
                        validStrideSteps += strideSteps;
                        validStrideDistance += strideDistance;
                        stepLengthEstimator.addValue(measuredStride);
                        strideLength = -1;
                    } else {
                        strideActive = false;
                        badStrideCount++;
                    }
                    strideSteps = 0;
                    strideDistance = 0;
                }
            }
            // movingTime grows only for moving samples, while elapsedTime grows for every sample.
            movingTime += sampleTimeDelta;
        }
        elapsedTime += sampleTimeDelta;
        moving = trackSample.moving;
    }

    public double getStrideLength() {
        // The measured stride is used only when stepLengthEstimator.getN() exceeds 3, outweighs bad
        // stretches by more than 1.5, and valid stretches cover over 80% of all session steps.
        // Otherwise the run or walk default is used. The result is kept until strideLength drops
        // to zero or below again.
        if (strideLength <= 0) {
            double averageStride;
            // For example, 5 accepted stretches and 2 bad ones give 2.5, and 900 valid steps out
            // of 1000 give 0.9, so the median measured stride is used.
            boolean strideCalcOk = (stepLengthEstimator.getN() > 3) && ((badStrideCount == 0) || ((stepLengthEstimator.getN() / (double) badStrideCount) > 1.5));
            strideCalcOk = strideCalcOk && (validStrideSteps > 0) && (pedometerTotal > 0) && ((validStrideSteps / (double) pedometerTotal) > 0.80);
            averageStride = strideCalcOk ? stepLengthEstimator.getPercentile(50) : (sessionType.onRun ? strideLengthRun : strideLengthWalk);
            strideLength = averageStride;
        }
        return strideLength;

    }

    /**
     * speedTimestamp is wall-clock time; locationSpeed compares it with the GPS fix time.
     */
    private void setCurrentSpeed(double speed) {
        currentSpeed = speed;
        speedTimestamp = System.currentTimeMillis();
    }

    /**
     * Estimates calories over getTrackTime at zero speed and zero grade with SessionType.other.
     */
    public double getTrackAverage() {
        return EnergyUnit.estimateCalories(getTrackTime(), 0.0, 0.0, weight, SessionType.other);
    }

    @Override
    protected long getTimeThreshold() {
        return 60 * 1;
    }
}
