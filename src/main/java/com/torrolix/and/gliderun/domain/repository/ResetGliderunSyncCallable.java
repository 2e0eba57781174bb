/*
 * Clears the gliderunSyncId and gliderunSyncDate columns on every row of the activity, nutrition,
 * equipment, segment and measurement tables, so each of those rows is treated as never synced.
 * After each table's update, that DAO's object cache is cleared, so later lookups read the null
 * values rather than stale cached entities. Tables are processed in this order, and the first SQL
 * failure stops the remaining ones and is rethrown unchecked; the call returns null when all
 * succeed.
 */
package com.torrolix.and.gliderun.domain.repository;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.torrolix.and.gliderun.domain.entity.Equipment;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public final class ResetGliderunSyncCallable implements Callable<Object> {

  final DataAccess dataAccess;

  public ResetGliderunSyncCallable(DataAccess dataAccess) {
    this.dataAccess = dataAccess;
  }

  @Override public final Object call() throws Exception {
    try {
      UpdateBuilder<TrackActivity, Integer> updateBuilder = dataAccess.getActivityDao().updateBuilder();
      updateBuilder.updateColumnValue("gliderunSyncId", null);
      updateBuilder.updateColumnValue("gliderunSyncDate", null);
      // With no where clause, this update touches every row in the table.
      updateBuilder.update();
      dataAccess.getActivityDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<Nutrition, Integer> updateBuilder = dataAccess.getNutritionDao().updateBuilder();
      updateBuilder.updateColumnValue("gliderunSyncId", null);
      updateBuilder.updateColumnValue("gliderunSyncDate", null);
      updateBuilder.update();
      dataAccess.getNutritionDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<Equipment, Integer> updateBuilder = dataAccess.getEquipmentDao().updateBuilder();
      updateBuilder.updateColumnValue("gliderunSyncId", null);
      updateBuilder.updateColumnValue("gliderunSyncDate", null);
      updateBuilder.update();
      dataAccess.getEquipmentDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<TrackSegment, Integer> updateBuilder = dataAccess.getPeriodDao().updateBuilder();
      updateBuilder.updateColumnValue("gliderunSyncId", null);
      updateBuilder.updateColumnValue("gliderunSyncDate", null);
      updateBuilder.update();
      dataAccess.getPeriodDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
    try {
      UpdateBuilder<PersonalProfileMeasurement, Integer> updateBuilder = dataAccess.getMeasurementDao().updateBuilder();
      updateBuilder.updateColumnValue("gliderunSyncId", null);
      updateBuilder.updateColumnValue("gliderunSyncDate", null);
      updateBuilder.update();
      dataAccess.getMeasurementDao().clearObjectCache();
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    return null;
  }
}
