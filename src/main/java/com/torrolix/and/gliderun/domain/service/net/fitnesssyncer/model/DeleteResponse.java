/*
 * Response type of deleteItem, holding the reply's "id" field. Both setters end in castSetField,
 * which calls FitnessSyncerResponse.setField, and clone casts the base copy back to this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

public class DeleteResponse extends FitnessSyncerResponse {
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

    private DeleteResponse castSetField(String fieldName, Object value) {
        return (DeleteResponse)super.setField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return (DeleteResponse)super.copy();
    }

}
