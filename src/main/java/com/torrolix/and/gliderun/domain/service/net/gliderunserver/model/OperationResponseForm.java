/*
 * Reply to create calls, holding the new record's id and a status code that ServerRequest fills in
 * from HTTP when the body leaves it at 0.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.gliderunserver.GliderunServerResponse;

public class OperationResponseForm extends GliderunServerResponse {
    @Key("statusCode")
    public int statusCode;
    @Key("id")
    public String id;

    @Override
    public final GliderunServerResponse setValue(String name, Object value) {
        return setValueTyped(name, value);
    }

    /**
     * Both setters go through setValueTyped to GliderunServerResponse.setValue. Its super call
     * binds statically to GenericJson.set, so there is no loop.
     */
    @Override
    public com.google.api.client.json.GenericJson set(String name, Object value) {
        return setValueTyped(name, value);
    }

    private OperationResponseForm setValueTyped(String name, Object value) {
        return (OperationResponseForm) super.setValue(name, value);
    }

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return (OperationResponseForm) super.cloneResponse();
    }

}
