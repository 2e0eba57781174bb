/*
 * Issues a GET at a caller-given path, typed to SourceListResponse. Both setParameter and set go
 * through setTyped, which stores the value through the base setParameter and returns this request
 * as SourceListGetRequest.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerClient;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerRequest;

public final class SourceListGetRequest extends FitnessSyncerRequest<SourceListResponse> {

    @Override
    public final FitnessSyncerRequest setParameter(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public final SourceListGetRequest set(String name, Object value) {
        return setTyped(name, value);
    }

    /**
     * SourceListResponse.class matches the type parameter, and the fourth argument is null.
     */
    public SourceListGetRequest(String path, FitnessSyncerClient baseClient) {
        super(baseClient, "GET", path, null, SourceListResponse.class);
    }

    private SourceListGetRequest setTyped(String name, Object value) {
        return (SourceListGetRequest) super.setParameter(name, value);
    }

}
