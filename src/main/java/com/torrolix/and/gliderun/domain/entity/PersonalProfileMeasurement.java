/*
 * Persists one dated body measurement of a PersonalProfile: weight, girths, calliper readings,
 * deleted and goal flags, and ids and dates for Gliderun and the fitnesssyncer and fit syncs.
 * getBmi turns a weight and the profile's height into a body-mass index. The sync methods read and
 * reset these dates, and lastModified guards updates as an ORMLite version field.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.WeightFormat;

import java.util.Date;

@DatabaseTable(tableName = PersonalProfileMeasurement.TABLE)
public class PersonalProfileMeasurement implements GliderunSynchronizable {
    public static final String TABLE = "PersonalProfileMeasurement";

    public static final String FIELD_PERSONAL_PROFILE = "personalProfileId";

    public static final String FIELD_WEIGHT = "weight";

    public static final String FIELD_DATE = "date";

    public static final String FIELD_LAST_MODIFIED = "lastModified";

    public static final String FIELD_CHEST = "chest";

    public static final String FIELD_WAIST = "waist";

    public static final String FIELD_HIP = "hip";

    public static final String FIELD_THIGHT = "thight";

    public static final String FIELD_CALF = "calf";

    public static final String FIELD_NECK = "neck";

    public static final String FIELD_ARM = "arm";

    public static final String FIELD_DELETED = "deleted";

    public static final String FIELD_GOAL = "goal";
    public static final String FIELD_FITNESSSYNCER_SYNC_ID = "fitnesssyncerSyncId";
    public static final String FIELD_FITNESSSYNCER_SYNC_DATE = "fitnesssyncerSyncDate";

    public static final double UNKNOWN = 0;
    public static final double DEFAULT_WEIGHT = 65000.0;
    public static final String FIELD_FIT_SYNC_DATE = "fitSyncDate";
    @DatabaseField(columnName = "arm")
    public double arm;
    @DatabaseField(columnName = GliderunSynchronizable.FIELD_BUSINESS_VERSION)
    public long businessVersion;
    @DatabaseField(columnName = "calf")
    public double calf;
    @DatabaseField
    public double calliperBack;
    @DatabaseField
    public double calliperChest;
    @DatabaseField
    public double calliperThight;
    @DatabaseField
    public double calliperTriceps;
    @DatabaseField
    public double calliperWaist;
    @DatabaseField(columnName = "chest")
    public double chest;
    @DatabaseField(columnName = FIELD_DATE)
    public Date date;
    /**
     * Private but still persisted, since ORMLite reads and writes annotated fields by reflection,
     * as with goal.
     */
    @DatabaseField(columnName = FIELD_DELETED)
    private boolean deleted;
    @DatabaseField(columnName = FIELD_FIT_SYNC_DATE, dataType = DataType.DATE_LONG)
    public Date fitSyncDate;
    @DatabaseField(columnName = FIELD_FITNESSSYNCER_SYNC_DATE, dataType = DataType.DATE_LONG)
    public Date fitnesssyncerSyncDate;
    @DatabaseField(columnName = FIELD_FITNESSSYNCER_SYNC_ID)
    public String fitnesssyncerSyncId;
    @DatabaseField
    public double forearm;
    @DatabaseField(columnName = GliderunSynchronizable.FIELD_GLIDERUN_SYNC_DATE, dataType = DataType.DATE_LONG)
    public Date gliderunSyncDate;
    @DatabaseField(columnName = GliderunSynchronizable.FIELD_GLIDERUN_SYNC_ID)
    public String gliderunSyncId;
    @DatabaseField(columnName = FIELD_GOAL)
    private boolean goal;
    @DatabaseField(columnName = "hip")
    public double hip;
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * As a version field, an update succeeds only when the stored lastModified equals this value,
     * and ORMLite then writes a new date.
     */
    @DatabaseField(columnName = FIELD_LAST_MODIFIED, dataType = DataType.DATE_LONG, version = true)
    public Date lastModified;
    @DatabaseField(columnName = "neck")
    public double neck;
    @DatabaseField(columnName = "thight")
    public double thight;
    /**
     * Required and loaded along with the row; getBmi reads its height, so it must be set before
     * that call.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_PERSONAL_PROFILE, foreign = true, foreignAutoRefresh = true)
    public PersonalProfile userProfile;
    @DatabaseField(columnName = "waist")
    public double waist;
    @DatabaseField(columnName = FIELD_WEIGHT)
    public double weight;

    @Override
    public long getBusinessVersion() {
        return businessVersion;
    }

    public double getBmi() {
        // BMI for this measurement's own stored weight.
        return getBmi(weight);
    }

    /**
     * The weight passed in goes through WeightFormat.convert with WeightFormat.Kg before the
     * division; e.g. a converted 70 with a height of 1.75 gives 70 / 3.0625 ≈ 22.86.
     */
    public double getBmi(double weightRef) {
        // weight in kg divided by squared height; 0 when the height is not set
        return userProfile.height != 0.0 ? (WeightFormat.convert(weightRef, WeightFormat.Kg)) / (Math.pow(userProfile.height, 2)) : 0.0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id +
                ", date=" + date +
                ", chest=" + chest +
                ", waist=" + waist +
                ", hip=" + hip +
                ", arm=" + arm +
                ", thight=" + thight +
                ", calf=" + calf +
                ", neck=" + neck +
                "]";
    }


    @Override
    public boolean isGliderunSync() {
        // Needs both the Gliderun id and date; a row with only one of them is not synced.
        return gliderunSyncId != null && gliderunSyncDate != null;
    }



    @Override
    public boolean isGliderunSyncFailed() {
        // Only a gliderunSyncDate of exactly new Date(1) counts as failed; the fitnesssyncer date
        // is not looked at here.
        return new Date(1).equals(gliderunSyncDate);
    }

    @Override
    public void resetSync() {
        // Each date is reset only if it was set, so dates of never-synced measurements stay null;
        // fitSyncDate and the ids are left as they are.
        if (fitnesssyncerSyncDate != null) fitnesssyncerSyncDate = DataAccess.EPOCH_DATE;
        if (gliderunSyncDate != null) gliderunSyncDate = DataAccess.EPOCH_DATE;
    }
}
