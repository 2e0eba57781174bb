package com.torrolix.and.gliderun.domain.service.ble;

import android.content.Context;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SessionService;

import java.util.List;

/**
 * Holds the parsed entries until SessionService is bound, then starts the task that saves them.
 */
final class MiBand2SyncBinder extends ServiceBinder {

   /**
    * Passed unchanged to the save task, which splits it into batches.
    */
   final List entries;
   final MiBand2Sensor sensor;


   MiBand2SyncBinder(MiBand2Sensor sensor, Class serviceClass, Context context, List entries) {
      super(serviceClass, context);
      this.sensor = sensor;
      this.entries = entries;
   }

   @Override
   public final void onServiceBound(Object service) {
      // The bound service is cast and the save runs as a separate task, not inside this callback.
      SessionService sessionService = (SessionService)service;
      (new MiBand2SyncSaveTask(this, sessionService)).execute(new Void[0]);
   }
}
