/*
 * Starts a Mi Band 1 activity data download. It claims the sensor's sync flag and opens a fresh
 * temporary output file. It then queues a fixed command sequence on the sensor and schedules a
 * poll task that detects the end of the transfer. The sync flag, file stream, buffer and timing
 * fields live on the sensor and are shared with that poll task.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.view.util.Toaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

final class MiBand1SyncCommand extends SensorOperation {

   final MiBand1Sensor sensor;


   MiBand1SyncCommand(MiBand1Sensor sensor) {
      super();
      this.sensor = sensor;
   }

   @Override
   public final void execute() {
      // The compare-and-set from 0 to 1 lets only one sync run per sensor; a request while the
      // flag is 1 only shows the processing toast.
      if(this.sensor.syncState.compareAndSet(0, 1)) {
         if(AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true)) {
            Toaster.postToast(this.sensor.context.getString(R.string.sensor_sync_start, this.sensor.config.getId()));
         }

         // A stream left open by an earlier sync is closed first, and close failures are ignored.
         if(this.sensor.activityFileStream != null) {
            try {
               this.sensor.activityFileStream.close();
            } catch (IOException e) {
            }
         }

         File tmpFile;
         // External storage is used only if it exists and write permission is granted (0 is the
         // granted result), with a timestamped name per sync; otherwise one fixed internal file is
         // reused.
         if(Environment.getExternalStorageDirectory().exists() && ContextCompat.checkSelfPermission(this.sensor.context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            File dir = StorageUtils.getOrCreateDir("gliderun/tmp/process");
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
            tmpFile = new File(dir, "mibanddata" + format.format(new Date()) + ".bin");
         } else {
            tmpFile = new File(this.sensor.context.getFilesDir(), "mibanddata.bin");
         }

         try {
            this.sensor.syncStartMillis = System.currentTimeMillis();
            MiBand1Sensor.prepareSync(this.sensor);
            this.sensor.activityFileStream = new FileOutputStream(tmpFile);
         } catch (FileNotFoundException e) {
            // Resetting the flag to 0 lets a later request retry instead of being refused as still
            // processing.
            this.sensor.syncState.set(0);
            Toaster.postToast("End data sync " + this.sensor.config.getId() + ". Error tmp space.");
            return;
         }

         MiBand1Sensor.startSyncWatchdog(this.sensor);
         this.sensor.activityBuffer = new ByteArrayOutputStream();
         Timer timer = new Timer();
         // First poll after 16 seconds, then every 4 seconds, giving the queued commands time to
         // start the transfer.
         timer.schedule(new MiBand1SyncPollTask(this, timer, tmpFile), 16000L, 4000L);
         MiBand1Sensor target = this.sensor;
         // Queued order: stop monitoring, start monitoring, wait 2000 ms, then request activity
         // data; processNextCommand starts the queue.
         target.pushOperation(target.createOperation(BtleCommand.ACTIVITIES_DATA_MONITOR_STOP));
         target.pushOperation(target.createOperation(BtleCommand.ACTIVITIES_DATA_MONITOR_START));
         target.pushOperation(target.new DelayCommand(2000));
         target.pushOperation(target.createOperation(BtleCommand.ACTIVITIES_DATA_REQUEST_OPERATION));
         this.sensor.processNextCommand();
      } else {
         Toaster.postToast(this.sensor.context.getString(R.string.sensor_sync_processing, this.sensor.config.getId()));
      }
   }
}
