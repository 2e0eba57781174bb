/*
 * Keeps one ongoing status notification in step with the tracking and audio state. While tracking,
 * it also holds a partial wake lock if the keep-awake preference allows it. Clients bind, get the
 * instance through NotificationBinder, and call startTracking, stopTracking, startAudio or
 * stopAudio. Each of these updates fields and then calls refreshNotification, which either
 * rebuilds the whole notification or cancels it. Preference changes and onIntPair callbacks from
 * the application feed in too; onIntPair acts through a one-second timer delay. showNotification
 * posts separate one-off notifications that never touch the ongoing one.
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.gliderun.GliderunApplication;
import com.torrolix.and.gliderun.MainActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.IntPairListener;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

public class NotificationService extends android.app.Service implements SharedPreferences.OnSharedPreferenceChangeListener, IntPairListener {
    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    public final class NotificationBinder extends Binder implements ServiceProvider {
        @Override
        public final Object getService() {
            return NotificationService.this;
        }
    }

    private static final String logTag = "NotificationService";
    private String audioName;
    private final IBinder binder;
    private boolean audioActive;
    private boolean audioFlag;
    private boolean tracking;
    /**
     * Read only while tracking is true: 1 adds a pause broadcast action, 0 adds a resume broadcast
     * action, and any other value adds an open-app button.
     */
    private int trackingState;
    /**
     * Loaded from tray_notification_always. When nothing is active, the notification is kept only
     * if this and the wearable setting are both on.
     */
    private boolean showInTray;
    private NotificationManager notificationManager;
    private java.util.Timer updateTimer;
    private android.os.PowerManager.WakeLock wakeLock;
    private boolean keepAwake;
    /**
     * Incremented on each build so successive PendingIntents get distinct request codes. It is
     * shared by refreshNotification and showNotification.
     */
    private int requestCode;
    /**
     * Null means no text was supplied, and refreshNotification then substitutes the stopped-state
     * string.
     */
    private String statusText;

    public NotificationService() {
        this.trackingState = 0;
        this.statusText = null;
        this.audioFlag = false;
        this.audioName = null;
        this.requestCode = 0;
        this.binder = new NotificationBinder();
    }

    /**
     * Synchronized because it runs both on callers' threads and on the timer thread started from
     * onIntPair. Each call rebuilds the notification from scratch, so the fields are the only
     * state carried between calls.
     */
    private synchronized void refreshNotification() {
        if (this.notificationManager == null) {
            return;
        }

        boolean isWear = ((GliderunApplication) this.getApplication()).isWear();

        boolean isEnabledWearService = AppSettings.getBoolean2("notification_wearable_enable", false);

        // On a wear device the notification is cancelled whatever the other flags say.
        if (isWear) {
            this.cancelNotification();
            return;
        }

        // The right-hand side reduces to !showInTray || !isEnabledWearService. For example, with
        // no tracking or audio, showInTray true and the wearable setting false, the notification
        // is cancelled.
        if (!this.tracking && !this.audioActive && (!this.showInTray || (this.showInTray && !isEnabledWearService))) {
            this.cancelNotification();
            return;
        }

        if (this.statusText == null) {
            this.statusText = this.getString(R.string.session_track_state_stopped);
        }

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_gliderun_inverse);
        builder.setOngoing(true);

        Intent openIntent = new Intent(this, MainActivity.class);
        // The timestamp makes each intent's data differ, so it does not match an intent behind an
        // earlier PendingIntent.
        openIntent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        openIntent.setAction("Main.open");
        TaskStackBuilder openStackBuilder = TaskStackBuilder.create(this);
        openStackBuilder.addParentStack(MainActivity.class);
        openStackBuilder.addNextIntent(openIntent);

        // The content intent uses the current requestCode; the increment below gives the tracking
        // and audio actions the next value.
        PendingIntent openAppPendingIntent = openStackBuilder.getPendingIntent(this.requestCode, 0x8000000);
        builder.setContentIntent(openAppPendingIntent);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.gliderun3));
        builder.setContentTitle("Gliderun");
        ++this.requestCode;

        builder.setContentText(this.statusText);
        // Built as an optional "Notif" marker followed by the audio name. For example, "Notif | No
        // audio" results when the wearable setting is on and no audio name is set.
        StringBuilder subText = new StringBuilder();
        if (isEnabledWearService) {
            if (subText.length() != 0) {
                subText.append(" | ");
            }
            subText.append("Notif");
        }

        if (subText.length() != 0) {
            subText.append(" | ");
        }
        if (this.audioName != null) {
            subText.append(this.audioName);
        } else {
            subText.append("No audio");
        }

        builder.setSubText(subText);

        // The first action depends on the tracking state. The pause and resume broadcasts carry
        // only an action string, with no extras.
        if (this.tracking) {
            if (this.trackingState == 1) {
                Intent pauseIntent = new Intent("com.torrolix.and.gliderun.Tracking.pause");
                builder.addAction(R.drawable.ic_action_play, "", PendingIntent.getBroadcast(this, this.requestCode, pauseIntent, 0x8000000));
            } else if (this.trackingState == 0) {
                Intent resumeIntent = new Intent("com.torrolix.and.gliderun.Tracking.resume");
                builder.addAction(R.drawable.ic_action_pause, "", PendingIntent.getBroadcast(this, this.requestCode, resumeIntent, 0x8000000));
            } else {
                builder.addAction(R.drawable.ic_gliderun, "", openAppPendingIntent);
            }
        } else {
            builder.addAction(R.drawable.ic_gliderun, "", openAppPendingIntent);
        }

        builder.addAction(R.drawable.empty, null, openAppPendingIntent);

        // The audio action opens MainActivity with its own action string and a separate foobar2
        // data URI, so it stays distinct from the open intent.
        Intent audioIntent = new Intent(this, MainActivity.class);
        audioIntent.setData(Uri.parse("foobar2://" + SystemClock.elapsedRealtime()));
        audioIntent.setAction("com.torrolix.and.gliderun.Audio.open");

        TaskStackBuilder audioStackBuilder = TaskStackBuilder.create(this);
        audioStackBuilder.addParentStack(MainActivity.class);
        audioStackBuilder.addNextIntent(audioIntent);

        builder.addAction(R.drawable.ic_action_headphones, null, audioStackBuilder.getPendingIntent(this.requestCode, 0x8000000));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(this.statusText);
        builder.setStyle(style);
        android.app.Notification notification = builder.build();
        // Must equal the id that cancelNotification cancels, or the ongoing notification could not
        // be removed.
        int notificationId = 123523525;

        try {
            // Failures from notify are swallowed without logging.
            this.notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cleanup for when the object is collected. Both calls tolerate a missing manager or wake
     * lock.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        cancelNotification();
        updateWakeLock(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {

        // Registers with the application as its listener, so onIntPair callbacks schedule delayed
        // refreshes.
        super.onCreate();
        ((GliderunApplication) this.getApplication()).addListener(this);

        this.notificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
        // One Timer thread runs the delayed refreshes scheduled by onIntPair, one after another.
        this.updateTimer = new java.util.Timer("notificationUpdate");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // A null key makes the handler load both the keep-awake and tray settings without
        // triggering any of the route or equipment toasts.
        onSharedPreferenceChanged(prefs, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling the timer discards scheduled refreshes, so they cannot post the notification
        // again after the cancel below.
        if (this.updateTimer != null) {
            this.updateTimer.cancel();
        }

        cancelNotification();
        updateWakeLock(false);
        ((GliderunApplication) this.getApplication()).removeListener(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Both settings default to true when never set. A new keep-awake value affects the wake
        // lock only at the next startTracking or stopTracking call.
        if (key == null || "track_location_keep_awake".equals(key)) {
            this.keepAwake = sharedPreferences.getBoolean("track_location_keep_awake", true);

        }
        if (key == null || "tray_notification_always".equals(key)) {
            this.showInTray = sharedPreferences.getBoolean("tray_notification_always", true);
        }

        // An id above zero counts as selected; the default of -1 for a missing value, and 0, count
        // as cleared.
        if ("track_route_active".equals(key)) {
            int id = AppSettings.readInt("track_route_active", -1);
            if (id > 0) {
                Toaster.showToast(R.string.track_route_selected);
            } else {
                Toaster.showToast(R.string.track_route_cleared);
            }
        } else if ("equipment_active".equals(key)) {
            int id = AppSettings.readInt("equipment_active", -1);
            if (id > 0) {
                Toaster.showToast(R.string.equipment_selected);
            } else {
                Toaster.showToast(R.string.equipment_cleared);
            }
        }
    }

    /**
     * Enabling releases any existing lock and acquires a fresh one, so repeated startTracking
     * calls hold at most one lock. Disabling releases the lock and drops the reference. The lock
     * is acquired without a timeout, so it stays held until released here.
     */
    private void updateWakeLock(boolean enable) {
        if (enable) {
            if (this.wakeLock != null) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock = null;
            }
            this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            this.wakeLock.acquire();
        } else {
            if (this.wakeLock != null) {
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock = null;
            }
        }
    }

    public final void startTracking(String statusText, int trackingState) {
        this.tracking = true;
        this.trackingState = trackingState;
        this.statusText = statusText;
        // Uses keepAwake as it stands at this call.
        updateWakeLock(this.tracking && this.keepAwake);
        refreshNotification();
    }

    /**
     * A null name is handled exactly like stopAudio.
     */
    public final void startAudio(String audioName, boolean flag) {
        if (audioName == null) {
            stopAudio();
        } else {
            this.audioActive = true;
            this.audioFlag = flag;
            this.audioName = audioName;
            this.refreshNotification();
        }
    }

    public final void stopAudio() {
        this.audioActive = false;
        this.audioFlag = false;
        this.audioName = null;
        this.refreshNotification();
    }

    public final void stopTracking() {
        this.tracking = false;
        this.trackingState = 0;
        // Clearing statusText makes the next refresh show the stopped-state string.
        this.statusText = null;

        updateWakeLock(false);
        refreshNotification();
    }

    private void cancelNotification() {
        if (this.notificationManager != null) {
            try {
                this.notificationManager.cancel(123523525);
            } catch (Exception e) {
                Logs.logException(logTag, e);
            }
        }
    }

    @Override
    public final void onIntPair(int first, int second) {
        // The pair values are ignored. Each callback schedules its own full rebuild 1000 ms later
        // on the timer thread.
        this.updateTimer.schedule(new java.util.TimerTask() {
            public final void run() {
                NotificationService.this.refreshNotification();
            }
        }, 1000);
    }

    /**
     * Posts an independent notification that is not ongoing and opens MainActivity; it does
     * nothing before onCreate has set the manager. An id of zero or below is replaced by the
     * current time cast to int, so such calls normally get a fresh id. A positive id replaces any
     * earlier notification with that id.
     */
    public final void showNotification(String title, String text, int id) {
        if (this.notificationManager == null) {
            return;
        }

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_gliderun_inverse);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(Uri.parse("foobar://" + SystemClock.elapsedRealtime()));
        intent.setAction("Main.open");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setContentTitle(title);
        ++requestCode;

        builder.setContentText(text);
        android.app.Notification notification = builder.build();

        try {
            this.notificationManager.notify((id <= 0 ? ((int) (System.currentTimeMillis())) : id), notification);
        } catch (Exception e) {
        }
    }


}
