package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.b.p;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

/**
 * Reply to deleteItem; "id" fills id. set and setField both cast back to DeleteResponse, and clone
 * casts the copy.
 */
public class DeleteResponse extends FitnessSyncerResponse {
    @p(a = "id")
    public String id;

    @Override
    public final FitnessSyncerResponse setField(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.b set(String fieldName, Object value) {
        return this.castSetField(fieldName, value);
    }

    private DeleteResponse castSetField(String fieldName, Object value) {
        return (DeleteResponse)super.setField(fieldName, value);
    }

    @Override
    public com.google.api.client.json.b clone() {
        return (DeleteResponse)super.copy();
    }

}
