/*
 * A named route that implements Track, with public fields for its provider, description and
 * distance, and getters that return those fields as they are.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = TrackRoute.TABLE)
public final class TrackRoute implements com.torrolix.and.gliderun.domain.entity.Track {
    public static final String TABLE = "TrackRoute";
    public TrackDataProvider dataProvider;
    public String name;
    public String description;
    public double distance;
    public String dataCreator;
    public String dataProviderUrl;

    @Override
    public final String getDataCreator() {
        return dataCreator;
    }

    @Override
    public final TrackDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    public final String getDataProviderUrl() {
        return dataProviderUrl;
    }

    @Override
    public final String toString() {
        // The name is shown under the label "code", followed by Object's identity hash because
        // hashCode is not overridden here.
        return getClass().getSimpleName() + "[" + dataProviderUrl + ", code=" + name + "]" + hashCode();
    }
}
