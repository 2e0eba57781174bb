/*
 * Clears the fitnesssyncerSyncId and fitnesssyncerSyncDate columns on every row of the activity,
 * nutrition, segment and measurement tables, so all those rows look unsynced again. After each
 * table's update, that DAO's object cache is cleared, so later lookups read the cleared values
 * instead of cached entities. Tables are handled in this order, and the first SQL failure stops
 * the rest and is rethrown unchecked.
 */
package com.torrolix.and.gliderun.domain.repository;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public final class ResetFitnessSyncerCallable implements Callable<Object> {

  final DataAccess dataAccess;

  public ResetFitnessSyncerCallable(DataAccess dataAccess) {
    this.dataAccess = dataAccess;
  }

  @Override public final Object call() throws Exception {
    try {
      UpdateBuilder<TrackActivity, Integer> updateBuilder = dataAccess.getActivityDao().updateBuilder();
      updateBuilder.updateColumnValue("fitnesssyncerSyncId", null);
      updateBuilder.updateColumnValue("fitnesssyncerSyncDate", null);
      // An UpdateBuilder with no where clause changes every row of the table.
      updateBuilder.update();
      dataAccess.getActivityDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<Nutrition, Integer> updateBuilder = dataAccess.getNutritionDao().updateBuilder();
      updateBuilder.updateColumnValue("fitnesssyncerSyncId", null);
      updateBuilder.updateColumnValue("fitnesssyncerSyncDate", null);
      updateBuilder.update();
      dataAccess.getNutritionDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    try {
      UpdateBuilder<TrackSegment, Integer> updateBuilder = dataAccess.getPeriodDao().updateBuilder();
      updateBuilder.updateColumnValue("fitnesssyncerSyncId", null);
      updateBuilder.updateColumnValue("fitnesssyncerSyncDate", null);
      updateBuilder.update();
      dataAccess.getPeriodDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<PersonalProfileMeasurement, Integer> updateBuilder = dataAccess.getMeasurementDao().updateBuilder();
      updateBuilder.updateColumnValue("fitnesssyncerSyncId", null);
      updateBuilder.updateColumnValue("fitnesssyncerSyncDate", null);
      updateBuilder.update();
      dataAccess.getMeasurementDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return null;
  }
}
