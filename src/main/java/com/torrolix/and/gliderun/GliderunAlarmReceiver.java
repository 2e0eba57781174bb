/*
 * Schedules a repeating alarm aimed at this receiver. Each firing relays two local broadcasts
 * inside the app: an alarm-triggered event and a remote-sync request.
 */
package com.torrolix.and.gliderun;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class GliderunAlarmReceiver extends BroadcastReceiver {
  private static final String TAG = "GliderunAlarmReceiver";
  /**
   * Static, so it prevents double scheduling only within one process; a new process starts with it
   * false again.
   */
  private static boolean alarmScheduled = false;

  @Override public void onReceive(Context context, Intent intent) {

    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

    lbm.sendBroadcast(new Intent("con.torrolix.and.gliderun.ALARM_TRIGGERED"));
    lbm.sendBroadcast(new Intent("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE"));
  }

  public static void scheduleAlarm(Context context) {
    if (alarmScheduled) { return; }

    alarmScheduled = true;

    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent intent = new Intent(context, GliderunAlarmReceiver.class);

    // Hourly
    final int recurringTime = 60 * 60 * 1000;
    // 3,600,000 ms is both the first trigger time, counted from boot on the elapsed clock, and the
    // interval. ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system
    // shift each firing.
    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, recurringTime, recurringTime, PendingIntent.getBroadcast(context, 0, intent, 0));
  }
}
