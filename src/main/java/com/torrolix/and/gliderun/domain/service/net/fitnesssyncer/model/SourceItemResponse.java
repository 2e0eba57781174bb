/*
 * Describes one source item with an id, type, name, enabled flag and provider type. Both set and
 * the final setField call setTyped, which writes through the base setField and casts the result
 * back, so chained calls keep this type.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

public class SourceItemResponse extends FitnessSyncerResponse {

    @Key("id")
    public String id;

    @Key("type")
    public String type;

    @Key("name")
    public String name;

    @Key("enabled")
    public boolean enabled;

    @Key("providerType")
    public String providerType;

    @Override
    public SourceItemResponse clone() {
        // The cast holds only while super.clone returns an object of this runtime class.
        return (SourceItemResponse) super.clone();
    }

    @Override
    public final FitnessSyncerResponse setField(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public SourceItemResponse set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceItemResponse setTyped(String name, Object value) {
        return (SourceItemResponse) super.setField(name, value);
    }
}
