/*
 * Defines a request with limit and offset fields. The public setParameter and set both route
 * through setTyped to the base setParameter and return this request typed as
 * SourceItemListGetRequest.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerRequest;

public class SourceItemListGetRequest extends FitnessSyncerRequest<UserPreferencesResponse> {

    /**
     * Both are primitive ints, so limit and offset stay 0 until set.
     */
    @Key("limit")
    private int limit;

    @Key("offset")
    private int offset;

    /**
     * Final so every parameter, including limit and offset, goes through setTyped. The cast needs
     * super.setParameter to return this instance.
     */
    @Override
    public final FitnessSyncerRequest setParameter(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public SourceItemListGetRequest set(String name, Object value) {
        return setTyped(name, value);
    }

    private SourceItemListGetRequest setTyped(String name, Object value) {
        return (SourceItemListGetRequest) super.setParameter(name, value);
    }

    /**
     * Protected, so only subclasses or classes in this package can create one; every argument
     * passed to the base constructor is null.
     */
    protected SourceItemListGetRequest() {
        super(null, null, null, null, null);
    }
}
