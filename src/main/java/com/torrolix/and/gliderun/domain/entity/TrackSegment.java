/*
 * ORMLite-mapped row for one time segment of a TrackActivity, holding start and end dates,
 * optional sleep-override dates, a lazily loaded collection of TrackPoints and sync bookkeeping
 * for two external services. Identity follows the database id once it is assigned: equals and
 * hashCode compare ids when id is positive and fall back to object identity before the row is
 * saved. A segment with no end date is open, and the date helpers treat it as extending without
 * limit.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import java.util.Date;

@DatabaseTable(tableName = TrackSegment.TABLE)
public class TrackSegment
        implements GliderunSynchronizable {
    /**
     * The FIELD_ constants repeat the columnName literals in the annotations below, so renaming a
     * column means changing both.
     */
    public static final String TABLE = "TrackSegment";
    public static final String FIELD_SESSION = "trackActivity_id";
    public static final String FIELD_DATE_START = "dateStart";
    public static final String FIELD_DATE_END = "dateEnd";
    public static final String FIELD_SLEEP_OVERRIDE_START = "sleepOverrideStart";
    public static final String FIELD_SLEEP_OVERRIDE_END = "sleepOverrideEnd";
    public static final String FIELD_FITNESSSYNCER_SYNC_DATE = "fitnesssyncerSyncDate";
    public static final String FIELD_FITNESSSYNCER_SYNC_ID = "fitnesssyncerSyncId";
    public static final String FIELD_TRACK_POINTS = "trackPoints";
    public static final String FIELD_LAST_MODIFIED = "lastModified";

    @DatabaseField(generatedId = true)
    public int id;
    /**
     * Because of foreignAutoRefresh, ORMLite loads the owning TrackActivity whenever a segment is
     * read, not just its id.
     */
    @DatabaseField(columnName = "trackActivity_id", index = true, canBeNull = false, foreign = true, foreignAutoRefresh = true)
    public TrackActivity session;
    @DatabaseField(columnName = "dateStart", index = true)
    public Date dateStart;
    @DatabaseField(columnName = "dateEnd")
    public Date dateEnd;
    @DatabaseField(columnName = "sleepOverrideStart")
    public Date sleepOverrideStart;
    @DatabaseField(columnName = "sleepOverrideEnd")
    public Date sleepOverrideEnd;

    /**
     * Not eager, so the points are queried from the database when the collection is iterated,
     * ordered by their date column.
     */
    @ForeignCollectionField(columnName = "trackPoints", eager = false, orderColumnName = "date")
    public ForeignCollection<TrackPoint> trackPoints;

    @DatabaseField(columnName = "businessVersion")
    public long businessVersion;

    /**
     * As ORMLite's version column, this value is set and compared by DAO updates and is stored as
     * a long millisecond count.
     */
    @DatabaseField(columnName = "lastModified", version = true, dataType = DataType.DATE_LONG)
    public Date lastModified;

    @DatabaseField(columnName = "fitnesssyncerSyncDate", dataType = DataType.DATE_LONG)
    public Date fitnesssyncerSyncDate;
    @DatabaseField(columnName = "fitnesssyncerSyncId")
    public String fitnesssyncerSyncId;
    @DatabaseField(columnName = "gliderunSyncDate", dataType = DataType.DATE_LONG)
    public Date gliderunSyncDate;
    @DatabaseField(columnName = "gliderunSyncId")
    public String gliderunSyncId;

    @Override
    public long getBusinessVersion() {
        return businessVersion;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + ", (" + dateStart + " - " + dateEnd + ")]";
    }

    public boolean isOpen() {
        return dateEnd == null;
    }

    /**
     * Milliseconds between start and end, or 0 while either date is null; start 1000 and end 4000
     * give 3000.
     */
    public long getTimeDelta() {
        return (dateEnd == null || dateStart == null) ? 0 : dateEnd.getTime() - dateStart.getTime();
    }

    @Override
    public int hashCode() {
        // Rows with id 0 or below hash by identity so they agree with equals below; id 5 yields
        // 36.
        int result = id > 0 ? id : super.hashCode();

        result = 31 + result;

        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null) return false;
        if (!(object instanceof TrackSegment)) return false;

        TrackSegment other = (TrackSegment) object;

        if (id > 0) {
            return other.id == id;
        } else {
            return super.equals(object);
        }
    }

    /**
     * Inclusive at both ends, and an open segment accepts any point at or after dateStart;
     * dateStart and trackPoint.date must be non-null.
     */
    public boolean isTrackPointDatesIn(TrackPoint trackPoint) {
        return trackPoint.date.getTime() >= dateStart.getTime() && (dateEnd == null || trackPoint.date.getTime() <= dateEnd.getTime());
    }

    @Override
    public boolean isGliderunSync() {
        return gliderunSyncId != null && gliderunSyncDate != null;
    }

    /**
     * Compares against a Date one millisecond past the epoch and returns false for a null
     * gliderunSyncDate; isGliderunSync can still be true for the same record.
     */
    @Override
    public boolean isGliderunSyncFailed() {
        return new Date(1).equals(gliderunSyncDate);
    }

    /**
     * Only sync dates that are already set move to DataAccess.EPOCH_DATE; null dates stay null and
     * the sync ids are left unchanged.
     */
    @Override
    public void resetSync() {
        if (fitnesssyncerSyncDate != null) fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
        if (gliderunSyncDate != null) gliderunSyncDate = DataAccess.EPOCH_DATE;
        if (fitnesssyncerSyncDate != null) fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
    }
}
