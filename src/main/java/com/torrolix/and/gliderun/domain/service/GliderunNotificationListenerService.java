/*
 * Watches notifications posted by other apps, matches them against per-package configurations from
 * app settings, and after a delay asks the bound SensorService whether each match should be
 * delivered. Three preferences drive the matching: the delay toggle, the configuration list and
 * the active hours. onCreate loads all three by calling onSharedPreferenceChanged with a null key.
 * pendingPackages allows one scheduled delivery per package until the notification goes away or
 * the timer task clears it. deferredNotifications holds matches the sensor service declined that
 * ask for delivery on connect, and onSensor retries them once a manageable, connected callback
 * sensor exists.
 */
package com.torrolix.and.gliderun.domain.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfigurationManager;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.Sensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.view.util.Toaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(18)
public class GliderunNotificationListenerService extends NotificationListenerService
        implements SharedPreferences.OnSharedPreferenceChangeListener, SensorListener {
    /**
     * Set in onCreate and cleared in onDestroy, so other code can tell whether the listener is
     * currently alive.
     */
    public static boolean running;
    private static final String logTag = GliderunNotificationListenerService.class.getSimpleName();
    private Map<String, List<NotificationApplicationConfiguration>> configurationsByPackage;
    private ServiceBinder<SensorService> sensorServiceRef;
    /**
     * Used as a concurrent set of package names (key equals value), touched by both the
     * notification callbacks and the timer thread.
     */
    private Map<String, String> pendingPackages = new ConcurrentHashMap<>();
    /**
     * Keyed by notification id only, so equal ids from different packages share one entry and the
     * later put replaces the earlier one.
     */
    private Map<Integer, NotificationApplicationConfiguration> deferredNotifications = new ConcurrentHashMap<>();
    private boolean delayEnabled;
    private Set<Integer> activeHours;
    /**
     * A single Timer thread runs all delivery checks one after another.
     */
    private Timer delayTimer;
    
    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // FLAG_ACTIVITY_NEW_TASK is required because the context passed in need not be an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override public void onCreate() {
        super.onCreate();
        running = true;
        
        if (AppUtils.isDebuggable()) {
            Toaster.postToast("Gliderun - Notification listener started");
        }
        delayTimer = new Timer("Notification Delayer");
        
        // Registers this service as a sensor listener once bound and removes it on unbind; the
        // timer task and onSensor read the bound service from it.
        sensorServiceRef = new ServiceBinder<SensorService>(SensorService.class, this) {
            @Override
            public final void onServiceConnected(SensorService service) {
                service.addSensorListener(GliderunNotificationListenerService.this);
            }
            
            @Override
            public final void onServiceUnbound(SensorService service) {
                super.onServiceUnbound(service);
                service.removeSensorListener(GliderunNotificationListenerService.this);
            }
        };
        
        loadConfigurations();
        
        SharedPreferences preferences = AppSettings.getPreferences();
        preferences.registerOnSharedPreferenceChangeListener(this);
        // A null key makes every branch below run, so all three settings are read at start.
        onSharedPreferenceChanged(preferences, null);
        
    }
    
    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null || key.equals("notification_delay")) {
            // Defaults to true when the setting has never been stored.
            this.delayEnabled = AppSettings.getBoolean2("notification_delay", true);
        }
        if (key == null || key.equals("notification_configuration")) {
            loadConfigurations();
        }
        
        if (key == null || key.equals("notification_active_hours")) {
            // Without a stored value every hour listed in R.array.day_hours_values counts as
            // active; each entry is parsed with Integer.parseInt.
            Set<String> values = AppSettings.getStringSet2("notification_active_hours",
                    new HashSet<>(Arrays.asList(getResources().getStringArray(R.array.day_hours_values))));
            Set<Integer> newSet = new HashSet<>();
            
            for (String item : values) {
                newSet.add(Integer.parseInt(item));
            }
            // The new set is built fully and then swapped in, so onNotificationPosted never reads
            // a half-filled set.
            activeHours = newSet;
        }
    }
    
    /**
     * Groups configurations by packageName, so one package can carry several configurations that
     * are each checked; the finished map replaces the old one in a single assignment.
     */
    private void loadConfigurations() {
        NotificationApplicationConfigurationManager configurationManager = AppSettings.getNotificationConfiguration();
        Map<String, List<NotificationApplicationConfiguration>> configurationsByPackage = new HashMap<>();
        
        for (NotificationApplicationConfiguration configuration : configurationManager
                .getNotificationApplicationConfigurations()) {
            List<NotificationApplicationConfiguration> configurations = configurationsByPackage
                    .get(configuration.packageName);
            if (configurations == null) {
                configurations = new ArrayList<>();
                configurationsByPackage.put(configuration.packageName, configurations);
            }
            configurations.add(configuration);
        }
        this.configurationsByPackage = configurationsByPackage;
    }
    
    @Override public void onDestroy() {
        super.onDestroy();
        
        if (AppUtils.isDebuggable()) {
            Toaster.postToast("Gliderun - Notification listener stopped");
        }
        
        // cancel stops the timer and any tasks not yet run; purge drops them from its queue.
        delayTimer.cancel();
        delayTimer.purge();
        
        running = false;
        sensorServiceRef.unbind(this);
        
        AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override public void onNotificationRemoved(StatusBarNotification notification) {
        // Removing any notification of a package clears its pending mark, so its next notification
        // can be scheduled, and an already scheduled task for it finds the mark gone and delivers
        // nothing.
        pendingPackages.remove(notification.getPackageName());
    }
    
    @Override public void onNotificationPosted(final StatusBarNotification notification) {
        String packageName = notification.getPackageName();
        final int id = notification.getId();
        
        // Any package whose name contains "gliderun" is skipped, which covers this app's own
        // notifications.
        if (packageName != null && packageName.contains("gliderun")) {
            return;
        }
        
        if (AppUtils.isDebuggable()) {
            Toaster.postToast("Gliderun - onNotificationPosted " + id + " " + packageName + " " + (sensorServiceRef
                    .bindState.get() == 1));
        }
        // When the notification object is null the ticker is ""; a null ticker becomes the text
        // "null" through String.valueOf and is part of what filters match against.
        CharSequence tickerText = notification.getNotification() != null ? notification.getNotification().tickerText
                : "";
        
        final String tickerValue = String.valueOf(tickerText);
        
        final StringBuilder notificationTextBuilder = new StringBuilder(tickerValue);
        
        List<NotificationApplicationConfiguration> configurations = configurationsByPackage.get(packageName);
        
        // Packages with no configuration are ignored before any further work.
        if (configurations == null) {
            return;
        }
        if (activeHours != null) {
            // Local hour 0 to 23; a notification posted at 14:30 passes only when 14 is in
            // activeHours.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (!activeHours.contains(hour)) {
                return;
            }
        }
        
        try {
            // From API 19 the text lines and body in the extras are appended with no separator, so
            // "Hi" and "Bob" read as "HiBob" and a missing body adds "null".
            if (Build.VERSION.SDK_INT >= 19) {
                final Bundle extras = notification.getNotification().extras;
                CharSequence[] results = extras.getCharSequenceArray("android.textLines");
                CharSequence text = extras.getCharSequence("android.text");
                
                if (results != null) {
                    for (CharSequence result : results) {
                        notificationTextBuilder.append(result);
                    }
                }
                notificationTextBuilder.append(text);
            }
        } catch (Exception e) {
            // Notifications whose extras cannot be read are matched on the ticker text only
        }
        
        // Each configuration is tried in list order, but the first one that passes its filters
        // marks the package pending, so later configurations for the same package are not
        // scheduled.
        for (final NotificationApplicationConfiguration configuration : configurations) {
            scheduleDelivery(packageName, id, notificationTextBuilder, configuration);
        }
    }
    
    /**
     * Filters are comma-separated terms, trimmed, matched case-sensitively anywhere in the text.
     * Any "-term" found rejects the notification, and otherwise at least one other term, with an
     * optional "+" prefix, must be found. Example: filter "-spam, +run, race" passes "race
     * tonight" and rejects "run spam". A filter made only of "-" terms never sets matched, so
     * nothing passes.
     */
    private void scheduleDelivery(final String packageName, final int id,
            final StringBuilder notificationTextBuilder, final NotificationApplicationConfiguration configuration) {
        // The app's switch in the notification editor.
        if (!configuration.enabled) {
            return;
        }
        if (StringUtils.isNotEmpty(configuration.filter)) {
            String[] filters = configuration.filter.split(",");
            for (String filter : filters) {
                String filterValue = filter.trim();
                if (filterValue.startsWith("-")) {
                    filterValue = filterValue.substring(1);
                    if (notificationTextBuilder.indexOf(filterValue) != -1) {
                        return;
                    }
                }
            }
            boolean matched = false;
            for (String filter : filters) {
                String filterValue = filter.trim();
                if (filterValue.startsWith("-")) {
                    continue;
                }
                if (filterValue.startsWith("+")) {
                    filterValue = filterValue.substring(1);
                }
                if (notificationTextBuilder.indexOf(filterValue) != -1) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return;
            }
        }
        
        if (!pendingPackages.containsKey(packageName)) {
            pendingPackages.put(packageName, packageName);
            
            // 1000 ms only when both the configuration's delay and the global delay setting are
            // off; any other combination waits 10000 ms.
            long delay = !configuration.delay && !delayEnabled ? 1000L : 10000L;
            
            final TimerTask task = new TimerTask() {
                
                @Override public final void run() {
                    // After the delay the package must still be pending and a notification with
                    // this id still shown, otherwise the pending mark is dropped.
                    final boolean active = pendingPackages.containsKey(packageName) && isNotificationActive(id);
                    
                    if (active) {
                        SensorService service = sensorServiceRef.service;
                        if (service != null) {
                            // When the sensor service declines and the configuration asks for
                            // delivery on connect, the id is kept for onSensor to retry.
                            boolean deliver = service.shouldDeliver(configuration);
                            if (!deliver && configuration.deliverOnConnect) {
                                deferredNotifications.put(id, configuration);
                            }
                            // With deliverAll the mark is cleared so the next notification from
                            // the package is scheduled too; without it the package stays pending
                            // until its notification is removed.
                            if (configuration.deliverAll) {
                                pendingPackages.remove(packageName);
                            }
                        }
                    } else {
                        pendingPackages.remove(packageName);
                    }
                    
                }
            };
            delayTimer.schedule(task, delay);
        }
    }
    
    /**
     * Scans the active notifications by id alone, so a notification from another package with the
     * same id also counts as active; a null or empty array gives false.
     */
    public final boolean isNotificationActive(final int id) {
        StatusBarNotification[] all = getActiveNotifications();
        if (all != null && all.length > 0) {
            for (StatusBarNotification notification : all) {
                if (notification.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override public final void onSensor(final SensorService sensorService) {
        
        // Nothing is checked unless deferred entries exist; a sensor counts as connected when it
        // is manageable, its manager is a SensorCallback reporting connected, and its state is not
        // NO.
        if (!deferredNotifications.isEmpty()) {
            boolean connected = false;
            for (TrackSensor trackSensor : sensorService.sortedSensors()) {
                if (!trackSensor.isManageable()) {
                    continue;
                }
                Sensor sensor = trackSensor.sensorManager;
                if (sensor instanceof SensorCallback && ((SensorCallback) sensor).isConnected() && !sensor.getState()
                        .equals(SensorState.NO)) {
                    connected = true;
                    break;
                }
            }
            
            if (connected) {
                // The retry pass runs as an AsyncTask on AppUtils.orderedExecutor rather than in
                // the sensor callback itself.
                new AsyncTask() {
                    
                    @Override protected Object doInBackground(final Object[] params) {
                        final Set<Integer> toRemove = new HashSet<Integer>();
                        final Set<NotificationApplicationConfiguration> shown = new HashSet<NotificationApplicationConfiguration>();
                        for (Map.Entry<Integer, NotificationApplicationConfiguration> entry : deferredNotifications
                                .entrySet()) {
                            final Integer id = entry.getKey();
                            boolean active = isNotificationActive(id);
                            if (active) {
                                NotificationApplicationConfiguration configuration = entry.getValue();
                                // Within one pass each configuration is delivered at most once:
                                // later ids with an already delivered configuration are dropped,
                                // ids whose notification is gone are dropped, and ids declined
                                // again stay for the next onSensor.
                                if (shown.contains(configuration)) {
                                    toRemove.add(id);
                                } else if (sensorService.shouldDeliver(configuration)) {
                                    shown.add(configuration);
                                    toRemove.add(id);
                                }
                            } else {
                                toRemove.add(id);
                            }
                        }
                        for (Integer id : toRemove) {
                            deferredNotifications.remove(id);
                        }
                        return null;
                    }
                }.executeOnExecutor(AppUtils.orderedExecutor, new Void[0]);
            }
        }
    }
}
