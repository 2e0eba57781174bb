package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

/**
 * "point" maps to trackPointLatLongInsertData, "steps" to stepsDelta and "temp" to temperature.
 * time is primitive and defaults to 0. All boxed fields stay null when their key is absent.
 */
public class ActivityMetricSegmentPointData extends com.google.api.client.json.b {
    @p(a = "time")
    public long time;
    @p(a = "point")
    public TrackPointLatLongInsertData trackPointLatLongInsertData;
    @p(a = "altitude")
    public Double altitude;
    @p(a = "speed")
    public Double speed;
    @p(a = "cadence")
    public Double cadence;
    @p(a = "steps")
    public Long stepsDelta;
    @p(a = "heartRate")
    public Double heartRate;
    @p(a = "distance")
    public Double distance;
    @p(a = "temp")
    public Double temperature;
    @p(a = "locationAccuracy")
    public Double locationAccuracy;
    @p(a = "locationTime")
    public Long locationTime;
    @p(a = "bearing")
    public Double bearing;
    @p(a = "wheelCadence")
    public Double wheelCadence;
    @p(a = "crankCadence")
    public Double crankCadence;
    @p(a = "power")
    public Double power;
    @p(a = "wheelRevolutionDelta")
    public Integer wheelRevolutionDelta;
    @p(a = "crankRevolutionDelta")
    public Integer crankRevolutionDelta;
    @p(a = "moving")
    public Boolean moving;
    @p(a = "tilt")
    public Double tilt;
    @p(a = "activityIntensity")
    public Integer activityIntensity;

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityMetricSegmentPointData setField(String fieldName, Object value) {
        return (ActivityMetricSegmentPointData)super.set(fieldName, value);
    }

}
