/*
 * Describes a GET request for an activity at a caller-given path, typed to return
 * ActivityResponse. Both public setters hand off to setTyped, so a parameter set either way
 * returns this request as its own type for chaining.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerClient;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerRequest;

public final class ActivityGetRequest extends FitnessSyncerRequest<ActivityResponse> {

    @Override
    public final FitnessSyncerRequest setParameter(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public final ActivityGetRequest set(String name, Object value) {
        return setTyped(name, value);
    }

    public ActivityGetRequest(String path, FitnessSyncerClient baseClient) {
        super(baseClient, "GET", path, null, ActivityResponse.class);
    }

    /**
     * The cast succeeds only if super.setParameter returns this object; otherwise both public
     * setters throw ClassCastException.
     */
    private ActivityGetRequest setTyped(String name, Object value) {
        return (ActivityGetRequest) super.setParameter(name, value);
    }

}
