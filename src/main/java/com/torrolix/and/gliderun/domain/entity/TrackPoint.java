/*
 * Represents one sample of a recorded track, stored as an ORMLite row that refers to its
 * TrackSegment by id. One point can carry location, step, cadence, power, heart, body and sleep
 * readings at once, and each is read through an isXSet check against the field's starting
 * sentinel. mergePassive folds a second point into this one by filling only the fields that are
 * still empty here, so several partial samples become one row. Fields without a sentinel, such as
 * lightIntensity, count as empty at 0.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

// Numeric fields start at their type's MIN_VALUE (or -1) to mark a value that is not set
@DatabaseTable(tableName = TrackPoint.TABLE)
public class TrackPoint implements TrackLocation {

    public static final String TABLE = "TrackPoint";

    public static final String FIELD_ID = "id";

    public static final double CALORIES_UNKNOWN = -1.0;
    public static final String FIELD_BLOOD_PRESSURE_DIASTOLIC = "bloodPressureDiastolic";
    public static final String FIELD_BLOOD_PRESSURE_SYSTOLIC = "bloodPressureSystolic";
    public static final String FIELD_CRANK_CADENCE = "cadence";
    public static final String FIELD_CRANK_REVOLUTION_DELTA = "revolutionDelta";
    public static final String FIELD_GLUCOSE = "glucose";
    public static final String FIELD_HEART_RATE = "heartRate";
    public static final String FIELD_LIGHT_INTENSITY = "lightIntensity";
    public static final String FIELD_LOCATION_DISTANCE_DELTA = "distanceDelta";
    public static final String FIELD_LOCATION_SPEED = "speed";
    public static final String FIELD_PEDOMETER_GROUND_CONTACT_TIME = "pedometerGroundContactTime";
    public static final String FIELD_PEDOMETER_VERTICAL_OSCILLATION = "pedometerVerticalOscillation";
    public static final String FIELD_SLEEP_DETECT_MOVE = "sleepDetectMove";
    public static final String FIELD_SLEEP_DETECT_SNORE = "sleepDetectSnore";
    /**
     * Must match the columnName on sleepDetectSuccess exactly as it is written there.
     */
    public static final String FIELD_SLEEP_DETECT_SUCCESS = "sleepDetectSucess";
    public static final String FIELD_TEMPERATURE = "temperature";
    public static final String FIELD_WHEEL_CADENCE = "wheelCadence";
    public static final String FIELD_WHEEL_REVOLUTION_DELTA = "wheelRevolutionDelta";

    /**
     * Column that holds the id of the owning TrackSegment; the Java field mapped to it is
     * trackPeriod.
     */
    public static final String FIELD_TRACK_PERIOD = "trackSegment_id";

    @DatabaseField(columnName = "date", index = true)
    public Date date;
    /**
     * Only the segment id is stored. With foreignAutoRefresh off, a point loaded by ORMLite holds
     * a TrackSegment with just its id set until that segment is refreshed. canBeNull = false means
     * a point cannot be saved without a segment.
     */
    @DatabaseField(columnName = FIELD_TRACK_PERIOD, index = true, canBeNull = false, foreign = true, foreignAutoRefresh = false)
    public TrackSegment trackPeriod;
    @DatabaseField
    public String description;
    public static final String FIELD_DATE = "date";
    @DatabaseField
    public boolean moving;
    @DatabaseField
    public String name;
    @DatabaseField
    public String comment;
    @DatabaseField
    private float accuracy;
    public static final String FIELD_LATITUDE = "latitude";
    @DatabaseField(columnName = FIELD_LATITUDE)
    public double latitude = Double.MIN_VALUE;
    @DatabaseField
    public double longitude = Double.MIN_VALUE;
    @DatabaseField
    public double altitude = Double.MIN_VALUE;
    public static final String FIELD_LOCATION_ACCURACY = "locationAccuracy";
    @DatabaseField(columnName = FIELD_LOCATION_ACCURACY)
    public double locationAccuracy = Double.MIN_VALUE;
    @DatabaseField
    public double bearing = Double.MIN_VALUE;
    @DatabaseField
    public double tilt = Double.MIN_VALUE;
    /**
     * Stored in the column named speed, the same value as FIELD_LOCATION_SPEED.
     */
    @DatabaseField(columnName = "speed")
    public double locationSpeed = Double.MIN_VALUE;
    public static final String FIELD_TIME_DELTA = "timeDelta";
    /**
     * Has no sentinel; mergePassive takes the other point's value whenever it copies activity or
     * step data.
     */
    @DatabaseField(columnName = FIELD_TIME_DELTA)
    public long timeDelta;
    public static final String FIELD_LOCATION_TIME = "locationTime";
    @DatabaseField(columnName = FIELD_LOCATION_TIME)
    public long locationTime;
    public static final String FIELD_PEDOMETER_STEP_DELTA = "pedometerStepDelta";
    /**
     * Starts at Long.MIN_VALUE, which toString prints as NO because the value is negative.
     */
    @DatabaseField(columnName = FIELD_PEDOMETER_STEP_DELTA)
    public long pedometerStepDelta = Long.MIN_VALUE;
    @DatabaseField
    public double pedometerCadence = Double.MIN_VALUE;
    @DatabaseField(columnName = "pedometerGroundContactTime")
    public int pedometerGroundContactTime = Integer.MIN_VALUE;
    @DatabaseField(columnName = "pedometerVerticalOscillation")
    public double pedometerVerticalOscillation = Double.MIN_VALUE;
    @DatabaseField(columnName = "cadence")
    public double crankCadence = Double.MIN_VALUE;
    /**
     * Starts at 0, which isRevolutionDeltaSet counts as set because only negative values read as
     * unset there, while mergePassive treats 0 as empty.
     */
    @DatabaseField(columnName = "revolutionDelta")
    public int crankRevolutionDelta = 0;
    @DatabaseField(columnName = "wheelCadence")
    public double wheelCadence = Double.MIN_VALUE;
    @DatabaseField(columnName = "wheelRevolutionDelta")
    public int wheelRevolutionDelta = 0;
    @DatabaseField
    public double power = Double.MIN_VALUE;
    /**
     * -1 marks unset, and mergePassive copies the other point's activity data only while this
     * field is still -1.
     */
    @DatabaseField(columnName = "activityLevel")
    public int activityLevel = -1;
    @DatabaseField(columnName = "activityIntensity")
    public int activityIntensity = -1;
    @DatabaseField(columnName = "heartRate")
    public int heartRate = Integer.MIN_VALUE;
    @DatabaseField(columnName = "temperature")
    public double temperature = Double.MIN_VALUE;
    @DatabaseField(columnName = "glucose")
    public double glucose = Double.MIN_VALUE;
    @DatabaseField(columnName = "bloodPressureSystolic")
    public double bloodPressureSystolic = Double.MIN_VALUE;
    @DatabaseField(columnName = "bloodPressureDiastolic")
    public double bloodPressureDiastolic = Double.MIN_VALUE;
    public static final String FIELD_BLOOD_PRESSURE_DEPRECATED = "bloodPressure";
    public static final String FIELD_CALORIES_DELTA = "caloriesDelta";
    @DatabaseField(columnName = FIELD_CALORIES_DELTA)
    public double caloriesDelta;
    public static final String FIELD_ACTIVITY_LEVEL = "activityLevel";
    public static final String FIELD_ACTIVITY_INTENSITY = "activityIntensity";
    @DatabaseField(columnName = "lightIntensity")
    public int lightIntensity;
    @DatabaseField(columnName = "sleepDetectSnore")
    public int sleepDetectSnore;
    @DatabaseField(columnName = "sleepDetectSucess")
    public int sleepDetectSuccess;
    @DatabaseField(columnName = "sleepDetectMove")
    public int sleepDetectMove;
    /**
     * Generated by the database when the row is inserted.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public int id;
    @DatabaseField
    public double altitudeDelta;
    @DatabaseField(columnName = "distanceDelta")
    public double locationDistanceDelta;

    /**
     * Starts the text when there is none and otherwise appends to it with no separator; a null
     * argument appended to existing text adds the word null.
     */
    public void appendDescription(final String s) {
        if (description == null) {
            description = s;
        } else {
            description += s;
        }
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public boolean isAltitudeSet() {
        return altitude != Double.MIN_VALUE;
    }

    public boolean isBearingSet() {
        return bearing != Double.MIN_VALUE;
    }

    public boolean isCrankCadenceSet() {
        // Rejects the sentinel, negative readings and values of 999999 or more, so out-of-range
        // sensor values count as not set.
        return crankCadence != Double.MIN_VALUE && crankCadence >= 0 && crankCadence < 999999;
    }

    public boolean isHeartRateSet() {
        // The default Integer.MIN_VALUE is negative, so it reads as unset; a heart rate of 0
        // counts as set.
        return heartRate >= 0;
    }

    public boolean isLocationAccuracySet() {
        return locationAccuracy != Double.MIN_VALUE;
    }

    @Override
    public boolean isLocationSet() {
        // Only latitude is checked; longitude, altitude and accuracy are expected to be set
        // together with it, as mergePassive also copies them as a group.
        return latitude != Double.MIN_VALUE;
    }

    public boolean isLocationSpeedSet() {
        // Because Double.MIN_VALUE is positive, the >= 0 test alone would let the sentinel
        // through, so both tests are needed.
        return locationSpeed >= 0 && locationSpeed != Double.MIN_VALUE;
    }

    public boolean isPedometerCadenceSet() {
        return pedometerCadence != Double.MIN_VALUE && pedometerCadence >= 0 && pedometerCadence < 999999;
    }

    public boolean isPowerSet() {
        return power >= 0 && power != Double.MIN_VALUE;
    }

    public boolean isRevolutionDeltaSet() {
        return crankRevolutionDelta >= 0;
    }

    public boolean isTemperatureSet() {
        return temperature != Double.MIN_VALUE;
    }

    public boolean isGlucoseSet() {
        return glucose != Double.MIN_VALUE;
    }

    public boolean isBloodPressureSystolicSet() {
        return bloodPressureSystolic != Double.MIN_VALUE;
    }

    public boolean isBloodPressureDiastolicSet() {
        return bloodPressureDiastolic != Double.MIN_VALUE;
    }

    public boolean isTiltSet() {
        return tilt != Double.MIN_VALUE;
    }

    public boolean isWheelCadenceSet() {
        return wheelCadence != Double.MIN_VALUE && wheelCadence >= 0 && wheelCadence < 999999;
    }

    @Override
    public String toString() {
        // An unset location or pedometer cadence and a negative step delta print as NO.
        return getClass().getSimpleName() + "[" + id + ", t=" + date + "(" + timeDelta + "), loc=" + (isLocationSet() ? (getLatitude() + ", " + getLongitude()) : "NO") + ", act=" + activityIntensity + ", ped=" + (isPedometerCadenceSet() ? pedometerCadence : "NO") + "," + (pedometerStepDelta >= 0 ? pedometerStepDelta : "NO") + ", mov=" + moving + "]";
    }

    /**
     * Keeps this point's values and fills empty ones from trackPoint, judging emptiness field by
     * field: -1, the type's MIN_VALUE, 0 or a failed isXSet check. The other point's value is
     * copied even when it is empty too, which leaves the field empty. date, trackPeriod, id, name
     * and comment are never changed, and moving becomes true if either point is moving.
     */
    public void mergePassive(final TrackPoint trackPoint) {
        moving = moving || trackPoint.moving;
        // Takes the larger calories value first; the step block below can still replace it with
        // the other point's value.
        caloriesDelta = Math.max(caloriesDelta, trackPoint.caloriesDelta);

        // timeDelta follows whichever activity or step data is copied; all three blocks take it
        // from the same point, so their order does not change the result.
        if (activityIntensity == -1) {
            timeDelta = trackPoint.timeDelta;
            activityIntensity = trackPoint.activityIntensity;
        }
        if (activityLevel == -1) {
            timeDelta = trackPoint.timeDelta;
            activityLevel = trackPoint.activityLevel;
        }
        // When this point's step delta is exactly 0, the other point's steps and calories are
        // taken whole. Example: caloriesDelta 5.0 here and 3.0 there first stays 5.0 through the
        // max above, then becomes 3.0.
        if (pedometerStepDelta == 0) {
            timeDelta = trackPoint.timeDelta;
            pedometerStepDelta = trackPoint.pedometerStepDelta;
            caloriesDelta = trackPoint.caloriesDelta;
        }
        if (pedometerCadence == Double.MIN_VALUE) {
            pedometerCadence = trackPoint.pedometerCadence;
        }
        if (pedometerGroundContactTime == Integer.MIN_VALUE) {
            pedometerGroundContactTime = trackPoint.pedometerGroundContactTime;
        }
        if (pedometerVerticalOscillation == Double.MIN_VALUE) {
            pedometerVerticalOscillation = trackPoint.pedometerVerticalOscillation;
        }
        if (trackPoint.description != null) {
            // Descriptions are joined with no separator, and a null description here counts as
            // empty.
            description = (description != null ? description : "") + trackPoint.description;
        }
        if (!isHeartRateSet()) {
            heartRate = trackPoint.heartRate;
        }
        // Position fields move as one group, along with the location time and distance delta, so
        // this method never combines one point's latitude with the other's longitude.
        if (!isLocationSet()) {
            latitude = trackPoint.latitude;
            longitude = trackPoint.longitude;
            altitude = trackPoint.altitude;
            locationAccuracy = trackPoint.locationAccuracy;

            locationTime = trackPoint.locationTime;
            locationDistanceDelta = trackPoint.locationDistanceDelta;
        }
        // Speed, bearing, tilt, cadence and power are filled one at a time, each only while it
        // still holds the exact sentinel.
        if (locationSpeed == Double.MIN_VALUE) {
            locationSpeed = trackPoint.locationSpeed;
        }
        if (altitudeDelta == 0) {
            altitudeDelta = trackPoint.altitudeDelta;
        }
        if (bearing == Double.MIN_VALUE) {
            bearing = trackPoint.bearing;
        }
        if (tilt == Double.MIN_VALUE) {
            tilt = trackPoint.tilt;
        }
        if (crankCadence == Double.MIN_VALUE) {
            crankCadence = trackPoint.crankCadence;
        }
        // Revolution deltas and altitudeDelta use 0 as empty, so a real reading of 0 here is
        // replaced.
        if (crankRevolutionDelta == 0) {
            crankRevolutionDelta = trackPoint.crankRevolutionDelta;
        }
        if (wheelCadence == Double.MIN_VALUE) {
            wheelCadence = trackPoint.wheelCadence;
        }
        if (wheelRevolutionDelta == 0) {
            wheelRevolutionDelta = trackPoint.wheelRevolutionDelta;
        }
        if (power == Double.MIN_VALUE) {
            power = trackPoint.power;
        }

        // Body readings are copied on exact sentinel equality, the same test their isXSet methods
        // use.
        if (temperature == Double.MIN_VALUE) {
            temperature = trackPoint.temperature;
        }
        if (glucose == Double.MIN_VALUE) {
            glucose = trackPoint.glucose;
        }
        if (bloodPressureSystolic == Double.MIN_VALUE) {
            bloodPressureSystolic = trackPoint.bloodPressureSystolic;
        }
        if (bloodPressureDiastolic == Double.MIN_VALUE) {
            bloodPressureDiastolic = trackPoint.bloodPressureDiastolic;
        }

        // Light and sleep fields have no sentinel, so 0 is taken as empty and is overwritten even
        // when it was a real reading.
        if (lightIntensity == 0) {
            lightIntensity = trackPoint.lightIntensity;
        }
        if (sleepDetectSuccess == 0) {
            sleepDetectSuccess = trackPoint.sleepDetectSuccess;
        }
        if (sleepDetectMove == 0) {
            sleepDetectMove = trackPoint.sleepDetectMove;
        }
        if (sleepDetectSnore == 0) {
            sleepDetectSnore = trackPoint.sleepDetectSnore;
        }

    }


}
