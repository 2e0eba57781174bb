package com.torrolix.and.gliderun.domain.service.net.gliderunserver;

import com.google.api.client.b.m;
import com.google.api.client.b.p;

/**
 * Base for server replies. Every clone and set variant routes through cloneResponse or setValue,
 * which cast the inherited result back to this type, so callers keep the subclass type when
 * chaining.
 */
public class GliderunServerResponse extends com.google.api.client.json.b {
    @p(a = "error_description")
    private String error;

    @Override
    public m clone_2() {
        return cloneResponse();
    }

    @Override
    public com.google.api.client.json.b clone_3() {
        return cloneResponse();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneResponse();
    }

    @Override
    public m set(String name, Object value) {
        return setValue(name, value);
    }

    @Override
    public com.google.api.client.json.b set_2(String name, Object value) {
        return setValue(name, value);
    }

    public GliderunServerResponse cloneResponse() {
        return (GliderunServerResponse) super.clone_3();
    }

    public GliderunServerResponse setValue(String name, Object value) {
        return (GliderunServerResponse) super.set_2(name, value);
    }
}
