/*
 * Turns phone call-state changes into local broadcasts that mark when ringing and calls start and
 * stop. Each received broadcast registers this instance's PhoneStateListener with the telephony
 * service and replaces the listener kept in a static field. The listener keeps two static flags
 * and uses compareAndSet so that each start event and each call-stop event is sent only when its
 * flag actually changes. Off-hook and idle states send the ringing-stop event every time.
 */
package com.torrolix.and.gliderun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torrolix.and.util.Logs;

import java.util.concurrent.atomic.AtomicBoolean;

public class GliderunCallReceiver extends BroadcastReceiver {
  protected static final String TAG = "GliderunCallReceiver";

  /**
   * Static and public, so every receiver instance shares these flags and other code can read them;
   * both start out false.
   */
  public static AtomicBoolean ringing = new AtomicBoolean();
  public static AtomicBoolean callActive = new AtomicBoolean();

  private Context context;
  private final PhoneStateListener phoneListener = new PhoneStateListener() {

    @Override public final void onCallStateChanged(int state, String phoneNumber) {
      try {
        switch (state) {
          case TelephonyManager.CALL_STATE_RINGING:
            // Only the first ringing callback sends the start event with the number. A ringing
            // state also ends any call that is still marked active.
            if (ringing.compareAndSet(false, true)) {
              LocalBroadcastManager.getInstance(context)
                                   .sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_START").putExtra("phone_number", phoneNumber));
            }
            if (callActive.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_CALL_STOP"));
            }
            break;

          case TelephonyManager.CALL_STATE_OFFHOOK:
            // Ringing-stop is sent in both branches; the compareAndSet here only clears the flag.
            if (ringing.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
            } else {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
            }
            // For example, a call that rings and is answered sends RINGING_START, then
            // RINGING_STOP and CALL_START. Hanging up then sends RINGING_STOP again, followed by
            // CALL_STOP.
            if (callActive.compareAndSet(false, true)) {
              LocalBroadcastManager.getInstance(context)
                                   .sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_CALL_START").putExtra("phone_number", phoneNumber));
            }
            break;

          case TelephonyManager.CALL_STATE_IDLE:
            if (ringing.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
            } else {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
            }

            if (callActive.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_CALL_STOP"));
            }
            break;
          default:
            // Any other state ends both ringing and the call, but sends a stop only for a flag
            // that was set.
            if (ringing.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_RINGING_STOP"));
            }

            if (callActive.compareAndSet(true, false)) {
              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("con.torrolix.and.gliderun.PHONE_CALL_STOP"));
            }

            break;
        }
      } catch (Exception e) {
        Logs.logException(TAG, e);
        // After a failure both flags reset to false, so the next ringing or off-hook state sends
        // fresh start events.
        ringing.set(false);
        callActive.set(false);
      }

    }
  };

  private TelephonyManager telephonyManager;
  /**
   * Static, so a later receiver instance can unregister the listener that an earlier instance
   * registered.
   */
  private static PhoneStateListener activeListener;

  @Override public void onReceive(Context context, Intent intent) {
    // The listener broadcasts through this stored context. Each received broadcast replaces the
    // previously registered listener for call-state changes.
    this.context = context;

    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Without a telephony service nothing is registered, and any earlier listener stays active.
    if (telephonyManager != null) {
      if (activeListener != null) { telephonyManager.listen(activeListener, PhoneStateListener.LISTEN_NONE); }
      activeListener = phoneListener;
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
  }
}
