package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

import java.util.ArrayList;
import java.util.List;

/**
 * "start" and "millis" are primitives and default to 0. points starts as an empty list. Every
 * other field stays null when its key is absent.
 */
public class ActivityMetricSegmentData extends com.google.api.client.json.b {
    @p(a = "start")
    public long dateStartMillis;
    @p(a = "millis")
    public long durationMillis;
    @p(a = "calories")
    public Double calories;
    @p(a = "dist")
    public Double distance;
    @p(a = "notes")
    public String notes;
    @p(a = "points")
    public List<ActivityMetricSegmentPointData> points = new ArrayList<>();
    @p(a = "maxHeart")
    public Double maxHeart;
    @p(a = "avgHeart")
    public Double avgHeart;
    @p(a = "speed")
    public Double speed;
    @p(a = "cadence")
    public Double cadence;

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityMetricSegmentData setField(String fieldName, Object value) {
        return (ActivityMetricSegmentData)super.set(fieldName, value);
    }

}
