/*
 * One lap of a track, holding its start, its length, summary figures and the sampled points inside
 * it. Boxed numbers left null are omitted from the JSON.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class ActivityMetricSegmentData extends com.google.api.client.json.GenericJson {
    @Key("start")
    public long dateStartMillis;
    @Key("millis")
    public long durationMillis;
    @Key("calories")
    public Double calories;
    @Key("dist")
    public Double distance;
    @Key("notes")
    public String notes;
    /**
     * Empty list by default, so points can be appended directly. start and millis are primitives,
     * so they are always written, even when 0.
     */
    @Key("points")
    public List<ActivityMetricSegmentPointData> points = new ArrayList<>();
    @Key("maxHeart")
    public Double maxHeart;
    @Key("avgHeart")
    public Double avgHeart;
    @Key("speed")
    public Double speed;
    @Key("cadence")
    public Double cadence;

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityMetricSegmentData setField(String fieldName, Object value) {
        return (ActivityMetricSegmentData)super.set(fieldName, value);
    }

}
