/*
 * Holds a list of SourceResponse entries read from the "items" key. Writes from set or from the
 * final setField both reach the base setField through setTyped, and clone and set return this
 * class, so callers need no casts.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

import java.util.ArrayList;
import java.util.List;

public class SourceListResponse extends FitnessSyncerResponse {

    @Key("items")
    public List<SourceResponse> items = new ArrayList<>();

    @Override
    public SourceListResponse clone() {
        return (SourceListResponse) super.clone();
    }

    @Override
    public final FitnessSyncerResponse setField(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public SourceListResponse set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceListResponse setTyped(String name, Object value) {
        return (SourceListResponse) super.setField(name, value);
    }
}
