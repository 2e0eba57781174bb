/*
 * One sample along a lap: a time, a position object under "point", and optional readings such as
 * altitude, heart rate, cadence and power. Only time is primitive, so it is always serialized,
 * even when 0. Every other field is boxed and is left out of the JSON while it is null.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

public class ActivityMetricSegmentPointData extends com.google.api.client.json.GenericJson {
    @Key("time")
    public long time;
    @Key("point")
    public TrackPointLatLongInsertData trackPointLatLongInsertData;
    @Key("altitude")
    public Double altitude;
    @Key("speed")
    public Double speed;
    @Key("cadence")
    public Double cadence;
    /**
     * JSON key "steps" maps to stepsDelta, the per-sample count.
     */
    @Key("steps")
    public Long stepsDelta;
    @Key("heartRate")
    public Double heartRate;
    @Key("distance")
    public Double distance;
    @Key("temp")
    public Double temperature;
    @Key("locationAccuracy")
    public Double locationAccuracy;
    @Key("locationTime")
    public Long locationTime;
    @Key("bearing")
    public Double bearing;
    @Key("wheelCadence")
    public Double wheelCadence;
    @Key("crankCadence")
    public Double crankCadence;
    @Key("power")
    public Double power;
    @Key("wheelRevolutionDelta")
    public Integer wheelRevolutionDelta;
    @Key("crankRevolutionDelta")
    public Integer crankRevolutionDelta;
    @Key("moving")
    public Boolean moving;
    @Key("tilt")
    public Double tilt;
    @Key("activityIntensity")
    public Integer activityIntensity;

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    /**
     * Cast helper that lets set return this type for chaining.
     */
    private ActivityMetricSegmentPointData setField(String fieldName, Object value) {
        return (ActivityMetricSegmentPointData)super.set(fieldName, value);
    }

}
