/*
 * Polls a running Mi Band 1 sync and ends it once data has stopped arriving. It then binds to
 * SessionService to save the downloaded file, or resets the sync if the file is missing.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.view.util.Toaster;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

final class MiBand1SyncPollTask extends TimerTask {

   final MiBand1SyncCommand parent;
   final Timer timer;
   final File tmpFile;

   MiBand1SyncPollTask(MiBand1SyncCommand parent, Timer timer, File tmpFile) {
      super();
      this.parent = parent;
      this.timer = timer;
      this.tmpFile = tmpFile;
   }

   @Override
   public final void run() {
      // The sync is considered finished once no packet arrived for more than 4 seconds
      if(System.currentTimeMillis() - this.parent.sensor.lastDataMillis > 4000L) {
         // Cancelling the timer stops further polls, so the save or cleanup below runs once.
         this.timer.cancel();
         this.timer.purge();
         if(this.tmpFile != null && this.tmpFile.exists()) {
            new MiBand1SyncBinder(this, SessionService.class, this.parent.sensor.context);
         } else {
            // This path clears the sync flag, stops the data monitor and counts the failed attempt
            // on the sensor.
            this.parent.sensor.syncState.set(0);
            this.parent.sensor.pushOperation(this.parent.sensor.createOperation(BtleCommand.ACTIVITIES_DATA_MONITOR_STOP));
            Toaster.postToast("End data sync " + this.parent.sensor.config.getId() + ". Error tmp space2.");
            MiBand1Sensor target = this.parent.sensor;
            ++target.syncAttempts;
         }
      } else {
      }

   }
}
