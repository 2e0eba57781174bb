/*
 * Models one data source with an id, type, name, enabled flag and provider type. The final
 * setField and set both delegate to setTyped, so every write goes to the base setField and comes
 * back typed as SourceResponse.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

public class SourceResponse extends FitnessSyncerResponse {

    @Key("id")
    public String id;

    @Key("type")
    public String type;

    @Key("name")
    public String name;

    /**
     * A primitive boolean, so enabled reads false whenever it is not set.
     */
    @Key("enabled")
    public boolean enabled;

    @Key("providerType")
    public String providerType;

    @Override
    public SourceResponse clone() {
        return (SourceResponse) super.clone();
    }

    @Override
    public final FitnessSyncerResponse setField(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public SourceResponse set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceResponse setTyped(String name, Object value) {
        return (SourceResponse) super.setField(name, value);
    }
}
