/*
 * Binds to SessionService once a Mi Band 1 sync has stopped receiving data, then hands the bound
 * service to a background save task.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.content.Context;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SessionService;

final class MiBand1SyncBinder extends ServiceBinder {

   final MiBand1SyncPollTask parent;

   MiBand1SyncBinder(MiBand1SyncPollTask parent, Class serviceClass, Context context) {
      super(serviceClass, context);
      this.parent = parent;
   }

   @Override
   public final void onServiceBound(Object service) {
      // The bound object is cast directly, so this binder must be created for SessionService.
      SessionService sessionService = (SessionService)service;
      (new MiBand1SyncSaveTask(this, sessionService)).execute(new Void[0]);
   }
}
