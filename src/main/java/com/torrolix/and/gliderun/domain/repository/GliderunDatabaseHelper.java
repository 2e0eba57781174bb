/*
 * Opens the app's SQLite database through ORMLite at schema version 53, creating every entity
 * table on a fresh install and migrating older schemas step by step. Callers get table DAOs from
 * lazy getters, each of which builds its DAO on first use, turns on the object cache and keeps it
 * in a field for later calls. During an upgrade, SQL strings are collected into one ordered list,
 * while table rebuilds, creations and drops run at once; the list then runs in order, skipping any
 * column addition whose column already exists. The constructor opens a writable database
 * immediately, so creation or migration finishes before any DAO is handed out.
 */
package com.torrolix.and.gliderun.domain.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayList;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.entity.EntityDeletion;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends ORMLite's SQLite open helper, which calls onCreate for a new file or onUpgrade when the
 * stored version is lower than the one passed to super.
 */
public class GliderunDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String LOG_TAG = GliderunDatabaseHelper.class.getSimpleName();
    RuntimeExceptionDao<Nutrition, Integer> nutritionDao;
    RuntimeExceptionDao<EntityDeletion, Integer> entityDeletionDao;
    /**
     * Each private DAO field is null until its getter's first call, which fills it; later calls
     * reuse the stored instance.
     */
    private RuntimeExceptionDao<TrackActivity, Integer> trackActivityDao = null;
    private RuntimeExceptionDao<TrackSegment, Integer> trackSegmentDao = null;
    /**
     * Holds the TrackPoint DAO; only getTrackPointDao fills and returns it.
     */
    private RuntimeExceptionDao<TrackPoint, Integer> personalProfileDao = null;
    private RuntimeExceptionDao<TrackWayPoint, Integer> trackWayPointDao = null;
    private RuntimeExceptionDao<PersonalProfile, Integer> profileDao = null;
    private RuntimeExceptionDao<PersonalProfileMeasurement, Integer> personalProfileMeasurementDao = null;
    private RuntimeExceptionDao<AudioMedia, Integer> audioMediaDao = null;
    RuntimeExceptionDao<AudioMediaPlayList, Integer> audioMediaPlayListDao = null;
    RuntimeExceptionDao<AudioMediaPlayListEntry, Integer> audioMediaPlayListEntryDao = null;
    private RuntimeExceptionDao<Equipment, Integer> equipmentDao = null;

    /**
     * Any failure in onCreate or onUpgrade that is rethrown surfaces from this constructor,
     * because the open below runs them synchronously.
     */
    public GliderunDatabaseHelper(String dbName, Context context) {
        // The last migration branch in onUpgrade checks oldVersion < 53, matching this number; a
        // new schema step needs both a higher number here and a matching branch. The null argument
        // selects the default cursor factory.
        super(context, dbName, null, 53);

        // Opens the database eagerly so creation/upgrade runs here
        getWritableDatabase().getPath();
    }

    /**
     * On first call this fetches the DAO and enables ORMLite's object cache, so entities read by
     * id are kept and handed back as the same instance on later lookups. The getters for
     * Equipment, PersonalProfile, PersonalProfileMeasurement and TrackPoint follow the same
     * pattern.
     */
    public final RuntimeExceptionDao<AudioMedia, Integer> getAudioMediaDao() {
        if (audioMediaDao == null) {
            audioMediaDao = getRuntimeExceptionDao(AudioMedia.class);
            audioMediaDao.setObjectCache(true);
        }
        return audioMediaDao;
    }

    public final RuntimeExceptionDao<Equipment, Integer> getEquipmentDao() {
        if (equipmentDao == null) {
            equipmentDao = getRuntimeExceptionDao(Equipment.class);
            equipmentDao.setObjectCache(true);
        }
        return equipmentDao;
    }

    public final RuntimeExceptionDao<PersonalProfile, Integer> getPersonalProfileDao() {
        if (profileDao == null) {
            profileDao = getRuntimeExceptionDao(PersonalProfile.class);
            profileDao.setObjectCache(true);
        }
        return profileDao;
    }

    /**
     * Returns PersonalProfileMeasurement, stored in personalProfileMeasurementDao, even though the
     * getter name is shorter.
     */
    public final RuntimeExceptionDao<PersonalProfileMeasurement, Integer> getMeasurementDao() {
        if (personalProfileMeasurementDao == null) {
            personalProfileMeasurementDao = getRuntimeExceptionDao(PersonalProfileMeasurement.class);
            personalProfileMeasurementDao.setObjectCache(true);
        }
        return personalProfileMeasurementDao;
    }

    /**
     * In debuggable builds the DAO comes from createDao, which wraps it in an anonymous subclass;
     * otherwise it comes from the helper's standard lookup. Both kinds get the object cache.
     */
    public final RuntimeExceptionDao<TrackActivity, Integer> getTrackActivityDao() {
        if (trackActivityDao == null) {
            if (AppUtils.isDebuggable()) {
                trackActivityDao = createDao(TrackActivity.class);
            } else {
                trackActivityDao = getRuntimeExceptionDao(TrackActivity.class);
            }
            trackActivityDao.setObjectCache(true);
        }

        return trackActivityDao;
    }

    /**
     * Stores the TrackPoint DAO in the field named personalProfileDao, so this getter and that
     * field must stay in step.
     */
    public final RuntimeExceptionDao<TrackPoint, Integer> getTrackPointDao() {
        if (personalProfileDao == null) {
            personalProfileDao = getRuntimeExceptionDao(TrackPoint.class);
            personalProfileDao.setObjectCache(true);
        }
        return personalProfileDao;
    }

    /**
     * Uses the same debug and release split as getTrackActivityDao, here for TrackSegment.
     */
    public final RuntimeExceptionDao<TrackSegment, Integer> getTrackSegmentDao() {
        if (trackSegmentDao == null) {
            if (AppUtils.isDebuggable()) {
                trackSegmentDao = createDao(TrackSegment.class);
            } else {
                trackSegmentDao = getRuntimeExceptionDao(TrackSegment.class);
            }
            trackSegmentDao.setObjectCache(true);
        }

        return trackSegmentDao;
    }

    /**
     * Wraps the raw checked-exception DAO from getDao in a RuntimeExceptionDao, so callers get
     * unchecked exceptions, as they do from getRuntimeExceptionDao.
     */
    private <D extends RuntimeExceptionDao<T, ?>, T> D createDao(Class<T> cls) {
        try {
            Dao<T, Object> dao = getDao(cls);
            // The cast to D is unchecked; D is inferred from the field the result is assigned to,
            // and the id type becomes Object.
            return (D) new RuntimeExceptionDao<T, Object>(dao) {
                @Override
                public final T queryForId(Object data) {
                    // Delegates unchanged to the wrapped DAO's lookup by id.
                    return super.queryForId(data);
                }
            };
        } catch (SQLException exception) {
            // A SQLException from getDao becomes an unchecked exception whose message names the
            // entity class.
            throw new RuntimeException("Could not create RuntimeExcepitionDao for class " + cls, exception);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Builds every table straight from the current entity classes, so a fresh install is
        // already at version 53 and never runs onUpgrade.
        try {
            TableUtils.createTable(connectionSource, TrackActivity.class);
            TableUtils.createTable(connectionSource, TrackSegment.class);
            TableUtils.createTable(connectionSource, TrackPoint.class);
            TableUtils.createTable(connectionSource, TrackWayPoint.class);
            TableUtils.createTable(connectionSource, PersonalProfile.class);
            TableUtils.createTable(connectionSource, PersonalProfileMeasurement.class);
            TableUtils.createTable(connectionSource, AudioMedia.class);
            TableUtils.createTable(connectionSource, AudioMediaPlayList.class);
            TableUtils.createTable(connectionSource, AudioMediaPlayListEntry.class);
            TableUtils.createTable(connectionSource, Equipment.class);
            TableUtils.createTable(connectionSource, Nutrition.class);
            TableUtils.createTable(connectionSource, EntityDeletion.class);
        } catch (android.database.SQLException exception) {
            // Framework SQL errors are logged and then rethrown as unchecked, so opening the
            // database, and therefore the constructor, fails.
            Logs.logFormattedError(LOG_TAG, "onCreate failed", exception);

            throw new RuntimeException(exception);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Migrates a database from oldVersion to the current schema, built as a chain of independent
     * steps.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Statements run only after every branch has been evaluated, and their order in this
            // list is their run order.
            List<String> list = new ArrayList<>();

            // Each branch tests oldVersion < N, so a database at version v runs every step above v
            // in ascending order; for example, oldVersion 50 runs the steps for 51, 52 and 53.
            if (oldVersion < 3) {
                list.add("alter table PersonalProfileMeasurement add column `goal` BOOLEAN");
            }
            if (oldVersion < 4) {
                list.add("alter table TrackPoint add column `locationTime` LONG");
            }
            if (oldVersion < 5) {
                list.add("alter table TrackActivity add column `statPedometerStride` DOUBLE");
            }
            if (oldVersion < 6) {
                list.add("alter table TrackActivity add column `statPedometerTotal` LONG");

                list.add("alter table TrackActivity add column `statHeartRateAverage` INTEGER");
                list.add("alter table TrackActivity add column `statHeartRateMax` INTEGER");
                list.add("alter table TrackActivity add column `statHeartRateMin` INTEGER");
            }
            if (oldVersion < 7) {
                list.add("alter table TrackActivity add column `statDistanceLocation` DOUBLE");
            }
            if (oldVersion < 9) {
                // Runs immediately, before any statement collected above. Each rebuilt table
                // therefore already has every column of the current entity, so the earlier ALTERs
                // for these tables are skipped in the final loop. Column names missing from a
                // table are ignored.
                recreateTableWithoutColumns(database, connectionSource, TrackActivity.class, "TrackActivity", new String[]{"fitSyncState", "targetCadenceMetronomeMode"});
                recreateTableWithoutColumns(database, connectionSource, PersonalProfileMeasurement.class, "PersonalProfileMeasurement", new String[]{"fitSyncState", "targetCadenceMetronomeMode"});
            }
            if (oldVersion < 12) {
                // For oldVersion below 12, these additions are queued before the updates of the
                // next step, so lastModified exists when it is set.
                list.add("alter table PersonalProfileMeasurement add column `fitSyncDate` DATE_LONG");
                list.add("alter table PersonalProfileMeasurement add column `lastModified` DATE_LONG");
            }
            if (oldVersion < 13) {
                // Gives every existing row the same fixed lastModified value of 100.
                list.add("update TrackActivity set lastModified = 100");
                list.add("update PersonalProfileMeasurement set lastModified = 100");
            }
            if (oldVersion < 14) {
                // Renames stored dataProvider values; rows with other values are left alone.
                list.add("update TrackActivity set dataProvider = 'external_walkjogrun' where dataProvider = 'WalkJogRun'");
                list.add("update TrackActivity set dataProvider = 'external_import' where dataProvider = 'import'");
            }
            if (oldVersion < 15) {
                list.add("alter table TrackActivity add column `deleted` BOOLEAN");
                list.add("alter table PersonalProfileMeasurement add column `deleted` BOOLEAN");
            }
            if (oldVersion < 16) {
                list.add("alter table TrackActivity add column `fitSyncId` STRING");
            }
            if (oldVersion < 17) {
                list.add("alter table TrackPoint add column `locationAccuracy` DOUBLE");
            }
            if (oldVersion < 18) {
                list.add("alter table TrackPoint add column `revolutionDelta` INTEGER");
                list.add("alter table TrackPoint add column `wheelCadence` DOUBLE");
                list.add("alter table TrackPoint add column `wheelRevolutionDelta` INTEGER");
            }
            if (oldVersion < 19) {
                list.add("alter table TrackPoint add column `activityLevel` INTEGER");
                list.add("alter table TrackPoint add column `activityIntensity` INTEGER");

                // Follows the two column additions in the list, so the new columns exist when they
                // are filled. Existing rows get -1 instead of NULL.
                list.add("update TrackPoint set activityLevel = -1, activityIntensity = -1");
            }
            if (oldVersion < 20) {
                list.add("alter table TrackActivity add column `googlefitSyncDate` DATE_LONG");
                list.add("alter table TrackActivity add column `googlefitSyncId` STRING");

                list.add("alter table TrackActivity add column `fitnesssyncerSyncDate` DATE_LONG");
                list.add("alter table TrackActivity add column `fitnesssyncerSyncId` STRING");
            }
            if (oldVersion < 21) {
                list.add("alter table TrackPoint add column `glucose` DOUBLE");
                list.add("alter table TrackPoint add column `temperature` DOUBLE");

                // Existing rows get this fixed value in both new columns instead of NULL.
                list.add("update TrackPoint set glucose = 4.9E-324, temperature = 4.9E-324");
            }
            if (oldVersion < 22) {
                list.add("alter table PersonalProfile add column `pedometerDayDistanceTarget` DOUBLE");
                list.add("alter table PersonalProfile add column `calorieDayTarget` DOUBLE");
                list.add("alter table PersonalProfile add column `pedometerDayStepTarget` INTEGER");
            }
            if (oldVersion < 23) {
                list.add("alter table PersonalProfile add column `heartRateMax` INTEGER");
                list.add("alter table PersonalProfile add column `heartRateRest` INTEGER");
                list.add("alter table PersonalProfile add column `volumeOxygenMax` DOUBLE");
            }
            if (oldVersion < 24) {
                list.add("alter table TrackActivity add column `statGradeMin` DOUBLE");
                list.add("alter table TrackActivity add column `statGradeMax` DOUBLE");
            }
            if (oldVersion < 25) {
                list.add("alter table TrackPoint add column `caloriesDelta` DOUBLE");
            }
            if (oldVersion < 26) {
                list.add("alter table TrackActivity add column `statWheelSize` DOUBLE");
                list.add("alter table TrackActivity add column `statWheelCadenceAverage` INTEGER");
                list.add("alter table TrackActivity add column `statWheelCadenceMax` INTEGER");
                list.add("alter table TrackActivity add column `statWheelRevolutionTotal` LONG");

                list.add("alter table TrackActivity add column `statHeartRateMaxMillis` LONG");
                list.add("alter table TrackActivity add column `statHeartRateHardMillis` LONG");
                list.add("alter table TrackActivity add column `statHeartRateModerateMillis` LONG");
                list.add("alter table TrackActivity add column `statHeartRateLightMillis` LONG");
                list.add("alter table TrackActivity add column `statHeartRateVeryLightMillis` LONG");
            }
            if (oldVersion < 28) {
                list.add("alter table TrackActivity add column `statCrankRevolutionTotal` LONG");
            }
            if (oldVersion < 29) {
                list.add("alter table TrackActivity add column `statHeartRateRestMillis` LONG");
            }
            if (oldVersion < 30) {
                list.add("alter table TrackActivity add column `statPowerAverage` DOUBLE");
            }
            if (oldVersion < 31) {
                list.add("alter table TrackActivity add column `statWheelCadenceMedian` INTEGER");
                list.add("alter table TrackActivity add column `statCrankCadenceMedian` INTEGER");
                list.add("alter table TrackActivity add column `statPedometerCadenceMedian` INTEGER");
                list.add("alter table TrackActivity add column `statheartRateMedian` INTEGER");
                list.add("alter table TrackActivity add column `statPowerMedian` DOUBLE");
                list.add("alter table TrackActivity add column `statPowerMax` DOUBLE");
            }
            if (oldVersion < 32) {
                list.add("alter table TrackSegment add column `fitnesssyncerSyncDate` DATE_LONG");
                list.add("alter table TrackSegment add column `fitnesssyncerSyncId` STRING");
                list.add("alter table TrackSegment add column `lastModified` DATE_LONG");
            }
            if (oldVersion < 34) {
                // Runs after the step for 32 added lastModified, setting it to 1 on every existing
                // segment.
                list.add("update TrackSegment set lastModified = 1");
            }
            if (oldVersion < 35) {
                list.add("alter table TrackPoint add column `bloodPressure` DOUBLE");

                // Creates Equipment from the current entity right away, so later Equipment column
                // additions (weight, gliderunSync fields, lastModified, businessVersion) find
                // their columns already present and are skipped.
                TableUtils.createTable(connectionSource, Equipment.class);
                list.add("alter table TrackActivity add column `equipmentId` INTEGER");
            }
            if (oldVersion < 36) {
                list.add("alter table PersonalProfile add column `hydrationDayTarget` DOUBLE");
                list.add("alter table PersonalProfile add column `sleepDayTarget` LONG");
            }
            if (oldVersion < 37) {
                // Created immediately from the current entity, so the gliderunSync and
                // businessVersion additions for Nutrition are skipped when this step also ran.
                TableUtils.createTable(connectionSource, Nutrition.class);
            }
            if (oldVersion < 38) {
                list.add("alter table Equipment add column `weight` DOUBLE");
            }
            if (oldVersion < 39) {
                list.add("alter table PersonalProfile add column `strideLengthRun` DOUBLE");
            }
            if (oldVersion < 40) {
                list.add("alter table TrackPoint add column `pedometerVerticalOscillation` DOUBLE");
                list.add("alter table TrackPoint add column `pedometerGroundContactTime` LONG");

                // Existing rows get fixed values instead of NULL; -2147483648 equals
                // Integer.MIN_VALUE.
                list.add("update TrackPoint set pedometerVerticalOscillation = 4.9E-324, pedometerGroundContactTime = -2147483648");
            }
            if (oldVersion < 41) {
                list.add("alter table TrackActivity add column `statPedometerGroundContactTimeAverage` LONG");
                list.add("alter table TrackActivity add column `statPedometerGroundContactTimeMedian` LONG");
                list.add("alter table TrackActivity add column `statPedometerGroundContactTimeMax` LONG");

                list.add("alter table TrackActivity add column `statPedometerVerticalOscillationAverage` DOUBLE");
                list.add("alter table TrackActivity add column `statPedometerVerticalOscillationMedian` DOUBLE");
                list.add("alter table TrackActivity add column `statPedometerVerticalOscillationMax` DOUBLE");
            }
            if (oldVersion < 42) {
                list.add("alter table PersonalProfileMeasurement add column `fitnesssyncerSyncDate` DATE_LONG");
                list.add("alter table PersonalProfileMeasurement add column `fitnesssyncerSyncId` STRING");
            }
            if (oldVersion < 43) {

                list.add("alter table TrackSegment add column `sleepOverrideStart` DATE_LONG");
                list.add("alter table TrackSegment add column `sleepOverrideEnd` DATE_LONG");
            }
            if (oldVersion < 44) {
                list.add("alter table TrackPoint add column `bloodPressureSystolic` DOUBLE");
                list.add("alter table TrackPoint add column `bloodPressureDiastolic` DOUBLE");
            }
            if (oldVersion < 45) {
                list.add("alter table TrackPoint add column `lightIntensity` INTEGER");
                list.add("alter table TrackPoint add column `sleepDetectMove` INTEGER");
                list.add("alter table TrackPoint add column `sleepDetectSnore` INTEGER");
                list.add("alter table TrackPoint add column `sleepDetectSucess` INTEGER");
            }
            if (oldVersion < 46) {
                // Not a column addition, so the final loop always executes it.
                list.add("create index TrackSegmentdateStart_idx on TrackSegment(dateStart)");
            }
            if (oldVersion < 47) {
                list.add("alter table PersonalProfile add column `calorieInDayTarget` DOUBLE");
            }
            if (oldVersion < 48) {
                list.add("alter table TrackActivity add column `gliderunSyncDate` DATE_LONG");
                list.add("alter table TrackActivity add column `gliderunSyncId` STRING");
                list.add("alter table TrackSegment add column `gliderunSyncDate` DATE_LONG");
                list.add("alter table TrackSegment add column `gliderunSyncId` STRING");
                list.add("alter table Nutrition add column `gliderunSyncDate` DATE_LONG");
                list.add("alter table Nutrition add column `gliderunSyncId` STRING");
                list.add("alter table PersonalProfileMeasurement add column `gliderunSyncDate` DATE_LONG");
                list.add("alter table PersonalProfileMeasurement add column `gliderunSyncId` STRING");
                list.add("alter table Equipment add column `gliderunSyncDate` DATE_LONG");
                list.add("alter table Equipment add column `gliderunSyncId` STRING");
                // For oldVersion below 48, this table is created here, dropped in the step for 50
                // and created again in the step for 52. All three run immediately, leaving a fresh
                // table.
                TableUtils.createTable(connectionSource, EntityDeletion.class);
            }
            if (oldVersion < 49) {
                list.add("alter table Equipment add column `lastModified` DATE_LONG");
                list.add("alter table TrackActivity add column `businessVersion` LONG");
                list.add("alter table TrackSegment add column `businessVersion` LONG");
                list.add("alter table Nutrition add column `businessVersion` LONG");
                list.add("alter table PersonalProfileMeasurement add column `businessVersion` LONG");
                list.add("alter table Equipment add column `businessVersion` LONG");
            }
            if (oldVersion < 50) {
                // The true flag makes ORMLite ignore errors, so a missing table does not abort the
                // upgrade.
                TableUtils.dropTable(connectionSource, EntityDeletion.class, true);
            }
            if (oldVersion < 51) {
                list.add("alter table PersonalProfile add column `businessVersion` LONG");
            }
            if (oldVersion < 52) {
                // Drop then create gives any database below 52 an empty EntityDeletion table
                // matching the current entity.
                TableUtils.dropTable(connectionSource, EntityDeletion.class, true);
                TableUtils.createTable(connectionSource, EntityDeletion.class);
            }
            if (oldVersion < 53) {
                list.add("alter table TrackActivity add column `manual` BOOLEAN");
            }

            // A failing statement throws out of the loop, so the statements after it are not
            // executed.
            for (String statement : list) {
                // Tables rebuilt from the current entities already have later columns.
                if (isExistingColumnAddition(database, statement)) {
                    continue;
                }
                database.execSQL(statement);
            }
        } catch (android.database.SQLException exception) {
            Logs.logFormattedError(LOG_TAG, "onUpgrade failed", exception);

            throw new RuntimeException(exception);
        } catch (SQLException exception) {
            Logs.logFormattedError(LOG_TAG, "onUpgrade failed", exception);

            throw new RuntimeException(exception);
        }
    }

    /**
     * Returns true only for a statement shaped like an ALTER that adds a column already present in
     * its table. For example, splitting "alter table Equipment add column `weight` DOUBLE" gives
     * table Equipment and column `weight`, and the backticks are removed before a case-insensitive
     * match. Anything else, such as update or create index statements, returns false.
     */
    private static boolean isExistingColumnAddition(SQLiteDatabase sqLiteDatabase, String statement) {
        String[] parts = statement.split(" ");
        // Words must be lowercase and separated by single spaces; the second word is not checked.
        if (parts.length < 6 || !"alter".equals(parts[0]) || !"add".equals(parts[3]) || !"column".equals(parts[4])) {
            return false;
        }
        String column = parts[5].replace("`", "");
        for (String existing : getColumnNames(parts[2], sqLiteDatabase)) {
            if (existing.equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> getColumnNames(String tableName, SQLiteDatabase sqLiteDatabase) {
        ArrayList<String> arrayList = new ArrayList<>();
        // The table name is put into the SQL as is, so it must be a plain identifier.
        Cursor cursor = sqLiteDatabase.rawQuery("pragma table_info(" + tableName + ");", null);
        while (cursor.moveToNext()) {
            // The result is a mutable ArrayList, which recreateTableWithoutColumns needs for
            // removeAll.
            arrayList.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return arrayList;
    }


    /**
     * Rebuilds a table from its current entity class, keeping the data of every column except
     * droppedColumns. Every kept column must also exist in the new table, or the copy fails.
     */
    private static void recreateTableWithoutColumns(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, Class cls, String tableName, String[] droppedColumns) throws SQLException {
        // SQLite cannot drop columns: rename the table, recreate it and copy the remaining columns over
        List<String> columnNames = getColumnNames(tableName, sqLiteDatabase);
        // Removes only exact name matches; names not in the table are ignored.
        columnNames.removeAll(Arrays.asList(droppedColumns));

        String columns = TextUtils.join(",", columnNames);
        // The rename frees the original name for the new table created next.
        sqLiteDatabase.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

        TableUtils.createTable(connectionSource, cls);

        // Copies columns by name. For example, with old columns id,name,fitSyncState, the
        // statement copies id,name, and any new-only columns get their defaults.
        sqLiteDatabase.execSQL("INSERT INTO " + tableName + "(" + columns + ") SELECT " + columns + " FROM " + tableName + "_old;");
        // Removes the renamed copy once its rows are in the new table.
        sqLiteDatabase.execSQL("DROP TABLE " + tableName + "_old;");
    }
}
