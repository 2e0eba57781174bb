/*
 * Wraps a list of SourceItemResponse entries read under the "items" key. Both set and the final
 * setField route through setTyped to the base setField, so every field write takes that one path
 * and returns this class for chaining.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

import java.util.ArrayList;
import java.util.List;

public class SourceItemListResponse extends FitnessSyncerResponse {

    @Key("items")
    public List<SourceItemResponse> items = new ArrayList<>();

    @Override
    public SourceItemListResponse clone() {
        return (SourceItemListResponse) super.clone();
    }

    @Override
    public final FitnessSyncerResponse setField(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public SourceItemListResponse set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceItemListResponse setTyped(String name, Object value) {
        return (SourceItemListResponse) super.setField(name, value);
    }
}
