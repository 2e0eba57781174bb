/*
 * Serves as the single entry point to the app's SQLite database through ORMLite, with typed DAOs
 * for activities, segments, track points, profiles, measurements, equipment, nutrition, playlists
 * and deletion records. getInstance builds one shared object, and its constructor opens either an
 * existing external database file or the internal one; every query then goes through the DAO
 * getters on that helper. Track points belong to segments and segments belong to activities, so
 * most point queries join through segments to filter by activity. A special local_global activity
 * is created on demand with one segment per day; saveTrackPoint stores points in it, and
 * getTrackPointByDate and getTrackPointsBetween read from it. Deleting a synced entity leaves an
 * EntityDeletion row behind, and most save methods can stamp businessVersion with the current
 * time.
 */
package com.torrolix.and.gliderun.domain.repository;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayList;
import com.torrolix.and.gliderun.domain.entity.AudioMediaPlayListEntry;
import com.torrolix.and.gliderun.domain.entity.EntityDeletion;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.ProfileTarget;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("HardCodedStringLiteral")
public class DataAccess {

  /**
   * Set once by getInstance and reused by every later call.
   */
  private static DataAccess instance;

  /**
   * Records how opening the database went. It is 0 until the constructor decides and 1 when the
   * chosen file was opened. It is -1 when the external file was requested but was missing or could
   * not be read for lack of permission; in that case the internal database is used instead.
   */
  private int databaseState;

  /**
   * Helper that owns the connection and the cached DAOs. It is never null after the constructor,
   * because each branch falls back to the internal file name.
   */
  public GliderunDatabaseHelper database;

  // Sync date value that counts as "not synced"
  public static final Date EPOCH_DATE = new Date(1L);

  public static final String TAG = DataAccess.class.getSimpleName();

  /**
   * Id of the profile found by getOrCreatePersonalProfile. While it is -1, the next call queries
   * for the first profile row.
   */
  private int cachedProfileId = -1;

  /**
   * Id of the local_global activity found by getGlobalActivity; it stays -1 until one has been
   * found.
   */
  private int cachedActivityId = -1;

  /**
   * Opens an external database file only if it already exists and never creates one there. When
   * the external option is off, or the external file cannot be used, the helper is given the bare
   * name GliderunDB.sqlite.
   */
  private DataAccess(Context context) {
    databaseState = 0;

    // When the database_location setting is on, the external directory is tried first, and read
    // permission is required before touching it.
    if (AppSettings.getBoolean2("database_location", false)) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
          == PackageManager.PERMISSION_GRANTED) {
        String databasePath = getExternalDatabasePath();

        File f = new File(databasePath);
        // Creates the directory chain even when the file check below then fails.
        f.mkdirs();
        f = new File(f, "GliderunDB.sqlite");
        if (f.exists()) {
          database = new GliderunDatabaseHelper(f.getAbsolutePath(), context);
          databaseState = 1;
        } else {
          Toaster.showResourceToast(R.string.database_external_no_data, Toast.LENGTH_LONG);
          databaseState = -1;
        }
      } else {
        databaseState = -1;
        Toaster.showResourceToast(R.string.database_external_no_permission, Toast.LENGTH_LONG);
      }
      // Either failure above leaves database null, so the internal file is opened while
      // databaseState keeps -1 to report the failure.
      if (database == null) {
        database = new GliderunDatabaseHelper("GliderunDB.sqlite", context);
      }
    } else {
      if (database == null) {
        database = new GliderunDatabaseHelper("GliderunDB.sqlite", context);
        databaseState = 1;
      }
    }
  }

  /**
   * Synchronized so that two threads calling at once cannot build two helpers.
   * ApplicationHolder.application must be set before the first call, because it supplies the
   * context.
   */
  public static synchronized DataAccess getInstance() {
    if (DataAccess.instance == null) {
      DataAccess
          .instance = new DataAccess(ApplicationHolder.application);
    }

    return DataAccess.instance;
  }

  /**
   * The default is gliderun/database under the external storage root, and the
   * database_location_external_path preference overrides it. The constructor appends the file name
   * GliderunDB.sqlite to this directory.
   */
  public static String getExternalDatabasePath() {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    String defaultPath = new File(externalStorageDirectory, "gliderun/database").getAbsolutePath();

    return AppSettings
        .getPreferences().getString("database_location_external_path", defaultPath);
  }

  /**
   * Builds the shared filter for activity lists, newest dateStart first. Every result has a
   * dateStart and a personal profile, is not flagged deleted, and has provider local,
   * external_gfit or external_fitnessyncer, so the local_global activity never appears. A null
   * argument drops its filter. Time and distance bounds are exclusive: timeMin 600 keeps only rows
   * whose statTimeTotal is above 600.
   */
  private Where<TrackActivity, Integer> buildTrackActivityWhere(String queryValue,
                                                                Date dateFrom, Date dateTo, Long timeMin, Long timeMax, Double distanceMin, Double distanceMax)
      throws SQLException {
    QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao().queryBuilder();
    queryBuilder.orderBy("dateStart", false);
    Where<TrackActivity, Integer> where = queryBuilder.where();

    // Each where.xxx call pushes one clause onto the builder. The final and(first, second, others)
    // pops exactly the clauses it is given, so every clause created here must end up in this list.
    List<Where<TrackActivity, Integer>> whereList = new ArrayList<>();
    // Only records not flagged as deleted and with a personal profile
    whereList.add(where.or(where.isNull("deleted"), where.ne("deleted", Boolean.TRUE)));
    whereList.add(where.isNotNull("personalProfileId"));

    if (dateFrom != null) {
      whereList.add(where.ge("dateStart", dateFrom));
    }
    if (dateTo != null) {
      // A dateTo bound also requires a dateEnd, so activities without an end are left out of
      // bounded queries. dateFrom is inclusive and dateTo exclusive: dateFrom at midnight and
      // dateTo at the next midnight select one day's activities.
      whereList.add(where.isNotNull("dateEnd"));
      whereList.add(where.lt("dateStart", dateTo));
    }

    if (timeMin != null) {
      whereList.add(where.gt("statTimeTotal", timeMin));
    }

    if (timeMax != null) {
      whereList.add(where.lt("statTimeTotal", timeMax));
    }

    if (distanceMin != null) {
      whereList.add(where.gt("statDistance", distanceMin));
    }

    if (distanceMax != null) {
      whereList.add(where.lt("statDistance", distanceMax));
    }

    // The text is matched as a substring of name or description. It is bound through SelectArg, so
    // it is passed as a parameter rather than spliced into the SQL.
    if (!TextUtils.isEmpty(queryValue)) {
      whereList.add(
          where.or(where.like("description", new SelectArg("%" + queryValue + "%")),
              where.like("name", new SelectArg("%" + queryValue + "%"))));
    }

    // The list becomes the varargs tail of the final and(), after the two fixed clauses on
    // dateStart and dataProvider.
    Where[] others = new Where[whereList.size()];
    whereList.toArray(others);

    where.and(where.isNotNull("dateStart"),
        where.in("dataProvider", TrackDataProvider.local, TrackDataProvider.external_gfit, TrackDataProvider.external_fitnessyncer), others);

    queryBuilder.prepareStatementString();

    return where;
  }

  /**
   * Inserts the row first so it gets its id, then attaches empty trackSegments and trackWayPoints
   * collections so the caller can iterate or add to them straight away.
   */
  public final TrackActivity createTrackActivity(TrackActivity trackActivity) {
    getActivityDao().create(trackActivity);

    getActivityDao().assignEmptyForeignCollection(trackActivity, "trackSegments");
    getActivityDao().assignEmptyForeignCollection(trackActivity, "trackWayPoints");

    return trackActivity;
  }

  /**
   * Inserts the segment and gives it an empty trackPoints collection. With refreshActivity, the
   * parent's trackPeriods collection is reloaded so it includes the new row; a failure there is
   * only logged, and the segment stays saved.
   */
  public final void createTrackSegment(TrackSegment period, boolean refreshActivity) {
    getPeriodDao().create(period);

    getPeriodDao().assignEmptyForeignCollection(period, "trackPoints");

    if (refreshActivity) {
      try {
        period.session.trackPeriods.refreshCollection();
      } catch (SQLException e) {
        Logs.logException(TAG, e);
      }
    }
  }

  /**
   * Matches filePath exactly and returns null when no row has that path. A SQL error is logged
   * with the path and rethrown unchecked.
   */
  public final AudioMedia findAudioMediaByFile(String audio_uri) {
    try {
      QueryBuilder<AudioMedia, Integer> queryBuilder = database.getAudioMediaDao().queryBuilder();
      Where<AudioMedia, Integer> where = queryBuilder.limit(1L).where();
      SelectArg selectArg = new SelectArg(audio_uri);
      where.eq("filePath", selectArg);

      AudioMedia queryResult = queryBuilder.queryForFirst();

      return queryResult;
    } catch (SQLException e) {
      Logs.logFormattedError(TAG, "findAudioMediaByFile %s", e, audio_uri);

      throw new RuntimeException(e);
    }
  }

  /**
   * Reuses the newest open local activity of the profile, meaning one with no dateEnd. Otherwise
   * it stores a new one from newTrackActivity, so repeated calls return the same activity until
   * its dateEnd is set.
   */
  public final TrackActivity getOrCreateCurrentActivity() {
    PersonalProfile personalProfile = getOrCreatePersonalProfile();
    TrackActivity activity = getOpenActivity(personalProfile, TrackDataProvider.local);
    if (activity == null) {
      activity = newTrackActivity(personalProfile);

      createTrackActivity(activity);
    }

    return activity;
  }

  /**
   * Builds an unsaved activity for the profile. Its name comes from the session_name_prefix string
   * and its equipment from the equipment_active setting; -1 means none, and an unknown id leaves
   * equipment null. The session type is the one last stored in session_last_type.
   */
  public final TrackActivity newTrackActivity(PersonalProfile personalProfile) {
    TrackActivity trackActivity = new TrackActivity();
    trackActivity.userProfile = personalProfile;

    trackActivity.name = ApplicationHolder.application.getResources().getString(R.string.session_name_prefix);

    int equipmentEntityId = AppSettings.readInt("equipment_active", -1);
    if (equipmentEntityId != -1) {
      Equipment equipment = getEquipmentDao().queryForId(equipmentEntityId);
      trackActivity.equipment = equipment;
    }

    try {
      trackActivity.sessionType = SessionType
          .valueOf(AppSettings.getString2("session_last_type", SessionType.other.toString()));
    } catch (IllegalArgumentException e) {
      Logs.logException(TAG, e);
      trackActivity.sessionType = SessionType.other;
    }

    return trackActivity;
  }

  /**
   * With a cached id, the profile is reloaded by id on each call. Otherwise the first profile row
   * is taken, or a new empty profile is inserted when the table is empty. Locking on the DAO keeps
   * two threads from both inserting one. A newly inserted profile's id gets cached on a later
   * call, once the query finds it.
   */
  public final PersonalProfile getOrCreatePersonalProfile() {
    try {
      if (cachedProfileId >= 0) {
        PersonalProfile personalProfile = getPersonalProfileDao().queryForId(cachedProfileId);

        return personalProfile;
      } else {
        PersonalProfile personalProfile;
        synchronized (getPersonalProfileDao()) {
          QueryBuilder<PersonalProfile, Integer> queryBuilder = getPersonalProfileDao().queryBuilder();
          personalProfile = queryBuilder.limit(1L).queryForFirst();

          if (personalProfile != null) {
            cachedProfileId = personalProfile.id;
          } else {
            personalProfile = new PersonalProfile();
            getPersonalProfileDao().create(personalProfile);
          }
        }
        return personalProfile;
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the newest measurement dated on or before date, across all profiles, or null when none
   * match. With withWeight, rows with a negative weight are skipped, while a weight of 0 still
   * qualifies.
   */
  public final PersonalProfileMeasurement getMeasurementOnOrBefore(Date date, boolean withWeight) {
    try {
      QueryBuilder<PersonalProfileMeasurement, Integer> queryBuilder = getMeasurementDao()
          .queryBuilder();
      queryBuilder.orderBy("date", false);

      Where<PersonalProfileMeasurement, Integer> where = queryBuilder.limit(1L).where();
      where.le("date", date);

      if (withWeight) {
        where.and().ge("weight", 0);
      }

      return where.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the newest measurement of the given profile, or null if it has none. ORMLite compares
   * the foreign column with the profile's id.
   */
  public final PersonalProfileMeasurement getLatestMeasurement(PersonalProfile personalProfile) {
    try {
      QueryBuilder<PersonalProfileMeasurement, Integer> queryBuilder = getMeasurementDao()
          .queryBuilder().orderBy("date", false);

      Where<PersonalProfileMeasurement, Integer> where = queryBuilder.limit(1L).where();
      where.eq("personalProfileId", personalProfile);

      PersonalProfileMeasurement queryResult = where.queryForFirst();

      return queryResult;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public final TrackActivity getTrackActivityById(int id) {
    TrackActivity trackActivity = getActivityDao().queryForId(id);

    return trackActivity;
  }

  /**
   * Returns the newest activity of the profile by dateStart. It matches deleted = false exactly,
   * so rows whose deleted column is null are not returned.
   */
  public final TrackActivity getLatestActivity(PersonalProfile uid) {
    try {
      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder()
          .orderBy("dateStart", false);
      Where<TrackActivity, Integer> where = queryBuilder.limit(1L).where();

      TrackActivity queryResult = null;
      where.and(where.eq("personalProfileId", uid),
          where.eq("deleted", Boolean.FALSE));

      queryResult = queryBuilder.queryForFirst();

      return queryResult;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * An open activity is one with no dateEnd; if several exist, the newest by dateStart wins. A
   * null deleted column counts as not deleted here.
   */
  public final TrackActivity getOpenActivity(PersonalProfile uid, TrackDataProvider trackDataProvider) {
    try {

      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder()
          .orderBy("dateStart", false);
      Where<TrackActivity, Integer> where = queryBuilder.limit(1L).where();

      where.and(where.eq("personalProfileId", uid),
          where.or(where.isNull("deleted"), where.ne("deleted", Boolean.TRUE)),
          where.eq("dataProvider", trackDataProvider),
          where.isNull("dateEnd"));
      TrackActivity activity = where.queryForFirst();

      return activity;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Looks in the local_global activity, creating it if needed, for a point dated exactly date that
   * carries a glucose or temperature value. Returns null if there is none.
   */
  public final TrackPoint getTrackPointByDate(Date date) {
    try {
      TrackPoint item = buildTrackPointQuery(getTrackPointDao().queryBuilder(), getOrCreateGlobalActivity().id,
          null, 0, null, null, date, false, true).queryForFirst();

      return item;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Covers the half-open range [dateFrom, dateTo) in the local_global activity and keeps only
   * points with glucose or temperature. The descending order set here comes before the ascending
   * one that buildTrackPointQuery adds, so results come newest first.
   */
  public final List<TrackPoint> getTrackPointsBetween(Date dateFrom, Date dateTo) {
    try {
      TrackActivity activity = DataAccess.getInstance().getOrCreateGlobalActivity();
      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder();
      queryBuilder.orderBy("date", false);

      Where<TrackPoint, Integer> where = buildTrackPointQuery(queryBuilder, activity.id, null, 0, dateFrom, dateTo, null, false, true);

      return where.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Streams matching points to the callback: onStart first, then accept for each point until one
   * call returns false, then onFinish in both cases. The cursor is closed in finally. A SQL error
   * is rethrown and onFinish is skipped. Passing the last seen id as idFilterGt continues after
   * that point.
   */
  public final void iterateTrackPoints(Integer activityId, Integer segmentId, int idFilterGt,
                                       Date historyTrackDateFrom, Date historyTrackDateTo, boolean validLatitudeOnly, Callback<TrackPoint> callback) {
    try {
      callback.onStart();
      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder();
      buildTrackPointQuery(queryBuilder, activityId, segmentId, idFilterGt, historyTrackDateFrom, historyTrackDateTo, null, validLatitudeOnly, false);

      CloseableIterator<TrackPoint> iterator = queryBuilder.iterator();
      try {
        while (iterator.hasNext()) {
          TrackPoint trackpoint = iterator.next();
          if (!callback.accept(trackpoint)) {
            callback.onFinish();
            return;
          }
        }
      } finally {
        iterator.closeQuietly();
      }
      callback.onFinish();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns points of one activity in the date range, oldest first, with no sensor or location
   * filter. A null activityId returns points of every non-deleted activity instead.
   */
  public final List<TrackPoint> getTrackPoints(Integer activityId, Date historyTrackDateFrom,
                                               Date historyTrackDateTo) {
    try {
      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder();
      Where<TrackPoint, Integer> where = buildTrackPointQuery(queryBuilder, activityId, null, 0, historyTrackDateFrom, historyTrackDateTo, null, false, false);

      return where.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Shared point filter, sorted by date ascending. With an activityId, points are joined to that
   * activity's segments. Without one, they are joined to segments of activities that are not
   * flagged deleted and whose provider is local, local_global, external_gfit or
   * external_fitnessyncer. Optional filters are added only for non-null or true arguments, and id
   * must always exceed idFilterGt.
   */
  @SuppressWarnings({"unchecked", "rawtypes"}) private Where<TrackPoint, Integer> buildTrackPointQuery(
      QueryBuilder<TrackPoint, Integer> queryBuilder, Integer activityId, Integer segmentId, int idFilterGt, Date historyTrackDateFrom,
      Date historyTrackDateTo, Date date, boolean validLatitudeOnly, boolean selectNonEmptyOnly) throws SQLException {
    if (activityId != null) {
      QueryBuilder<TrackSegment, Integer> innerQueryBuilder = getPeriodDao().queryBuilder();
      Where<TrackSegment, Integer> periodWhere = innerQueryBuilder.where();
      periodWhere.eq("trackActivity_id", activityId);
      queryBuilder.join(innerQueryBuilder);
    } else {
      QueryBuilder<TrackSegment, Integer> qsp = getPeriodDao().queryBuilder();
      queryBuilder.join(qsp);

      QueryBuilder<TrackActivity, Integer> qa = getActivityDao().queryBuilder();
      qa.where().in("dataProvider", TrackDataProvider.local,
          TrackDataProvider.local_global, TrackDataProvider.external_gfit, TrackDataProvider.external_fitnessyncer)
          .and()
          .eq("deleted", Boolean.FALSE);
      qsp.join(qa);
    }

    Where<TrackPoint, Integer> where = queryBuilder
        .orderBy("date", true)
        .where();

    List<Where<TrackPoint, Integer>> qq = new ArrayList<>();

    if (segmentId != null) {
      qq.add(where.eq("trackSegment_id", segmentId));
    }

    // Double.MIN_VALUE marks a missing value
    if (validLatitudeOnly) {
      qq.add(where.ne("latitude", Double.valueOf(Double.MIN_VALUE)));
    }

    // Keeps only points that carry at least one of the two readings above the sentinel.
    if (selectNonEmptyOnly) {
      qq.add(where.or(where.gt("glucose", Double.valueOf(Double.MIN_VALUE)),
          where.gt("temperature", Double.valueOf(Double.MIN_VALUE))));
    }

    if (date != null) {
      qq.add(where.eq("date", date));
    }

    // The range is half-open: the from bound is inclusive and the to bound exclusive.
    if (historyTrackDateFrom != null) {
      qq.add(where.ge("date", historyTrackDateFrom));
    }

    if (historyTrackDateTo != null) {
      qq.add(where.lt("date", historyTrackDateTo));
    }

    // and() needs two fixed clauses. The always-true raw 1=1 and the id bound fill them, so the
    // call still works when no optional clause was added. With idFilterGt 0 and segmentId 5, the
    // conditions read 1=1 AND id > 0 AND trackSegment_id = 5.
    Where[] others = new Where[qq.size()];
    qq.toArray(others);

    where.and(where.raw("1=1"), where.gt("id", Integer.valueOf(idFilterGt)), others);

    return where;
  }

  /**
   * Like every DAO getter here, this calls AppUtils.trackIfOnMainThread before returning the
   * helper's DAO.
   */
  public final RuntimeExceptionDao<Equipment, Integer> getEquipmentDao() {
    AppUtils.trackIfOnMainThread();
    return database.getEquipmentDao();
  }

  /**
   * Creates the Nutrition DAO on first use, stores it on the helper and turns on ORMLite's object
   * cache. Lookups by id then return the same instance while it stays cached.
   */
  public final RuntimeExceptionDao<Nutrition, Integer> getNutritionDao() {
    AppUtils.trackIfOnMainThread();
    GliderunDatabaseHelper database = this.database;
    if (database.nutritionDao == null) {
      database.nutritionDao = database.getRuntimeExceptionDao(Nutrition.class);
      database.nutritionDao.setObjectCache(true);
    }
    return database.nutritionDao;
  }

  private RuntimeExceptionDao<PersonalProfile, Integer> getPersonalProfileDao() {
    AppUtils.trackIfOnMainThread();

    return database.getPersonalProfileDao();
  }

  public final RuntimeExceptionDao<PersonalProfileMeasurement, Integer> getMeasurementDao() {
    AppUtils.trackIfOnMainThread();
    return database.getMeasurementDao();
  }

  public final RuntimeExceptionDao<TrackActivity, Integer> getActivityDao() {
    AppUtils.trackIfOnMainThread();
    return database.getTrackActivityDao();
  }

  public final RuntimeExceptionDao<TrackPoint, Integer> getTrackPointDao() {
    AppUtils.trackIfOnMainThread();
    return database.getTrackPointDao();
  }

  public final RuntimeExceptionDao<TrackSegment, Integer> getPeriodDao() {
    AppUtils.trackIfOnMainThread();
    return database.getTrackSegmentDao();
  }

  /**
   * Matches dateStart exactly within one activity. getOrCreateSegment depends on this by passing
   * dates truncated to midnight.
   */
  public final TrackSegment getSegmentByDateStart(Date date, TrackActivity activity) {
    QueryBuilder<TrackSegment, Integer> innerQueryBuilder = getPeriodDao().queryBuilder();

    try {
      TrackSegment period = innerQueryBuilder.where()
          .eq("dateStart", date).and()
          .eq("trackActivity_id",
              activity)
          .queryForFirst();
      return period;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the activity's point whose date equals date exactly, found by joining to the
   * activity's segments, or null if there is none.
   */
  public final TrackPoint getTrackPointByActivityAndDate(TrackActivity activity, Date date) {
    try {
      QueryBuilder<TrackSegment, Integer> iq = getPeriodDao().queryBuilder();
      iq.where().eq("trackActivity_id", activity.id);

      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder()
          .join(iq).orderBy("date",
              true).limit(1L);
      Where<TrackPoint, Integer> where = queryBuilder.where().eq("date", date);

      TrackPoint item = where.queryForFirst();
      return item;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Matches the exact date within one segment only.
   */
  public final TrackPoint getTrackPointBySegmentAndDate(TrackSegment segment, Date date) {
    try {
      TrackPoint item = getTrackPointDao().queryBuilder().limit(1L).where().eq("date", date).and()
          .eq("trackSegment_id", segment).queryForFirst();
      return item;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the newest point of the activity. filterUnlocated drops points without a latitude, and
   * filterEmptyActivityIntensity drops points whose activityIntensity is -1; when both are set,
   * the second filter is chained onto the first with and(). With neither set, the newest point of
   * any kind is returned.
   */
  public final TrackPoint getLastTrackPoint(TrackActivity activity, boolean filterUnlocated, boolean filterEmptyActivityIntensity) {
    try {
      QueryBuilder<TrackSegment, Integer> iq = getPeriodDao().queryBuilder();
      iq.where().eq("trackActivity_id", activity.id);

      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder()
          .join(iq).orderBy("date",
              false).limit(1L);
      Where<TrackPoint, Integer> where = null;
      if (filterUnlocated) {
        where = queryBuilder.where().ne("latitude", Double.MIN_VALUE);
      }
      if (filterEmptyActivityIntensity) {
        where = (where == null ? queryBuilder.where() : where.and()).ne("activityIntensity", -1);
      }

      TrackPoint item = queryBuilder.queryForFirst();
      return item;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the earliest point of the activity. When withoutLocation is true, only points with a
   * latitude set are considered.
   */
  public final TrackPoint getFirstTrackPointOfActivity(TrackActivity activity, boolean withoutLocation) {
    try {
      QueryBuilder<TrackSegment, Integer> iq = getPeriodDao().queryBuilder();
      Where<TrackSegment, Integer> where = iq.where();
      where.eq("trackActivity_id", activity.id);

      QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder()
          .join(iq).orderBy("date",
              true).limit(1L);
      if (withoutLocation) {
        queryBuilder.where().ne("latitude",
            Double.MIN_VALUE);
      }

      TrackPoint item = queryBuilder.queryForFirst();
      return item;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The shared segment query sorts by date descending, so this returns the newest point of the
   * segment, or null for an empty one.
   */
  public final TrackPoint getFirstTrackPointBySegment(int periodId) {
    try {
      Where<TrackPoint, Integer> where = buildSegmentPointQuery(periodId);

      TrackPoint result = where.queryForFirst();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Selects one segment's points, newest first.
   */
  private Where<TrackPoint, Integer> buildSegmentPointQuery(int periodId) throws SQLException {
    Where<TrackPoint, Integer> where;

    QueryBuilder<TrackPoint, Integer> queryBuilder = getTrackPointDao().queryBuilder().orderBy("date", false);
    where = queryBuilder.where();
    where.eq("trackSegment_id", periodId);
    return where;
  }

  public final List<TrackPoint> getTrackPointsBySegment(int periodId) {
    try {
      Where<TrackPoint, Integer> where = buildSegmentPointQuery(periodId);

      List<TrackPoint> result = where.query();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Matches the googlefitSyncId column without checking the deleted flag.
   */
  public final TrackActivity getActivityByGoogleFitSyncId(String dataProviderHash) {
    try {
      Where<TrackActivity, Integer> where = getActivityDao().queryBuilder().limit(1L).where();
      where.eq("googlefitSyncId", dataProviderHash);

      return where.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * When includeDeleted is false, rows flagged deleted are also rejected, and a null flag counts
   * as not deleted.
   */
  public final TrackActivity getActivityByDataProviderHash(String dataProviderHash, boolean includeDeleted) {
    try {
      Where<TrackActivity, Integer> where = getActivityDao().queryBuilder().limit(1L).where();
      if (includeDeleted) {
        where.eq("dataProviderHash", dataProviderHash);
      } else {
        where.and(where.eq("dataProviderHash", dataProviderHash),
            where.or(where.isNull("deleted"), where.ne("deleted", Boolean.TRUE)));
      }

      return where.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Ignores rows flagged deleted; a null flag counts as not deleted.
   */
  public final TrackActivity getActivityByDataProviderUrl(String dataProviderUrl) {
    try {
      Where<TrackActivity, Integer> where = getActivityDao().queryBuilder().limit(1L).where();
      where.and(where.or(where.isNull("deleted"), where.ne("deleted", Boolean.TRUE)),
          where.eq("dataProviderUrl", dataProviderUrl));

      return where.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Lists rows flagged deleted, newest first. In debuggable builds, each or() joins the next
   * clause with the previous result, so the local_global activity and rows without a dateStart are
   * listed too.
   */
  public final List<TrackActivity> getDeletedActivities() {
    try {
      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder()
          .orderBy("dateStart", false);
      Where<TrackActivity, Integer> where = queryBuilder.where();

      where.eq("deleted", Boolean.TRUE);
      if (AppUtils.isDebuggable()) {
        where.or().eq("dataProvider", TrackDataProvider.local_global);
        where.or().isNull("dateStart");
      }

      return queryBuilder.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns activities that are completed (dateStart and dateEnd set), not deleted, not global and
   * have a distance other than 0, newest first. A non-empty filter also requires the text to
   * appear in the name or description.
   */
  public final List<TrackActivity> searchActivities(String filter) {
    try {
      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder()
          .orderBy("dateStart", false);
      Where<TrackActivity, Integer> where = queryBuilder.where();

      where.and(where.isNotNull("dateStart"),
          where.isNotNull("dateEnd"),
          where.or(where.isNull("deleted"),
              where.ne("deleted", Boolean.TRUE)),
          where.ne("dataProvider", TrackDataProvider.local_global),
          where.ne("statDistance", Integer.valueOf(0)));
      if (!TextUtils.isEmpty(filter)) {
        // the text filter is combined as a whole with the conditions above
        where.and(where, where.or(where.like("description", new SelectArg("%" + filter + "%")),
            where.like("name", new SelectArg("%" + filter + "%"))));
      }

      return queryBuilder.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Uses the same callback protocol as iterateTrackPoints, over the buildTrackActivityWhere filter
   * without text search.
   */
  public final void iterateActivities(Date dateFrom, Date dateTo, Long timeMin, Long timeMax, Double distanceMin, Double distanceMax, Callback<TrackActivity> callback) {
    try {
      callback.onStart();
      Where<TrackActivity, Integer> where = buildTrackActivityWhere(null, dateFrom, dateTo, timeMin, timeMax, distanceMin, distanceMax);
      CloseableIterator<TrackActivity> iterator = where.iterator();
      try {
        while (iterator.hasNext()) {
          TrackActivity trackActivity = iterator.next();

          if (!callback.accept(trackActivity)) {
            callback.onFinish();
            return;
          }
        }
      } finally {
        iterator.closeQuietly();
      }
      callback.onFinish();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the list form of buildTrackActivityWhere, using only the text and date filters.
   */
  public final List<TrackActivity> getActivities(String filter, Date dateFrom, Date dateTo) {
    try {
      Where<TrackActivity, Integer> where = buildTrackActivityWhere(filter, dateFrom, dateTo, null, null, null, null);
      List<TrackActivity> result = where.query();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the earliest dated point of any activity, or null when no point has a date.
   */
  public final TrackPoint getFirstTrackPoint() {
    try {

      Where<TrackPoint, Integer> where = getTrackPointDao()
          .queryBuilder()
          .orderBy("date", true)
          .limit(1L)
          .where();
      TrackPoint result = where.isNotNull("date").queryForFirst();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public final TrackPoint getTrackPointById(Integer idTrackPoint) {
    return getTrackPointDao().queryForId(idTrackPoint);
  }

  /**
   * Inserts or updates the activity. A missing profile defaults to the stored one. A missing
   * segment collection is assigned once the row has its id, so segments can be added afterwards. With
   * updateBusinessVersion set, the version becomes the current time in ms.
   */
  public final void saveTrackActivity(TrackActivity trackActivity, boolean updateBusinessVersion) {
    if (updateBusinessVersion) {
      trackActivity.businessVersion = System.currentTimeMillis();
    }

    if (trackActivity.userProfile == null) {
      trackActivity.userProfile = getOrCreatePersonalProfile();
    }

    getActivityDao().createOrUpdate(trackActivity);

    if (trackActivity.trackPeriods == null) {
      getActivityDao().assignEmptyForeignCollection(trackActivity, "trackSegments");
    }
  }

  /**
   * A synced activity leaves an EntityDeletion holding its sync id and business version before the
   * row is removed. Unsynced activities are removed without a record.
   */
  public final void deleteTrackActivity(TrackActivity trackActivity) {
    if (trackActivity.isGliderunSync()) {
      getSyncRecordDao().create(new EntityDeletion(trackActivity.gliderunSyncId, "TrackActivity", trackActivity.businessVersion));
    }
    getActivityDao().delete(trackActivity);
  }

  public final void refreshTrackActivity(TrackActivity activity) {
    getActivityDao().refresh(activity);
  }

  /**
   * Updates only, with no insert fallback, and returns the number of rows changed: 0 when no row
   * has this id.
   */
  public final int updateTrackActivity(TrackActivity trackActivity, boolean updateBusinessDate) {
    if (updateBusinessDate) {
      trackActivity.businessVersion = System.currentTimeMillis();
    }
    return getActivityDao().update(trackActivity);
  }

  /**
   * Finds the playlist named DEFAULT, or creates it with an empty entries collection, so callers
   * always get a stored playlist.
   */
  public final AudioMediaPlayList getDefaultAudioMediaPlayList() {
    AudioMediaPlayList result = getAudioMediaPlayListByName("DEFAULT");

    if (result != null) {
      return result;
    }

    result = new AudioMediaPlayList();
    result.name = "DEFAULT";

    getAudioMediaPlayListDao().createOrUpdate(result);

    getAudioMediaPlayListDao().assignEmptyForeignCollection(result,
        "audioMediaPlayListEntries");

    return result;
  }

  /**
   * Static, but still works through the shared instance's DAO.
   */
  private static AudioMediaPlayList getAudioMediaPlayListByName(String value) {
    try {
      Where<AudioMediaPlayList, Integer> where = DataAccess.getInstance().getAudioMediaPlayListDao().queryBuilder().limit(1L).where();
      where.eq("name", value);

      return where.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns any segment of the activity that has no dateEnd. No order is set, so when several are
   * open, which one comes back is not fixed.
   */
  public final TrackSegment getOpenSegment(TrackActivity activity) {
    TrackSegment result;
    QueryBuilder<TrackSegment, Integer> queryBuilder = getPeriodDao().queryBuilder();
    try {
      result = queryBuilder.where().isNull("dateEnd").and().eq("trackActivity_id", activity)
          .queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Walks the activity's segment collection and returns the first segment whose dateStart and
   * dateEnd enclose date, inclusive at both ends. Segments missing either bound are skipped.
   * Returns null when the collection is null or nothing matches.
   */
  public static TrackSegment getSegmentForDate(TrackActivity activity, Date date) {
    if (activity.trackPeriods != null) {
      final CloseableWrappedIterable<TrackSegment> wrappedIterable = activity.trackPeriods.getWrappedIterable();
      try {
        for (TrackSegment item : wrappedIterable) {
          if (item.dateStart != null && item.dateStart.getTime() <= date.getTime()
              && item.dateEnd != null
              && item.dateEnd.getTime() >= date.getTime()) {
            return item;
          }
        }
      } finally {
        // Closing in finally releases the cursor even when the loop returns early.
        try {
          wrappedIterable.close();
        } catch (SQLException e) {
          throw new RuntimeException(e);
        }
      }
    }

    return null;
  }

  /**
   * Never creates anything. It uses the cached id when one is set; otherwise, or if that row no
   * longer exists, it looks up the profile's open local_global activity and caches its id.
   */
  public final TrackActivity getGlobalActivity() {
    TrackActivity result = null;
    if (cachedActivityId >= 0) {
      result = DataAccess.getInstance().getActivityDao().queryForId(cachedActivityId);
    }
    if (result == null) {
      PersonalProfile personalProfile = getOrCreatePersonalProfile();
      result = DataAccess.getInstance().getOpenActivity(personalProfile, TrackDataProvider.local_global);
      if (result != null) {
        cachedActivityId = result.id;
      }
    }

    return result;
  }

  public final TrackSegment getTrackSegmentById(int id) {
    TrackSegment trackSegment = getPeriodDao().queryForId(id);
    return trackSegment;
  }

  /**
   * Follows the same rules as saveTrackActivity for the business version and for assigning an
   * empty points collection after the save.
   */
  public final void saveTrackSegment(TrackSegment trackSegment, boolean updateBusinessVersion) {
    if (updateBusinessVersion) {
      trackSegment.businessVersion = System.currentTimeMillis();
    }

    getPeriodDao().createOrUpdate(trackSegment);

    if (trackSegment.trackPoints == null) {
      getPeriodDao().assignEmptyForeignCollection(trackSegment, "trackPoints");
    }
  }

  /**
   * Returns the number of rows removed, 0 for an unknown id.
   */
  public final int deletePeriodById(int idTrackPeriod) {
    int deletedCount = getPeriodDao().deleteById(idTrackPeriod);

    return deletedCount;
  }

  public final void deleteSyncRecord(EntityDeletion deletedRecord) {
    getSyncRecordDao().delete(deletedRecord);
  }

  /**
   * Calendar keeps the current month, day and time and replaces only the year, so the cut-off is
   * this moment moved to the year 2000. Points of every activity dated on or before it are
   * deleted.
   */
  public static void deleteOldTrackPoints() {
    try {
      DeleteBuilder<TrackPoint, Integer> deleteBuilder = DataAccess.getInstance().getTrackPointDao().deleteBuilder();
      Calendar instance = Calendar.getInstance();
      instance.set(Calendar.YEAR, 2000);
      deleteBuilder.where().le("date", instance.getTime());
      deleteBuilder.delete();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Counts the points in all segments of the activity that have a latitude set.
   */
  public static long countPositionedPoints(int activityId) {
    long result;
    try {
      QueryBuilder<TrackSegment, Integer> allPeriodsQuery = DataAccess.getInstance().getPeriodDao().queryBuilder();
      allPeriodsQuery.where().eq("trackActivity_id", activityId);

      QueryBuilder<TrackPoint, Integer> allPointsQuery = DataAccess.getInstance().getTrackPointDao().queryBuilder()
          .join(allPeriodsQuery);

      result = allPointsQuery.where().ne("latitude", Double.MIN_VALUE).countOf();

    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Only updates, so the profile must already be stored, as getOrCreatePersonalProfile ensures.
   * Each save also writes the current time to the personal_profile_update_last setting.
   */
  public final void savePersonalProfile(PersonalProfile profile, boolean updateBusinessDate) {
    if (updateBusinessDate) {
      profile.businessVersion = System.currentTimeMillis();
    }

    getPersonalProfileDao().update(profile);
    AppSettings.putLong("personal_profile_update_last", System.currentTimeMillis());
  }

  /**
   * Returns all measurements of the profile, newest first.
   */
  public final List<PersonalProfileMeasurement> getMeasurementsByProfile(PersonalProfile profile) {
    try {
      Where<PersonalProfileMeasurement, Integer> where = getMeasurementDao().queryBuilder()
          .orderBy("date", false).where();

      where.eq("personalProfileId", profile);

      return where.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns up to 50 measurements with a non-zero weight, newest first, from every profile.
   */
  public final List<PersonalProfileMeasurement> getLastFiftyMeasurements() {
    try {
      QueryBuilder<PersonalProfileMeasurement, Integer> queryBuilder = getMeasurementDao()
          .queryBuilder().limit(50L)
          .orderBy("date", false);
      queryBuilder.where().ne("weight", 0d);

      return queryBuilder.query();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Follows the same pattern as saveTrackActivity: an optional businessVersion stamp, the default
   * profile when none is set, then insert or update.
   */
  public final void saveEquipment(Equipment equipment, boolean updateBusinessDate) {
    if (updateBusinessDate) {
      equipment.businessVersion = System.currentTimeMillis();
    }
    if (equipment.userProfile == null) {
      equipment.userProfile = getOrCreatePersonalProfile();
    }
    getEquipmentDao().createOrUpdate(equipment);
  }

  public final void saveMeasurement(PersonalProfileMeasurement measurement, boolean updateBusinessDate) {
    if (updateBusinessDate) {
      measurement.businessVersion = System.currentTimeMillis();
    }
    if (measurement.userProfile == null) {
      measurement.userProfile = getOrCreatePersonalProfile();
    }
    getMeasurementDao().createOrUpdate(measurement);
  }

  public final Equipment getEquipmentById(Integer id) {
    Equipment equipment = getEquipmentDao().queryForId(id);

    return equipment;
  }

  public final void deleteEquipmentById(Integer idEquipment) {
    Equipment equipment = getEquipmentById(idEquipment);
    deleteEquipment(equipment);
  }

  public final void deleteEquipment(Equipment equipment) {
    if (equipment.isGliderunSync()) {
      getSyncRecordDao().create(new EntityDeletion(equipment.gliderunSyncId, "Equipment", equipment.businessVersion));
    }
    getEquipmentDao().delete(equipment);
  }

  /**
   * Deletion records are written for every synced item first, and then all items are removed in
   * one DAO call.
   */
  public final void deleteEquipments(List<Equipment> selectedItems) {
    for (Equipment item : selectedItems) {
      if (item.isGliderunSync()) {
        getSyncRecordDao().create(new EntityDeletion(item.gliderunSyncId, "Equipment", item.businessVersion));
      }
    }
    getEquipmentDao().delete(selectedItems);
  }

  /**
   * Nutrition rows keep their day in the name column, so this returns a row whose name equals date
   * exactly.
   */
  public final Nutrition getNutritionByDate(Date date) {
    QueryBuilder<Nutrition, Integer> builder = getNutritionDao().queryBuilder();
    Where<Nutrition, Integer> where = builder.where();

    try {
      Nutrition result = where.eq("name", date).queryForFirst();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The raw 1=1 gives and() a left-hand clause, so either bound can be added on its own. The range
   * on the name column is half-open, and results come newest first.
   */
  public final List<Nutrition> getNutritionsBetween(Date dateFrom, Date dateTo) {
    try {
      QueryBuilder<Nutrition, Integer> queryBuilder = getNutritionDao()
          .queryBuilder().orderBy("name", false);

      Where<Nutrition, Integer> where = queryBuilder.where();

      where.raw("1=1");

      if (dateFrom != null) {
        where.and().ge("name", dateFrom);
      }
      if (dateTo != null) {
        where.and().lt("name", dateTo);
      }

      List<Nutrition> result = queryBuilder.query();

      return result;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  public final void createTrackPoint(TrackPoint trackPoint) {
    getTrackPointDao().create(trackPoint);
  }

  public final void createOrUpdateTrackPoint(TrackPoint trackPoint) {
    getTrackPointDao().createOrUpdate(trackPoint);
  }

  /**
   * Follows the same pattern as saveEquipment.
   */
  public final void saveNutrition(Nutrition nutritiion, boolean updateBusinessDate) {
    if (updateBusinessDate) {
      nutritiion.businessVersion = System.currentTimeMillis();
    }
    if (nutritiion.userProfile == null) {
      nutritiion.userProfile = getOrCreatePersonalProfile();
    }
    getNutritionDao().createOrUpdate(nutritiion);
  }

  /**
   * Updates only, after filling in the default profile when none is set.
   */
  public final void updateNutrition(Nutrition nutrition1) {
    if (nutrition1.userProfile == null) {
      nutrition1.userProfile = getOrCreatePersonalProfile();
    }
    getNutritionDao().update(nutrition1);
  }

  /**
   * Like deleteTrackActivity, a synced row leaves an EntityDeletion behind before it is removed.
   */
  public final void deleteNutrition(Nutrition nutrition1) {
    if (nutrition1.isGliderunSync()) {
      getSyncRecordDao().create(new EntityDeletion(nutrition1.gliderunSyncId, "Nutrition", nutrition1.getBusinessVersion()));
    }
    getNutritionDao().delete(nutrition1);
  }

  public final Nutrition getNutritionById(Integer id) {
    Nutrition nutrition = getNutritionDao().queryForId(id);
    return nutrition;
  }

  public final void deleteNutritions(List<Nutrition> selectedItems) {
    for (Nutrition item : selectedItems) {
      if (item.isGliderunSync()) {
        getSyncRecordDao().create(new EntityDeletion(item.gliderunSyncId, "Nutrition", item.getBusinessVersion()));
      }
    }
    getNutritionDao().delete(selectedItems);
  }

  public final void updateTrackPoint(TrackPoint trackPoint) {
    getTrackPointDao().update(trackPoint);
  }

  public final void updateMeasurement(PersonalProfileMeasurement profile) {
    getMeasurementDao().update(profile);
  }

  public final void deleteMeasurement(PersonalProfileMeasurement item) {
    if (item.isGliderunSync()) {
      getSyncRecordDao().create(new EntityDeletion(item.gliderunSyncId, "PersonalProfileMeasurement", item.businessVersion));
    }
    getMeasurementDao().delete(item);
  }

  /**
   * Writes deletion records for the synced items first, then removes all items in one call.
   */
  public final void deleteMeasurements(List<PersonalProfileMeasurement> selectedItems) {
    for (PersonalProfileMeasurement item : selectedItems) {
      if (item.isGliderunSync()) {
        getSyncRecordDao().create(new EntityDeletion(item.gliderunSyncId, "PersonalProfileMeasurement", item.businessVersion));
      }
    }
    getMeasurementDao().delete(selectedItems);
  }

  /**
   * Sums statDistance over the non-deleted activities that use the equipment. The query is built
   * with selectRaw and run raw, so it returns one string cell: activities of 5000 and 3000 give
   * "8000.0", which parses to 8000.0. When no rows match, the result stays 0.
   */
  public final double getTotalDistanceByEquipment(Integer equipmentId) {
    double sum;
    try {
      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder();
      queryBuilder.selectRaw("SUM (statDistance)");
      Where<TrackActivity, Integer> where = queryBuilder.where();
      where.and(where.eq("equipmentId", equipmentId), where.eq("deleted", Boolean.FALSE));

      GenericRawResults<String[]> queryResult = getActivityDao()
          .queryRaw(queryBuilder.prepareStatementString());
      sum = 0;
      Iterator<String[]> it = queryResult.iterator();
      if (it.hasNext()) {
        try {
          sum = Double.valueOf(it.next()[0]);
        } catch (NullPointerException e) {
          // SUM gives null when no row matches
        }
      }
      queryResult.close();

    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return sum;
  }

  /**
   * Selects completed local activities that have a profile and whose sync-date column, named by
   * the caller, is null or equal to EPOCH_DATE, in id order. It uses the same callback protocol as
   * iterateTrackPoints.
   */
  public final void iterateUnsyncedActivities(Callback<TrackActivity> callback, String fieldSyncDateName) {
    try {
      callback.onStart();

      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder().orderBy("id", true);
      Where<TrackActivity, Integer> where = queryBuilder.where();

      where.and(where.isNotNull("dateStart"),
          where.isNotNull("dateEnd"),
          where.eq("dataProvider", TrackDataProvider.local),
          where.isNotNull("personalProfileId"),
          where.or(where.isNull(fieldSyncDateName),
              where.eq(fieldSyncDateName, DataAccess.EPOCH_DATE)));

      CloseableIterator<TrackActivity> iterator = where.iterator();
      try {
        while (iterator.hasNext()) {
          TrackActivity trackActivity = iterator.next();

          if (!callback.accept(trackActivity)) {
            callback.onFinish();
            return;
          }
        }
      } finally {
        iterator.closeQuietly();
      }
      callback.onFinish();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns an open iterator over all nutrition rows, newest first. The caller owns it and must
   * close it to release the cursor.
   */
  public final CloseableIterator<Nutrition> iterateNutritions() {
    CloseableIterator<Nutrition> result;

    try {
      QueryBuilder<Nutrition, Integer> queryBuilder = getNutritionDao()
          .queryBuilder().orderBy("name", false);

      result = queryBuilder.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Same contract as iterateNutritions, over measurements, newest first.
   */
  public final CloseableIterator<PersonalProfileMeasurement> iterateMeasurements() {
    CloseableIterator<PersonalProfileMeasurement> result;

    try {
      QueryBuilder<PersonalProfileMeasurement, Integer> queryBuilder = getMeasurementDao()
          .queryBuilder()
          .orderBy("date", false);

      result = queryBuilder.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Same contract as iterateNutritions, over equipment, in table order.
   */
  public final CloseableIterator<Equipment> iterateEquipments() {
    CloseableIterator<Equipment> result;

    try {
      QueryBuilder<Equipment, Integer> queryBuilder = getEquipmentDao().queryBuilder();

      result = queryBuilder.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Covers all completed local activities that have a profile, in id order, whatever their sync
   * state or deleted flag. The caller must close the iterator.
   */
  public final CloseableIterator<TrackActivity> iterateActivitiesForSync() {
    CloseableIterator<TrackActivity> result;

    try {
      QueryBuilder<TrackActivity, Integer> queryBuilder = getActivityDao()
          .queryBuilder().orderBy("id", true);
      Where<TrackActivity, Integer> where = queryBuilder.where();

      where.and(where.isNotNull("dateStart"),
          where.isNotNull("dateEnd"),
          where.eq("dataProvider", TrackDataProvider.local),
          where.isNotNull("personalProfileId"));

      result = where.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Returns the first equipment with this sync id, or null.
   */
  public final Equipment getEquipmentByGliderunSyncId(String cloudId) {
    try {

      QueryBuilder<Equipment, Integer> queryBuilder = getEquipmentDao()
          .queryBuilder();
      Where<Equipment, Integer> where = queryBuilder.where();

      where.eq("gliderunSyncId", cloudId);

      return queryBuilder.queryForFirst();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Selects deletion records of the given entity type whose serverId is 1. The caller must close
   * the iterator.
   */
  public final CloseableIterator<EntityDeletion> iterateSyncRecordsByType(String type) {
    CloseableIterator<EntityDeletion> result;

    try {

      QueryBuilder<EntityDeletion, Integer> queryBuilder = getSyncRecordDao().queryBuilder();
      Where<EntityDeletion, Integer> where = queryBuilder.where();

      where.eq("entityType", type);
      where.and().eq("serverId", 1);

      result = queryBuilder.iterator();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return result;
  }

  /**
   * Created on first use and cached on the helper with object caching on, like the Nutrition DAO.
   */
  private RuntimeExceptionDao<EntityDeletion, Integer> getSyncRecordDao() {
    GliderunDatabaseHelper database = this.database;
    if (database.entityDeletionDao == null) {
      database.entityDeletionDao = database.getRuntimeExceptionDao(EntityDeletion.class);
      database.entityDeletionDao.setObjectCache(true);
    }
    return database.entityDeletionDao;
  }

  /**
   * Passes the task to the track point DAO's callBatchTasks. The task may use any DAO, and its
   * checked exceptions come back wrapped in a RuntimeException.
   */
  public final void runBatchTasks(Callable<?> task) {
    getTrackPointDao().callBatchTasks(task);
  }

  /**
   * Adds up calories and water of all rows whose name lies between dateFrom and dateTo, both
   * inclusive; rows of 500 and 700 calories give 1200. date and lastModified are copied from the
   * last row read. With no rows, an empty Nutrition is returned.
   */
  public final Nutrition getNutritionSum(Date dateFrom, Date dateTo) {
    Nutrition result = new Nutrition();
    try {
      QueryBuilder<Nutrition, Integer> queryBuilder = getNutritionDao().queryBuilder();
      Where<Nutrition, Integer> where = queryBuilder.where();
      where.ge("name", dateFrom);
      where.and().le("name", dateTo);

      CloseableIterator<Nutrition> iterator = queryBuilder.iterator();

      try {
        while (iterator.hasNext()) {
          Nutrition nutrition = iterator.next();

          result.date = nutrition.date;
          result.lastModified = nutrition.lastModified;
          result.calories += nutrition.calories;
          result.water += nutrition.water;
        }
      } finally {
        iterator.closeQuietly();
      }
    } catch (SQLException e) {
      throw new RuntimeException();
    }
    return result;
  }

  /**
   * Day segments run from local midnight to the next midnight minus 1 ms, so a date at 14:30 gives
   * 00:00:00.000 to 23:59:59.999 of that day. An existing segment with that exact start is reused;
   * otherwise a new one is stored and the activity's segment list is refreshed.
   */
  public final TrackSegment getOrCreateSegment(TrackActivity activity, Date date) {
    Date start = org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    TrackSegment segment = getSegmentByDateStart(start, activity);
    if (segment == null) {
      segment = new TrackSegment();
      segment.session = activity;
      segment.dateStart = start;
      segment.dateEnd = new Date(org.apache.commons.lang3.time.DateUtils.addDays(start, 1).getTime() - 1L);
      createTrackSegment(segment, true);

      return segment;
    } else {
      return segment;
    }
  }

  /**
   * Synchronized so concurrent callers cannot each create a global activity. A new one is named
   * *GLOBAL* with provider local_global and type global; the odmi setting is set to the current
   * time, and the activity gets a segment for today.
   */
  public final synchronized TrackActivity getOrCreateGlobalActivity() {
    TrackActivity activity = getGlobalActivity();
    if (activity == null) {
      AppSettings.putLong("odmi", System.currentTimeMillis());
      activity = new TrackActivity();

      PersonalProfile personalProfile = getOrCreatePersonalProfile();
      activity.userProfile = personalProfile;
      activity.dataProvider = TrackDataProvider.local_global;
      activity.name = "*GLOBAL*";
      activity.sessionType = SessionType.global;

      createTrackActivity(activity);

      getOrCreateSegment(activity, new Date());
    }

    return activity;
  }

  /**
   * Resets glucose, temperature and both blood pressure values to the Double.MIN_VALUE sentinel on
   * the stored copy, leaving the passed object unchanged. An id with no stored row is ignored.
   */
  public final void clearTrackPointSensors(TrackPoint trackPoint) {
    TrackPoint trackPointPersisted = getTrackPointById(Integer.valueOf(trackPoint.id));

    if (trackPointPersisted != null) {
      trackPointPersisted.glucose = Double.MIN_VALUE;
      trackPointPersisted.temperature = Double.MIN_VALUE;
      trackPointPersisted.bloodPressureDiastolic = Double.MIN_VALUE;
      trackPointPersisted.bloodPressureSystolic = Double.MIN_VALUE;

      DataAccess.getInstance().updateTrackPoint(trackPointPersisted);
    }
  }

  /**
   * Upserts a point in the local_global activity, keyed by its exact date. A new point goes into
   * the segment for its day, while an existing one takes over only the four sensor values. In both
   * cases the segment is reloaded and saved with a fresh businessVersion.
   */
  public final void saveTrackPoint(TrackPoint trackPoint) {
    TrackActivity activity = getOrCreateGlobalActivity();
    TrackPoint trackPointPersistent = getTrackPointByActivityAndDate(activity, trackPoint.date);
    if (trackPointPersistent == null) {
      TrackSegment segment = getOrCreateSegment(activity, org.apache.commons.lang3.time.DateUtils.truncate(trackPoint.date, Calendar.DATE));
      trackPoint.trackPeriod = segment;
      createTrackPoint(trackPoint);

      segment = getTrackSegmentById(trackPoint.trackPeriod.id);
      saveTrackSegment(segment, true);
    } else {
      trackPointPersistent.glucose = trackPoint.glucose;
      trackPointPersistent.temperature = trackPoint.temperature;
      trackPointPersistent.bloodPressureDiastolic = trackPoint.bloodPressureDiastolic;
      trackPointPersistent.bloodPressureSystolic = trackPoint.bloodPressureSystolic;

      updateTrackPoint(trackPointPersistent);

      TrackSegment segment = getTrackSegmentById(trackPointPersistent.trackPeriod.id);
      saveTrackSegment(segment, true);
    }
  }

  /**
   * Builds six targets from the profile in a fixed order. A target counts as set when its value is
   * non-zero, and its notify flag comes from a per-metric setting. Distance and calorie values are
   * cast to long, which drops fractions. The anonymous subclasses override getValueFormatted with
   * the unit of each metric.
   */
  public final List<ProfileTarget> getTargets() {
    PersonalProfile personalProfile = getOrCreatePersonalProfile();
    List<ProfileTarget> result = new ArrayList<ProfileTarget>();

    ProfileTarget pt;

    pt = new ProfileTarget(Metric.PEDOMETER_STEPS_TARGET, personalProfile.pedometerDayStepTarget,
        personalProfile.pedometerDayStepTarget != 0L, AppSettings.getBoolean2("personal_profile_target_notify_day_step", false));
    result.add(pt);
    pt = new ProfileTarget(Metric.PEDOMETER_DISTANCE_TARGET, (long) personalProfile.pedometerDayDistanceTarget,
        personalProfile.pedometerDayDistanceTarget != 0D,
        AppSettings.getBoolean2("personal_profile_target_notify_day_distance", false)) {
      @Override public final String getValueFormatted() {
        return DistanceUnit.formatDistanceAuto(value, true, true);
      }
    };
    result.add(pt);
    pt = new ProfileTarget(Metric.CALORIES_TARGET, (long) personalProfile.calorieDayTarget, personalProfile.calorieDayTarget != 0,
        AppSettings.getBoolean2("personal_profile_target_notify_day_calorie", false)) {
      @Override public final String getValueFormatted() {
        return EnergyUnit.format(value, true, true, null);
      }
    };
    result.add(pt);
    pt = new ProfileTarget(Metric.CALORIES_IN_TARGET, (long) personalProfile.calorieInDayTarget,
        personalProfile.calorieInDayTarget != 0, AppSettings.getBoolean2("personal_profile_target_notify_day_calorie_in", false)) {
      @Override public final String getValueFormatted() {
        return EnergyUnit.format(value, true, true, null);
      }
    };
    result.add(pt);
    pt = new ProfileTarget(Metric.HYDRATION_TARGET, (long) personalProfile.hydrationDayTarget,
        personalProfile.hydrationDayTarget != 0,
        AppSettings.getBoolean2("personal_profile_target_notify_day_hydration", false)) {
      @Override public final String getValueFormatted() {
        return MeasureUnit.formatMetric(personalProfile.hydrationDayTarget);
      }
    };
    result.add(pt);
    pt = new ProfileTarget(Metric.SLEEP_TARGET, personalProfile.sleepDayTarget, personalProfile.sleepDayTarget != 0L,
        AppSettings.getBoolean2("personal_profile_target_notify_day_sleep", false)) {
      @Override public final String getValueFormatted() {
        return TimeFormat.formatClock(value, false);
      }
    };
    result.add(pt);

    return result;
  }

  /**
   * Zeroes the profile field of each listed metric and leaves the others as they are, then saves
   * once with a new businessVersion.
   */
  public final void resetTargets(List<ProfileTarget> itemList) {
    PersonalProfile personalProfile = getOrCreatePersonalProfile();

    for (ProfileTarget pt : itemList) {
      switch (pt.metric) {
        case PEDOMETER_STEPS_TARGET:
          personalProfile.pedometerDayStepTarget = 0;
          break;
        case PEDOMETER_DISTANCE_TARGET:
          personalProfile.pedometerDayDistanceTarget = 0;
          break;
        case CALORIES_TARGET:
          personalProfile.calorieDayTarget = 0;
          break;
        case CALORIES_IN_TARGET:
          personalProfile.calorieInDayTarget = 0;
          break;
        case HYDRATION_TARGET:
          personalProfile.hydrationDayTarget = 0;
          break;
        case SLEEP_TARGET:
          personalProfile.sleepDayTarget = 0L;
          break;
        default:
          break;
      }
    }
    savePersonalProfile(personalProfile, true);
  }

  /**
   * Created on first use and cached on the helper with object caching on.
   */
  private RuntimeExceptionDao<AudioMediaPlayList, Integer> getAudioMediaPlayListDao() {
    GliderunDatabaseHelper database = this.database;
    if (database.audioMediaPlayListDao == null) {
      database.audioMediaPlayListDao = database.getRuntimeExceptionDao(AudioMediaPlayList.class);
      database.audioMediaPlayListDao.setObjectCache(true);
    }
    return database.audioMediaPlayListDao;
  }

  public final RuntimeExceptionDao<AudioMediaPlayListEntry, Integer> getAudioMediaPlayListEntryDao() {
    GliderunDatabaseHelper database = this.database;
    if (database.audioMediaPlayListEntryDao == null) {
      database.audioMediaPlayListEntryDao = database.getRuntimeExceptionDao(AudioMediaPlayListEntry.class);
      database.audioMediaPlayListEntryDao.setObjectCache(true);
    }
    return database.audioMediaPlayListEntryDao;
  }
}
