package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

import java.util.ArrayList;
import java.util.List;

/**
 * "lap" maps to segments, which starts as an empty list rather than null. dateStartMillis stays 0
 * when "date" is absent.
 */
public class ActivityMetricData extends com.google.api.client.json.b {
    @p(a = "title")
    public String title;
    @p(a = "sport")
    public String sport;
    @p(a = "date")
    public long dateStartMillis;
    @p(a = "lap")
    public List<ActivityMetricSegmentData> segments = new ArrayList<>();

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityMetricData setField(String fieldName, Object value) {
        return (ActivityMetricData)super.set(fieldName, value);
    }

}
