/*
 * Carries one track point, with latitude and longitude under the keys "lat" and "lng". Both are
 * primitive doubles, so an unset coordinate holds 0.0, and set returns this class for chaining.
 */
package com.torrolix.and.gliderun.domain.service.net.fitnesssyncer.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public class TrackPointLatLongInsertData extends GenericJson {

    @Key("lat")
    public double lat;

    @Key("lng")
    public double lng;

    @Override
    public TrackPointLatLongInsertData set(String name, Object value) {
        return setTyped(name, value);
    }

    private TrackPointLatLongInsertData setTyped(String name, Object value) {
        return (TrackPointLatLongInsertData) super.set(name, value);
    }
}
