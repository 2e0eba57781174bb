/*
 * Base JSON reply type that maps the "error_description" key into a field and narrows clone() and
 * set() to return this type. Those public overrides forward to cloneResponse() and setValue(),
 * which call the GenericJson versions. Subclasses can therefore change setting behavior by
 * overriding setValue alone.
 */
package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

import com.google.api.client.util.Key;

public class GliderunServerResponse extends com.google.api.client.json.GenericJson {
    @Key("error_description")
    private String error;

    @Override
    public com.google.api.client.json.GenericJson clone() {
        return cloneResponse();
    }

    @Override
    public com.google.api.client.json.GenericJson set(String name, Object value) {
        return setValue(name, value);
    }

    public GliderunServerResponse cloneResponse() {
        return (GliderunServerResponse) super.clone();
    }

    public GliderunServerResponse setValue(String name, Object value) {
        return (GliderunServerResponse) super.set(name, value);
    }
}
