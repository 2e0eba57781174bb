/*
 * JSON model for one activity item, sent as the body of insertItem and read back inside
 * ActivityResponse. set is routed through a private cast helper so that it returns this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;

public class ActivityData extends com.google.api.client.json.GenericJson {
    @Key("providerType")
    public String providerType;
    @Key("sourceId")
    public String sourceId;
    @Key("taskId")
    public String taskId;
    @Key("itemId")
    public String id;
    /**
     * Primitive fields such as date and summary are never null, so the serializer writes 0 or
     * false when they are unset, while null boxed fields such as steps are left out.
     */
    @Key("date")
    public long date;
    @Key("type")
    public String type;
    @Key("activity")
    public String activity;
    /**
     * Detailed track data goes under the JSON key "gps" as nested laps and points.
     */
    @Key("gps")
    public ActivityMetricData activityMetric;
    @Key("steps")
    public Long steps;
    @Key("duration")
    public Long durationInSeconds;
    @Key("title")
    public String title;
    @Key("distance")
    public Double distanceInMiles;
    @Key("avgHeartrate")
    public Long avgHeartrate;
    @Key("calories")
    public Long calories;
    @Key("summary")
    public boolean summary;
    @Key("aerobicSteps")
    public Long aerobicSteps;
    @Key("aerobicDuration")
    public Long aerobicDuration;

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    private ActivityData setField(String fieldName, Object value) {
        return (ActivityData)super.set(fieldName, value);
    }

}
