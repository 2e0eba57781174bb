/*
 * Response type of insertSource and insertItem; the reply's "id" field is read into id. Both
 * setters end in castSetField, which calls the base setField, and clone casts the base copy back
 * to this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

public class InsertResponse extends FitnessSyncerResponse {
    @Key("id")
    public String id;

    @Override
    public final FitnessSyncerResponse setField(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.GenericJson set(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    private InsertResponse castSetField(String fieldName, Object value) {
        return (InsertResponse)super.setField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return (InsertResponse)super.copy();
    }

}
