/*
 * Maps one nutrition entry of a personal profile to an ORMLite table: the date, energy and
 * nutrient amounts, a description, a code, and bookkeeping for two sync targets. As a
 * GliderunSynchronizable, a row counts as synced when both its sync id and sync date are set. A
 * sync date of 1 ms after the epoch marks a failed sync. resetSync moves any sync date that is set
 * back to DataAccess.EPOCH_DATE.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import java.util.Date;

@DatabaseTable(tableName = Nutrition.TABLE)
public class Nutrition implements GliderunSynchronizable {
    public static final String TABLE = "Nutrition";
    public static final String FIELD_PERSONAL_PROFILE = "personalProfileId";
    public static final String FIELD_DESCRIPTION = "description";
    /**
     * The date is kept in a column named "name", so queries must use this constant and not the
     * text "date".
     */
    public static final String FIELD_DATE = "name";
    public static final String FIELD_FITNESSSYNCER_SYNC_DATE = "fitnesssyncerSyncDate";
    public static final String FIELD_FITNESSSYNCER_SYNC_ID = "fitnesssyncerSyncId";
    public static final String FIELD_LAST_MODIFIED = "lastModified";
    /**
     * Because this is 0, an amount that was never given cannot be told apart from a real zero.
     */
    public final static double UNKNOWN = 0;
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(columnName = "gliderunSyncId")
    public String gliderunSyncId;
    /**
     * DATE_LONG stores the date as epoch milliseconds in a long column.
     */
    @DatabaseField(columnName = "gliderunSyncDate", dataType = DataType.DATE_LONG)
    public Date gliderunSyncDate;
    @DatabaseField(columnName = "fitnesssyncerSyncDate", dataType = DataType.DATE_LONG)
    public Date fitnesssyncerSyncDate;
    @DatabaseField(columnName = FIELD_FITNESSSYNCER_SYNC_ID)
    public String fitnesssyncerSyncId;
    /**
     * As ORMLite's version column, this value is set again on every update and checked in the
     * update's where clause, so an update made from stale data changes no rows.
     */
    @DatabaseField(columnName = FIELD_LAST_MODIFIED, dataType = DataType.DATE_LONG, version = true)
    public Date lastModified;

    @DatabaseField(columnName = FIELD_DATE, index = true)
    public Date date;
    @DatabaseField
    public double calories = UNKNOWN;
    @DatabaseField
    public double carbohydrates = UNKNOWN;
    @DatabaseField
    public double protein = UNKNOWN;
    @DatabaseField
    public double fat = UNKNOWN;
    @DatabaseField
    public double fiber = UNKNOWN;
    @DatabaseField
    public double water = UNKNOWN;
    @DatabaseField
    public double sodium = UNKNOWN;
    @DatabaseField(columnName = FIELD_DESCRIPTION)
    public String description;
    /**
     * Every insert needs a profile, and loading a row also loads its profile.
     */
    @DatabaseField(columnName = FIELD_PERSONAL_PROFILE, canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public PersonalProfile userProfile;
    @DatabaseField
    public String code;

    @DatabaseField(columnName = "businessVersion")
    public long businessVersion;

    @Override
    public long getBusinessVersion() {
        return businessVersion;
    }

    @Override
    public boolean isGliderunSync() {
        // Both id and date must be set; a date alone, for example after a failed attempt with no
        // id, does not count.
        return gliderunSyncId != null && gliderunSyncDate != null;
    }

    @Override
    public boolean isGliderunSyncFailed() {
        // Compares by millisecond value, so only a date of exactly 1 ms after the epoch counts as
        // a failure.
        return new Date(1L).equals(gliderunSyncDate);
    }

    @Override
    public void resetSync() {
        // Only dates that are already set are rewound, so a row that was never synced stays that
        // way, and gliderunSyncId is left as it is.
        if (fitnesssyncerSyncDate != null) {
            fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
        }
        if (gliderunSyncDate != null) {
            gliderunSyncDate = DataAccess.EPOCH_DATE;
        }
    }
}
