/*
 * Response to activity reads, holding a single item under "item" or a list under "items". setField
 * and set both end in castSetField, which calls the base setField, so the overrides never call
 * each other.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

import java.util.ArrayList;
import java.util.List;

public class ActivityResponse extends FitnessSyncerResponse {
    @Key("item")
    public ActivityData item;
    /**
     * Empty by default, so a reply without an "items" key still leaves an empty list.
     */
    @Key("items")
    public List<ActivityData> items = new ArrayList<>();

    @Override
    public final FitnessSyncerResponse setField(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    private ActivityResponse castSetField(String fieldName, Object value) {
        return (ActivityResponse)super.setField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return (ActivityResponse)super.copy();
    }

}
