/*
 * Acts only on boot completion, and only when the start_on_boot setting is true, which it is not
 * when unset. It starts the track service and then schedules the repeating alarm.
 */
package com.torrolix.and.gliderun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.util.AppSettings;

public class GliderunBootReceiver extends BroadcastReceiver {
  private static final String TAG = "GliderunBootReceiver";

  @Override public void onReceive(final Context context, Intent intent) {
    if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && AppSettings.getBoolean2("start_on_boot", false)) {
      // A failure is logged and not rethrown; if starting the service throws, the alarm is not
      // scheduled either.
      try {
        context.startService(new Intent(context, TrackService.class));
        GliderunAlarmReceiver.scheduleAlarm(context);
      } catch (Exception e) {
        Log.e(TAG, "Cannot launch mapper", e);
      }
    }
  }
}
