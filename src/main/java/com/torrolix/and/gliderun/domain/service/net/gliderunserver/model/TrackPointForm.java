/*
 * Carries one recorded track point as a JSON object for the server API and converts it to and from
 * the TrackPoint entity. Each @Key gives the JSON property name that the Google HTTP client JSON
 * mapping reads and writes for that field, whether the field is public or private. fromTrackPoint
 * builds a form from an entity, toTrackPoint builds a fresh entity, and copyToTrackPoint
 * overwrites an existing entity field by field. The only value that changes shape is date: it is
 * an ISO 8601 string here and a date object on the entity. The other copied fields pass through
 * unchanged under the same name.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;

import java.io.Serializable;

/**
 * Extending GenericJson lets the parser keep JSON properties that have no matching field as extra
 * keys next to the declared ones. Serializable lets a whole form be stored or passed as a
 * serialized object.
 */
public class TrackPointForm extends GenericJson implements Serializable {

    @Key("id")
    public String id;

    /**
     * Holds the timestamp as ISO 8601 text. fromTrackPoint writes it with milliseconds, and
     * copyToTrackPoint parses it back into the entity's date.
     */
    @Key("date")
    public String date;

    @Key("timeDelta")
    public long timeDelta;

    @Key("moving")
    public boolean moving;

    @Key("name")
    public String name;

    @Key("locationTime")
    public long locationTime;

    @Key("latitude")
    public double latitude;

    @Key("longitude")
    public double longitude;

    @Key("altitude")
    public double altitude;

    @Key("altitudeDelta")
    public double altitudeDelta;

    @Key("locationAccuracy")
    public double locationAccuracy;

    @Key("bearing")
    public double bearing;

    @Key("tilt")
    public double tilt;

    @Key("locationSpeed")
    private double locationSpeed;

    @Key("locationDistanceDelta")
    private double locationDistanceDelta;

    @Key("pedometerStepDelta")
    private long pedometerStepDelta;

    @Key("pedometerVerticalOscillation")
    public double pedometerVerticalOscillation;

    @Key("pedometerCadence")
    private double pedometerCadence;

    @Key("pedometerGroundContactTime")
    public int pedometerGroundContactTime;

    @Key("wheelCadence")
    public double wheelCadence;

    @Key("wheelRevolutionDelta")
    public int wheelRevolutionDelta;

    @Key("crankCadence")
    public double crankCadence;     //Cadence

    @Key("crankRevolutionDelta")
    public int crankRevolutionDelta;

    @Key("caloriesDelta")
    public double caloriesDelta;

    @Key("power")
    public double power;

    @Key("heartRate")
    public int heartRate;

    @Key("activityLevel")
    public int activityLevel;

    @Key("activityIntensity")
    public int activityIntensity;

    @Key("temperature")
    public double temperature;

    @Key("glucose")
    public double glucose;

    @Key("bloodPressureSystolic")
    public double bloodPressureSystolic;

    @Key("bloodPressureDiastolic")
    public double bloodPressureDiastolic;

    @Key("lightIntensity")
    public int lightIntensity;

    @Key("description")
    public String description;

    @Key("comment")
    public String comment;

    @Key("sleepDetectSuccess")
    public int sleepDetectSuccess;

    @Key("sleepDetectMove")
    public int sleepDetectMove;

    @Key("sleepDetectSnore")
    public int sleepDetectSnore;

    /**
     * Builds a new form from the entity's values and only reads the entity. The date is formatted
     * as ISO 8601 text with milliseconds kept. Every other field is assigned from the entity field
     * of the same name.
     */
    public static TrackPointForm fromTrackPoint(TrackPoint entity) {
        TrackPointForm ret = new TrackPointForm();

        ret.date = org.codehaus.jackson.map.util.ISO8601Utils.format(entity.date, true);
        ret.timeDelta = entity.timeDelta;
        ret.moving = entity.moving;
        ret.name = entity.name;
        ret.description = entity.description;
        ret.comment = entity.comment;
        ret.locationTime = entity.locationTime;
        ret.latitude = entity.latitude;
        ret.longitude = entity.longitude;
        ret.altitude = entity.altitude;

        ret.locationAccuracy = entity.locationAccuracy;

        ret.altitudeDelta = entity.altitudeDelta;
        ret.bearing = entity.bearing;
        ret.tilt = entity.tilt;
        ret.locationDistanceDelta = entity.locationDistanceDelta;
        ret.locationSpeed = entity.locationSpeed;
        ret.pedometerStepDelta = entity.pedometerStepDelta;
        ret.pedometerCadence = entity.pedometerCadence;
        ret.pedometerGroundContactTime = entity.pedometerGroundContactTime;
        ret.pedometerVerticalOscillation = entity.pedometerVerticalOscillation;
        ret.crankCadence = entity.crankCadence;
        ret.crankRevolutionDelta = entity.crankRevolutionDelta;
        ret.wheelCadence = entity.wheelCadence;
        ret.wheelRevolutionDelta = entity.wheelRevolutionDelta;
        ret.power = entity.power;
        ret.activityLevel = entity.activityLevel;
        ret.activityIntensity = entity.activityIntensity;
        ret.heartRate = entity.heartRate;
        ret.temperature = entity.temperature;
        ret.glucose = entity.glucose;
        ret.bloodPressureSystolic = entity.bloodPressureSystolic;
        ret.bloodPressureDiastolic = entity.bloodPressureDiastolic;
        ret.lightIntensity = entity.lightIntensity;
        ret.sleepDetectSuccess = entity.sleepDetectSuccess;
        ret.sleepDetectMove = entity.sleepDetectMove;
        ret.sleepDetectSnore = entity.sleepDetectSnore;
        ret.caloriesDelta = entity.caloriesDelta;
        return ret;
    }

    /**
     * Returns a new entity filled by copyToTrackPoint, so both paths share one field mapping. A
     * field added to that mapping reaches both.
     */
    public static TrackPoint toTrackPoint(TrackPointForm form) {
        TrackPoint ret = new TrackPoint();

        copyToTrackPoint(form, ret);
        return ret;
    }

    /**
     * Overwrites each mapped entity field with the form's value, including date, so earlier values
     * in those fields are lost. Entity fields the mapping does not name are left as they were. The
     * date string is parsed back into a date object, so it is expected in the ISO 8601 form that
     * fromTrackPoint produces.
     */
    public static void copyToTrackPoint(TrackPointForm form, TrackPoint entity) {
        entity.date = org.codehaus.jackson.map.util.ISO8601Utils.parse(form.date);
        entity.timeDelta = form.timeDelta;
        entity.moving = form.moving;
        entity.name = form.name;
        entity.description = form.description;
        entity.comment = form.comment;
        entity.locationTime = form.locationTime;
        entity.latitude = form.latitude;
        entity.longitude = form.longitude;
        entity.altitude = form.altitude;
        entity.locationAccuracy = form.locationAccuracy;
        entity.altitudeDelta = form.altitudeDelta;
        entity.bearing = form.bearing;
        entity.tilt = form.tilt;
        entity.locationDistanceDelta = form.locationDistanceDelta;
        entity.locationSpeed = form.locationSpeed;
        entity.pedometerStepDelta = form.pedometerStepDelta;
        entity.pedometerCadence = form.pedometerCadence;
        entity.pedometerGroundContactTime = form.pedometerGroundContactTime;
        entity.pedometerVerticalOscillation = form.pedometerVerticalOscillation;

        entity.crankCadence = form.crankCadence;
        entity.crankRevolutionDelta = form.crankRevolutionDelta;
        entity.wheelCadence = form.wheelCadence;
        entity.wheelRevolutionDelta = form.wheelRevolutionDelta;
        entity.power = form.power;
        entity.activityLevel = form.activityLevel;
        entity.activityIntensity = form.activityIntensity;
        entity.heartRate = form.heartRate;
        entity.temperature = form.temperature;
        entity.glucose = form.glucose;

        entity.bloodPressureSystolic = form.bloodPressureSystolic;
        entity.bloodPressureDiastolic = form.bloodPressureDiastolic;

        entity.lightIntensity = form.lightIntensity;
        entity.sleepDetectSuccess = form.sleepDetectSuccess;
        entity.sleepDetectMove = form.sleepDetectMove;
        entity.sleepDetectSnore = form.sleepDetectSnore;

        entity.caloriesDelta = form.caloriesDelta;
    }
}
