/*
 * Saves the track points downloaded from a Mi Band 2 into the global activity through
 * SessionService on a background thread. It then stores the last point's time and the update time
 * in settings. Afterwards, on the main thread, it clears the sensor's sync flag and unbinds the
 * service.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.os.AsyncTask;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.ListUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class MiBand2SyncSaveTask extends AsyncTask {

   final MiBand2SyncBinder parent;
   final SessionService service;


   MiBand2SyncSaveTask(MiBand2SyncBinder parent, SessionService service) {
      super();
      this.parent = parent;
      this.service = service;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      TrackActivity activity = DataAccess.getInstance().getOrCreateGlobalActivity();
      // Save the points in batches of roughly 500
      Iterator iterator = ListUtils.partition(this.parent.entries, Math.max(1, this.parent.entries.size() / 500)).iterator();

      // The partition argument is the entry count divided by 500, at least 1: 1200 entries give 2,
      // and 999 give 1; empty batches are skipped.
      while(iterator.hasNext()) {
         List batch = (List)iterator.next();
         if(!batch.isEmpty()) {
            this.service.saveTrackPoints(activity, batch);
         }
      }

      // Entries must be non-empty, because the element at index size-1 supplies the final
      // timestamp.
      Date lastDate = ((TrackPoint)this.parent.entries.get(-1 + this.parent.entries.size())).date;
      long lastMillis = lastDate.getTime();

      // A per-device key and a shared wearable key both get the same values.
      AppSettings.putLong("miband2." + this.parent.sensor.config.getId() + ".track_point.last.millis", lastMillis);
      AppSettings.putLong("wearable.activity_track_last_point_pedometer.millis", lastMillis);
      long now = System.currentTimeMillis();
      AppSettings.putLong("miband2." + this.parent.sensor.config.getId() + ".activity_track_last_update", now);
      AppSettings.putLong("wearable.activity_track_last_update", now);
      return null;
   }

   @Override
   protected final void onPostExecute(Object result) {
      this.parent.sensor.syncState.set(0);
      this.parent.unbind(this.parent.sensor.context);
   }
}
