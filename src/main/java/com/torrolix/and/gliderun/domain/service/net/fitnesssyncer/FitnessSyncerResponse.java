/*
 * Base class for the response models. It maps the "error_description" JSON key to a field and
 * routes clone and set through copy and setField. Subclasses can then return their own type by
 * overriding setField.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer;

import com.google.api.client.util.Key;

public class FitnessSyncerResponse extends com.google.api.client.json.GenericJson {
    @Key("error_description")
    private String error;

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return this.copy();
    }

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.setField(fieldName, value);
    }

    public FitnessSyncerResponse copy() {
        return (FitnessSyncerResponse)super.clone();
    }

    public FitnessSyncerResponse setField(String fieldName, Object value) {
        return (FitnessSyncerResponse)super.set(fieldName, value);
    }
}
