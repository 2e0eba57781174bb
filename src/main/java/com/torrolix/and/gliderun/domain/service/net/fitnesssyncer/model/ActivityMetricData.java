/*
 * Track data nested under an activity's "gps" key: a title, a sport, a start time and a list of
 * laps.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class ActivityMetricData extends com.google.api.client.json.GenericJson {
    @Key("title")
    public String title;
    @Key("sport")
    public String sport;
    @Key("date")
    public long dateStartMillis;
    /**
     * Starts as an empty list, so callers can add laps without a null check; its JSON key is
     * "lap".
     */
    @Key("lap")
    public List<ActivityMetricSegmentData> segments = new ArrayList<>();

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityMetricData setField(String fieldName, Object value) {
        return (ActivityMetricData)super.set(fieldName, value);
    }

}
