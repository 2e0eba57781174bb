/*
 * Carries the fields for creating a data source, each written under its @Key name. The overridden
 * set is narrowed to return this class so calls can chain.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class SourceInsertData extends GenericJson {

    @Key("type")
    public String type;

    @Key("name")
    public String name;

    /**
     * Defaults to true, so a new source is marked enabled unless the caller clears it.
     */
    @Key("enabled")
    public boolean enabled = true;

    @Key("date")
    public long date;

    @Key("providerType")
    public String providerType;

    @Override
    public SourceInsertData set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceInsertData setTyped(String name, Object value) {
        return (SourceInsertData) super.set(name, value);
    }
}
