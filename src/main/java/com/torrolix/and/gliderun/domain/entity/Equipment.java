/*
 * Stores a piece of equipment that belongs to a PersonalProfile, with its weight and wheel
 * perimeter, and implements the Gliderun sync contract. The sync id and sync date fields drive the
 * three sync methods, and lastModified guards updates as an ORMLite version field.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import java.util.Date;

@DatabaseTable(tableName = Equipment.TABLE)
public class Equipment implements GliderunSynchronizable {
    public static final String TABLE = "Equipment";

    public static final String FIELD_PERSONAL_PROFILE = "personalProfileId";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_WEIGHT = "weight";
    public static final String FIELD_WHEEL_PERIMETER = "wheelPerimeter";
    public static final String FIELD_LAST_MODIFIED = "lastModified";
    public static final double UNKNOWN = 0.0;
    public static final double WHEEL_PERIMETER_DEFAULT = 2.153;
    public static final double WHEEL_PERIMETER_MIN = 0.01;
    @DatabaseField(columnName = BusinessVersionable.FIELD_BUSINESS_VERSION)
    public long businessVersion;
    @DatabaseField(columnName = GliderunSynchronizable.FIELD_GLIDERUN_SYNC_DATE, dataType = DataType.DATE_LONG)
    public Date gliderunSyncDate;
    @DatabaseField(columnName = GliderunSynchronizable.FIELD_GLIDERUN_SYNC_ID)
    public String gliderunSyncId;
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * As a version field, an update matches only the row whose stored lastModified equals this
     * value and then writes a new date; if the row changed in between, the update touches no row.
     */
    @DatabaseField(columnName = FIELD_LAST_MODIFIED, dataType = DataType.DATE_LONG, version = true)
    public Date lastModified;
    @DatabaseField(columnName = FIELD_NAME)
    public String name;
    /**
     * ORMLite queries the TrackActivity rows that refer to this equipment only when the collection
     * is iterated.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<TrackActivity> sessions;
    /**
     * Required, and the owning profile is loaded together with the equipment.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_PERSONAL_PROFILE, foreign = true, foreignAutoRefresh = true)
    public PersonalProfile userProfile;
    @DatabaseField(columnName = FIELD_WEIGHT)
    public double weight;
    @DatabaseField(columnName = FIELD_WHEEL_PERIMETER)
    public double wheelPerimeter;

    @Override
    public long getBusinessVersion() {
        return businessVersion;
    }

    @Override
    public boolean isGliderunSync() {
        // Needs both a sync id and a sync date; either one alone does not count as synced.
        return gliderunSyncId != null && gliderunSyncDate != null;
    }


    @Override
    public boolean isGliderunSyncFailed() {
        // Dates compare by time, so only a date exactly 1 ms after the epoch counts as failed, and
        // a null date returns false.
        return new Date(1).equals(gliderunSyncDate);
    }

    @Override
    public void resetSync() {
        // A null date stays null, so equipment that was never synced is left untouched.
        if (gliderunSyncDate != null) gliderunSyncDate = DataAccess.EPOCH_DATE;
    }
}
