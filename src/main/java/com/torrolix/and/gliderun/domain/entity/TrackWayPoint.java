/*
 * ORMLite entity for one row of the TrackWayPoint table, tied to its session by the non-null,
 * indexed trackActivity_id column. The has and isSet methods compare against the Double.MIN_VALUE
 * default to tell a stored value from an absent one.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A named place of a session (a photo or a marked spot), listed in TrackActivity.trackWayPoints
 * by date. Unset numbers hold Double.MIN_VALUE, as in TrackPoint.
 */
@DatabaseTable(tableName = TrackWayPoint.TABLE)
public class TrackWayPoint implements TrackLocation {
    public static final String TABLE = "TrackWayPoint";

    /**
     * ORMLite assigns the id when the row is created; before that it is 0.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * With foreign = true only the referenced TrackActivity's id is stored in this column.
     */
    @DatabaseField(columnName = "trackActivity_id", index = true, canBeNull = false, foreign = true)
    public TrackActivity session;
    @DatabaseField(columnName = "date", index = true)
    public Date date;
    @DatabaseField
    public String name;
    @DatabaseField
    public String description;
    @DatabaseField
    public String category;
    @DatabaseField
    public String type;
    @DatabaseField
    public String pictureUrl;
    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative, so a real 0.0 still
     * counts as set.
     */
    @DatabaseField
    public double latitude = Double.MIN_VALUE;
    @DatabaseField
    public double longitude = Double.MIN_VALUE;
    @DatabaseField
    public double altitude = Double.MIN_VALUE;
    @DatabaseField
    public double bearing = Double.MIN_VALUE;
    @DatabaseField
    public double tilt = Double.MIN_VALUE;

    @Override
    public double getAltitude() {
        return altitude;
    }

    public double getBearing() {
        return bearing;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public double getTilt() {
        return tilt;
    }

    public String getType() {
        return type;
    }

    public boolean hasBearing() {
        return bearing != Double.MIN_VALUE;
    }

    public boolean hasTilt() {
        return tilt != Double.MIN_VALUE;
    }

    @Override
    public boolean isAltitudeSet() {
        return altitude != Double.MIN_VALUE;
    }

    @Override
    public boolean isLocationSet() {
        // Both coordinates must be set; a latitude without a longitude reports no location.
        return latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE;
    }
}
