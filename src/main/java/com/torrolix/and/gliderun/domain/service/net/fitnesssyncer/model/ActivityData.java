package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;

/**
 * JSON "itemId" maps to id and "gps" to activityMetric. date and summary are primitives, so absent
 * keys leave 0 and false. Absent boxed fields stay null.
 */
public class ActivityData extends com.google.api.client.json.b {
    @p(a = "providerType")
    public String providerType;
    @p(a = "sourceId")
    public String sourceId;
    @p(a = "taskId")
    public String taskId;
    @p(a = "itemId")
    public String id;
    @p(a = "date")
    public long date;
    @p(a = "type")
    public String type;
    @p(a = "activity")
    public String activity;
    @p(a = "gps")
    public ActivityMetricData activityMetric;
    @p(a = "steps")
    public Long steps;
    @p(a = "duration")
    public Long durationInSeconds;
    @p(a = "title")
    public String title;
    @p(a = "distance")
    public Double distanceInMiles;
    @p(a = "avgHeartrate")
    public Long avgHeartrate;
    @p(a = "calories")
    public Long calories;
    @p(a = "summary")
    public boolean summary;
    @p(a = "aerobicSteps")
    public Long aerobicSteps;
    @p(a = "aerobicDuration")
    public Long aerobicDuration;

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityData setField(String fieldName, Object value) {
        return (ActivityData)super.set(fieldName, value);
    }

}
