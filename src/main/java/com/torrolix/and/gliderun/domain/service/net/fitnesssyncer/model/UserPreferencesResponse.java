/*
 * Reads user preference fields, each mapped from its @Key name, such as internationaltime and
 * heightInMeters. The final setField and set both reach the base setField through setTyped and
 * return this class.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.util.Key;
import com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.FitnessSyncerResponse;

public class UserPreferencesResponse extends FitnessSyncerResponse {

    @Key("timezone")
    public String timezone;

    @Key("internationaltime")
    public boolean internationaltime;

    @Key("metric")
    public boolean metric;

    /**
     * An int, so the height is held as a whole number.
     */
    @Key("heightInMeters")
    public int heightInMeters;

    @Override
    public UserPreferencesResponse clone() {
        // The cast holds only while super.clone returns an object of this runtime class.
        return (UserPreferencesResponse) super.clone();
    }

    @Override
    public final FitnessSyncerResponse setField(String name, Object value) {
        return setTyped(name, value);
    }

    @Override
    public UserPreferencesResponse set(String name, Object value) {
        return setTyped(name, value);
    }

    private UserPreferencesResponse setTyped(String name, Object value) {
        return (UserPreferencesResponse) super.setField(name, value);
    }
}
