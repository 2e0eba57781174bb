/*
 * The last step of a MiBand1 sync. The binder hands over the bound SessionService; doInBackground
 * parses and stores off the main thread, and onPostExecute runs on the main thread to release the
 * sync lock and answer the band. The sensor and temp file are reached back through the binder,
 * poll task and sync command chain.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.os.AsyncTask;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.ListUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sync temp file, stores the points newer than the last stored one, then confirms the
 * data to the band (or counts a failed attempt) and unbinds.
 */
final class MiBand1SyncSaveTask extends AsyncTask {

   final MiBand1SyncBinder parent;
   final SessionService service;
   /**
    * Carries the parse verdict from doInBackground to onPostExecute.
    */
   private boolean valid;

   MiBand1SyncSaveTask(MiBand1SyncBinder parent, SessionService service) {
      super();
      this.parent = parent;
      this.service = service;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      MiBand1Sensor sensor = this.parent.parent.parent.sensor;
      // Reads the poll task's temp file, starting from the sensor's activityStartDate.
      MiBand1Sensor.ActivityFetchResult result = sensor.readActivityFile(this.parent.parent.tmpFile, sensor.activityStartDate);
      // This is recorded before the null check, so a result with no points can still count as
      // valid and be confirmed.
      this.valid = result.valid;
      // With no points, nothing is stored, and neither the last-point time nor the update time
      // changes.
      if (result.trackPoints == null) {
         return null;
      }
      String key = "miband." + sensor.config.getId() + ".track_point.last.millis";
      // The default -1 lets every point through on a first sync. With 1000 stored, a point at 1000
      // is dropped and one at 1001 is kept.
      long lastMillis = AppSettings.getLong2(key, -1L);
      List<TrackPoint> points = new ArrayList<>();
      for (TrackPoint point : result.trackPoints) {
         if (point.date.getTime() > lastMillis) {
            points.add(point);
         }
      }
      if (!points.isEmpty()) {
         TrackActivity activity = DataAccess.getInstance().getOrCreateGlobalActivity();
         // For 1200 points the second argument is 1200 / 500 = 2; for 300 it is 0, and Math.max
         // lifts it to 1.
         for (List<TrackPoint> batch : ListUtils.partition(points, Math.max(1, points.size() / 500))) {
            if (!batch.isEmpty()) {
               this.service.saveTrackPoints(activity, batch);
            }
         }
         // Points are created in time order, so the last one is the newest.
         lastMillis = points.get(points.size() - 1).date.getTime();
         AppSettings.putLong(key, lastMillis);
         // The device key and the shared wearable key get the same value.
         AppSettings.putLong("wearable.activity_track_last_point_pedometer.millis", lastMillis);
      }
      // The update time is written even when every point was filtered out.
      long now = System.currentTimeMillis();
      AppSettings.putLong("miband." + sensor.config.getId() + ".activity_track_last_update", now);
      AppSettings.putLong("wearable.activity_track_last_update", now);
      return null;
   }

   @Override
   protected final void onPostExecute(Object result) {
      MiBand1Sensor sensor = this.parent.parent.parent.sensor;
      // Unlocked first, so a new sync can start whatever the verdict.
      sensor.syncState.set(0);
      if (this.valid) {
         sensor.syncAttempts = 0;
         // Only a valid parse resets the failure count and queues the confirmation to the band.
         sensor.pushOperation(sensor.createOperation(BtleCommand.ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_B));
      } else {
         ++sensor.syncAttempts;
      }
      // The service is released only after the save has finished.
      this.parent.unbind(sensor.context);
   }
}
