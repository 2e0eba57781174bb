package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds either one "item" or a list "items"; items starts empty rather than null. set and setField
 * both cast back to ActivityResponse.
 */
public class ActivityResponse extends FitnessSyncerResponse {
    @p(a = "item")
    public ActivityData item;
    @p(a = "items")
    public List<ActivityData> items = new ArrayList<>();

    @Override
    public final FitnessSyncerResponse setField(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    private ActivityResponse castSetField(String fieldName, Object value) {
        return (ActivityResponse)super.setField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.b clone() {
        return (ActivityResponse)super.copy();
    }

}
