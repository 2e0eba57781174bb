/*
 * Static access layer over two SharedPreferences files: the default preferences, opened lazily and
 * seeded once with defaults and indicator layouts, and a separate "Data" file for plain strings.
 * UI helpers bind compound buttons and spinners to keys: they load the stored value into the
 * widget, then write each user change back with apply. Notification-app settings and the session
 * alert settings are stored as Gson JSON strings, and the alert settings are also cached in a
 * static field. A timestamp stored under "p", the debuggable flag and an in-memory last-check time
 * decide isPaused and how often isCheckDue returns true.
 */
package com.torrolix.and.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfigurationManager;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;
import com.torrolix.and.gliderun.view.fragment.IndicatorFragment;
import com.torrolix.and.gliderun.view.indicator.IndicatorType;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementing AppConstants brings DEFAULT_MAP_TYPE, which initDefaults uses, into scope without
 * qualification.
 */
public class AppSettings implements AppConstants {
    private static final String TAG = "n";

    /**
     * Null until getDataPreferences first runs; after that the same instance is reused for the
     * life of the process.
     */
    private static SharedPreferences dataPrefs;
    /**
     * Null until getPreferences first runs, which also seeds defaults; every read and write helper
     * below goes through that getter.
     */
    private static SharedPreferences defaultPrefs;
    /**
     * Base interval of 300,000 ms (5 minutes), which isCheckDue scales by its day-based
     * multiplier.
     */
    private static long minIntervalMillis = 5 * 60 * 1000;
    /**
     * In-memory copy of the alert settings, filled by saveSessionAlert or by the first successful
     * JSON read, so later reads skip parsing.
     */
    private static AlertSettings sessionAlert;
    /**
     * Set when the class loads, so the first isCheckDue after process start measures from that
     * moment; it is never persisted.
     */
    private static long lastCheckMillis = System.currentTimeMillis();

    /**
     * Syncs a checkbox-like button with a boolean key and keeps the key updated on every toggle.
     */
    public static void bindBooleanPreference(final CompoundButton button, final String key, boolean defaultValue) {
        boolean checked;
        // When the key is absent, the default is written at once, so later reads and other screens
        // see the same value the button shows.
        if (!getPreferences().contains(key)) {
            checked = defaultValue;
            putBoolean(key, defaultValue);
        } else {
            checked = getPreferences().getBoolean(key, defaultValue);
        }

        // The checked state is set before this listener is attached, so the initial sync does not
        // pass through it and write again.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putBoolean(key, isChecked);

            }
        });
    }

    /**
     * Maps a two-state button onto a string key: checked stores trueValue and unchecked stores
     * falseValue.
     */
    public static void bindStringPreference(final CompoundButton button, final String key,
                                            final String trueValue, final String falseValue) {
        boolean checked;
        // An absent key is treated as unchecked and falseValue is stored, so the key exists after
        // the first bind.
        if (!getPreferences().contains(key)) {
            checked = false;
            putString(key, falseValue);
        } else {
            // Only an exact match with trueValue reads as checked; any other stored string,
            // including one that is neither value, shows as unchecked.
            checked = trueValue.equals(getPreferences().getString(key, falseValue));
        }

        button.setChecked(checked);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                putString(key, isChecked ? trueValue : falseValue);

            }
        });
    }
    /**
     * Selects the spinner entry that matches the stored string, then stores the chosen entry on
     * each selection; the value list always comes from the lap-length array, whatever the key.
     */
    public static void bindStringSpinner(final Spinner spinner, final String key, String defaultValue) {
        final String value = getString2(key, defaultValue);
        final String[] values = spinner.getResources().getStringArray(R.array.track_lap_lengths_values);
        ViewUtils.selectString(spinner, value, values);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the resource array directly, so the spinner's entries must
                // be in the same order and of the same count as that array.
                putString(key, values[position]);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Same pattern for integers: it reads the key with a default of 120 (not written back on bind)
     * and selects the matching entry from the reminder-minute array.
     */
    public static void bindIntSpinner(final Spinner spinner, final String key) {
        int value = readInt(key, 120);
        final int[] values = spinner.getResources().getIntArray(R.array.notification_reminder_minute_values);

        ViewUtils.selectInt(spinner, value, values);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the array value at the chosen position, not the position itself.
                putInt(key, values[position]);
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Doubles are stored as strings; the default is turned into its string form so that the parse
     * path is the same for a stored value and for a missing one.
     */
    public static double getDouble(String key, double defaultValue) {
        return ViewUtils.parseNumber(getPreferences().getString(key, String.valueOf(defaultValue)));
    }

    /**
     * Reads a number whatever type it was stored as: SharedPreferences throws ClassCastException
     * on a type mismatch, so it tries int, then float, then a parsed string, and falls back to the
     * default.
     */
    public static int getInt2(String key, int defaultValue) {
        try {
            return getPreferences().getInt(key, defaultValue);
        } catch (Exception e) {
            try {
                // The cast truncates toward zero, so a stored 2.9f is returned as 2.
                return (int) getPreferences().getFloat(key, defaultValue);
            } catch (Exception e2) {
                try {
                    // A stored string such as "15" becomes 15; a non-numeric string ends in the
                    // final catch.
                    return Integer.parseInt(getPreferences().getString(key, String.valueOf(defaultValue)));
                } catch (Exception e3) {
                    return defaultValue;
                }
            }
        }
    }

    public static long getLong3(String key) {
        // A missing key yields 1000; a stored non-numeric string makes Long.valueOf throw
        // NumberFormatException, which is not caught here.
        return Long.valueOf(getString2(key, "1000"));
    }

    public static boolean getBoolean2(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static int readInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static long getLong2(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static String getString2(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    /**
     * Needs ApplicationHolder.application to be set before the first call.
     */
    public static SharedPreferences getPreferences() {
        if (defaultPrefs == null) {
            // The field is assigned before initDefaults runs, so the put helpers it calls reach
            // this same instance through getPreferences instead of re-entering this branch.
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.application);
            initDefaults(defaultPrefs);
        }

        return defaultPrefs;
    }

    public static SharedPreferences getDataPreferences() {
        if (dataPrefs == null) {
            // A separate file named "Data"; mode 0 is Context.MODE_PRIVATE, and no defaults are
            // seeded here.
            dataPrefs = ApplicationHolder.application.getSharedPreferences("Data", 0);
        }
        return dataPrefs;
    }


    public static void putDataString(String key, String value) {
        SharedPreferences.Editor editor = getDataPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getDataString(String key) {
        // Returns null when the key has never been written.
        return getDataPreferences().getString(key, null);
    }

    public static Set<String> getStringSet2(String key, Set<String> defaultValue) {
        return getPreferences().getStringSet(key, defaultValue);
    }

    /**
     * Runs three independent one-time blocks, each guarded by a marker key, so an install that
     * already has one block done still gets the others.
     */
    private static void initDefaults(SharedPreferences preferences) {

        // The indicator layout reset runs once; its marker is written only after the migration has
        // been applied.
        if (!preferences.getBoolean("defaults_setindicator1", false)) {
            migrateIndicatorKeys(preferences);
            putBoolean("defaults_setindicator1", true);
        }

        // First-run defaults are written in one editor together with their own "defaults_set"
        // marker, so they land in a single apply.
        if (!preferences.getBoolean("defaults_set", false)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("sleep_sensitivity", "HIGH");
            editor.putString("unit_standard", "metric");
            editor.putString("track_location_report_time_interval_millis", "2000");
            editor.putString("track_location_report_distance_interval_meters", "10");
            editor.putBoolean("session_autoresume", true);
            editor.putBoolean("track_location_keep_awake", true);
            editor.putBoolean("track_location_validation_speed_enabled", true);
            editor.putBoolean("track_location_use_movement_euristics", true);
            editor.putBoolean("track_location_use_gps_speed", true);
            editor.putBoolean("audio_media_playback_control_show", true);
            editor.putInt("map_type", DEFAULT_MAP_TYPE);
            editor.putString("audio_media_engine", "internal_b");
            editor.putString("audio_media_buffer_size", "8192");
            editor.putBoolean("defaults_set", true);

            editor.putBoolean(TrackSensor.createId(ConnectionType.INT, "InternalActivityIntensity") + ".enabled", false);
            editor.apply();
        }

        // Guarded by the presence of the first sync key rather than by a marker, so the sync
        // defaults are written only while that key has never been stored.
        if (!preferences.contains("synchronize_gliderun_auto")) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("synchronize_gliderun_auto", false);
            editor.putBoolean("synchronize_gliderun_upload", false);
            editor.putBoolean("synchronize_gliderun_download", false);
            editor.putBoolean("gliderun_server_autodiscover", false);
            editor.putString("gliderun_server_address", "");
            editor.putString("gliderun_server_port", "7678");
            editor.putString("gliderun_server_auth_port", "7679");
            editor.apply();
        }
    }

    /**
     * Drops every key that starts with "indicator_controller_type_", then writes a fixed layout: 4
     * dashboard slots (0 to 3) and 8 indicator slots (0 to 7) for the general layout and for
     * cycling, walking and running, plus 4 GPS slots.
     */
    public static void migrateIndicatorKeys(SharedPreferences preferences) {

        Map<String, ?> keyValues = preferences.getAll(); 
        SharedPreferences.Editor editor = preferences.edit();
        
        // Iterates a snapshot from getAll, so queuing removals on the editor does not change the
        // set being looped over.
        for (String key : keyValues.keySet()) {
            if (key.startsWith("indicator_controller_type_")) {
                editor.remove(key);
            }
        }
        // The removals are applied before a new editor is opened, so the layout written below is
        // not caught by this removal pass.
        editor.apply();

        editor = preferences.edit();

        // Slot keys are the key constant with the slot index appended; for example KEY + 2 gives
        // the key of dashboard slot 2.
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 0, IndicatorType.MOVING_TIME.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 1, IndicatorType.PEDOMETER_STEPS_TARGET.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 2, IndicatorType.PEDOMETER_STEPS.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 3, IndicatorType.WEARABLE_SYNCHRONIZATION.name());

        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 0, IndicatorType.DISTANCE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 1, IndicatorType.DISTANCE_TARGET.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 2, IndicatorType.CALORIES.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 3, IndicatorType.CALORIES_TARGET.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 4, IndicatorType.SLEEP_TIME.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 5, IndicatorType.SLEEP_PERIOD.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 6, IndicatorType.HEART_RATE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 7, IndicatorType.HYDRATION.name());

        //Cycling
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 0 + SessionType.cycling, IndicatorType.MOVING_TIME.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 1 + SessionType.cycling, IndicatorType.DISTANCE.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 2 + SessionType.cycling, IndicatorType.CALORIES.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 3 + SessionType.cycling, IndicatorType.HEART_RATE.name());

        
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 0 + SessionType.cycling, IndicatorType.PACE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 1 + SessionType.cycling, IndicatorType.SMART_CADENCE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 2 + SessionType.cycling, IndicatorType.ALTITUDE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 3 + SessionType.cycling, IndicatorType.GRADE_PERCENTAGE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 4 + SessionType.cycling, IndicatorType.ALTITUDE_CUMULATIVE_GAIN.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 5 + SessionType.cycling, IndicatorType.ALTITUDE_CUMULATIVE_LOSS.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 6 + SessionType.cycling, IndicatorType.TOTAL_TIME.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 7 + SessionType.cycling, IndicatorType.POWER.name());

        //walking
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 0 + SessionType.walking, IndicatorType.MOVING_TIME.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 1 + SessionType.walking, IndicatorType.DISTANCE.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 2 + SessionType.walking, IndicatorType.PACE.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 3 + SessionType.walking, IndicatorType.SMART_CADENCE.name());

        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 0 + SessionType.walking, IndicatorType.CALORIES.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 1 + SessionType.walking, IndicatorType.HEART_RATE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 2 + SessionType.walking, IndicatorType.ALTITUDE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 3 + SessionType.walking, IndicatorType.GRADE_PERCENTAGE.name());

        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 4 + SessionType.walking, IndicatorType.PEDOMETER_STEPS.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 5 + SessionType.walking, IndicatorType.PEDOMETER_STEPS_TARGET.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 6 + SessionType.walking, IndicatorType.TOTAL_TIME.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 7 + SessionType.walking, IndicatorType.STRIDE.name());

        //running
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 0 + SessionType.running, IndicatorType.MOVING_TIME.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 1 + SessionType.running, IndicatorType.DISTANCE.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 2 + SessionType.running, IndicatorType.PACE.name());
        editor.putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 3 + SessionType.running, IndicatorType.SMART_CADENCE.name());

        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 0 + SessionType.running, IndicatorType.CALORIES.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 1 + SessionType.running, IndicatorType.HEART_RATE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 2 + SessionType.running, IndicatorType.ALTITUDE.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 3 + SessionType.running, IndicatorType.GRADE_PERCENTAGE.name());

        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 4 + SessionType.running, IndicatorType.PEDOMETER_STEPS.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 5 + SessionType.running, IndicatorType.PEDOMETER_STEPS_TARGET.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 6 + SessionType.running, IndicatorType.TOTAL_TIME.name());
        editor.putString(IndicatorFragment.CONTROLLER_TYPE_KEY + 7 + SessionType.running, IndicatorType.STRIDE.name());

        //GPS indicators
        editor.putString("indicator_controller_type_gps0", IndicatorType.BEARING.name());
        editor.putString("indicator_controller_type_gps1", IndicatorType.PITCH.name());
        editor.putString("indicator_controller_type_gps2", IndicatorType.LOCATION.name());
        editor.putString("indicator_controller_type_gps3", IndicatorType.ALTITUDE_GPS.name());

        editor.apply();
    }

    public static boolean isMetricUnits() {
        // A missing key counts as metric; any stored value other than "metric" means non-metric.
        return "metric".equals(getPreferences().getString("unit_standard", "metric"));
    }


    /**
     * The bound accepts only a support Fragment that also implements the listener interface; each
     * registration should be paired with unregisterListener.
     */
    public static <T extends android.support.v4.app.Fragment & android.content.SharedPreferences.OnSharedPreferenceChangeListener> void registerListener(T listener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Uses apply, so the in-memory preferences change at once and the write to disk happens in the
     * background.
     */
    public static void remove(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key counts as true, so the first toggle stores false.
     */
    public static void toggle(String key) {
        putBoolean(key, !getBoolean2(key, true));
    }

    public static <T extends android.support.v4.app.Fragment & android.content.SharedPreferences.OnSharedPreferenceChangeListener> void unregisterListener(T listener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Returns the stored notification-app list, or a default list built in memory when nothing is
     * stored. The default list is not saved here.
     */
    public static NotificationApplicationConfigurationManager getNotificationConfiguration() {
        String json = getPreferences().getString("notification_configuration", null);
        if (json != null) {
            NotificationApplicationConfigurationManager m = new Gson().fromJson(json, NotificationApplicationConfigurationManager.class);
            boolean duplicateFound = false;
            Set<Long> ids = new HashSet<>();
            // First pass only detects whether any id occurs more than once.
            for (NotificationApplicationConfiguration configuration : m.getNotificationApplicationConfigurations()) {
                if (ids.contains(configuration.id)) {
                    duplicateFound = true;
                } else {
                    ids.add(configuration.id);
                }
            }

            // On any duplicate, every entry is renumbered from 1 in list order and the result is
            // saved; for example stored ids [3, 5, 3] become [1, 2, 3], so entries keep new ids
            // even if they had none in conflict.
            if (duplicateFound) {
                int count = 1;
                for (NotificationApplicationConfiguration configuration : m.getNotificationApplicationConfigurations()) {

                    configuration.id = count;
                    count++;
                }
                saveNotificationConfigurations(m);
            }

            return m;
        }

        // Default list of ten entries: one "phone_call", eight "msg" and one "app", each tied to a
        // package name; six of the message entries have delay set to true.
        NotificationApplicationConfigurationManager m = new NotificationApplicationConfigurationManager();
        NotificationApplicationConfiguration n = m.createDefaultNotificationApplicationConfiguration("phone_call");

        n.packageName = "com.android.phone";
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "com.google.android.gm";
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "com.whatsapp";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "com.facebook.orca";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "com.viber.voip";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "com.skype.raider";
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");
        n.packageName = "jp.naver.line.android";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");

        n.packageName = "com.google.android.talk";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("msg");

        n.packageName = "org.telegram.messenger";
        n.delay = true;
        m.add(n);
        n = m.createDefaultNotificationApplicationConfiguration("app");

        n.packageName = "com.android.deskclock";
        m.add(n);


        return m;
    }

    private static void saveNotificationConfigurations(NotificationApplicationConfigurationManager m) {
        putString("notification_configuration", new Gson().toJson(m));
    }

    /**
     * Updates the cache first, so getSessionAlertConfiguration returns this object even before the
     * asynchronous write reaches disk.
     */
    public static void saveSessionAlert(AlertSettings alert) {
        sessionAlert = alert;
        putString("session_alert_configuration", new Gson().toJson(alert));
    }

    public static AlertSettings getSessionAlertConfiguration() {
        if (sessionAlert != null) return sessionAlert;

        // Reads the JSON straight from the preferences when the cache is empty.
        String json = getString2("session_alert_configuration", null);
        if (json != null) {

            return sessionAlert = new Gson().fromJson(json, AlertSettings.class);
        }
        // When nothing is stored, a fresh AlertSettings is returned each time and is not cached,
        // so changes to it are kept only after saveSessionAlert.
        return new AlertSettings();

    }

    /**
     * Inserts or replaces an entry by id and saves the whole list as JSON.
     */
    public static void saveNotificationApplication(NotificationApplicationConfiguration configuration) {
        NotificationApplicationConfigurationManager m = getNotificationConfiguration();

        // Id 0 marks a new entry, which takes the manager's next id; a nonzero id replaces the
        // stored entry with that id, or is added under that id if none matches.
        if (configuration.id != 0) {
            NotificationApplicationConfiguration c = m.getNotificationApplicationConfigurationById(configuration.id);
            if (c != null) m.remove(c);
        } else {
            configuration.id = m.getNextId();
        }
        m.add(configuration);
        // If nothing was stored before, this also saves the default list together with the new
        // entry.
        saveNotificationConfigurations(m);
    }

    public static void removeNotification(Long id) {
        removeNotifications(Arrays.asList(id));
    }

    /**
     * Ids with no matching entry are skipped; the list is saved even when nothing was removed,
     * which saves the default list if none was stored.
     */
    public static void removeNotifications(List<Long> ids) {
        NotificationApplicationConfigurationManager m = getNotificationConfiguration();

        for (Long id : ids) {
            NotificationApplicationConfiguration c = m.getNotificationApplicationConfigurationById(id);

            if (c != null) {
                m.remove(c);
            }
        }

        saveNotificationConfigurations(m);
    }

    public static boolean isPaused() {
        // Always true on a debuggable build; otherwise true only when a positive timestamp is
        // stored under "p".
        return AppUtils.isDebuggable() || getPauseTime() > 0;
    }

    /** Whether the premium purchase is recorded (the stored purchase state that isPaused reads). */
    public static boolean isPurchaseActive() {
        return isPaused();
    }

    public static long getPauseTime() {
        // -1 when the key is absent, which isPaused treats as not paused.
        return getLong2("p", -1);
    }

    /**
     * True stores the current time in milliseconds; false deletes the key, so getPauseTime goes
     * back to -1.
     */
    public static void setPaused(boolean paused) {
        if (paused) {
            putLong("p", System.currentTimeMillis());
        } else {
            remove("p");
        }
    }

    /**
     * Rate limit that returns true at most once per interval and restarts the interval each time
     * it does. The interval is the 5-minute base times a multiplier that shrinks as more days pass
     * since the "odmi" timestamp.
     */
    public static boolean isCheckDue() {
        if (isPaused()) return false;

        long counterMultiplier = 1;
        long daysElapsed = getDaysElapsed();

        // Multiplier by days elapsed: 7 or fewer gives 1728 (300,000 × 1728 ms = 6 days), 8 to 10
        // gives 12 (1 hour), 11 to 20 gives 6 (30 minutes), 21 to 30 gives 3 (15 minutes), over 30
        // gives 1 (5 minutes).
        if (daysElapsed > 30) {
            counterMultiplier = 1;
        } else if (daysElapsed > 20) {
            counterMultiplier = 3;
        } else if (daysElapsed > 10) {
            counterMultiplier = 6;
        } else if (daysElapsed > 7) {
            counterMultiplier = 12;
        } else {
            counterMultiplier = 12 * 24 * 6;
        }

        // The absolute value keeps a clock moved backwards from producing a negative gap; a large
        // backward jump still counts as elapsed time.
        long lastCheckDifference = Math.abs(System.currentTimeMillis() - lastCheckMillis);

        boolean checkDue = lastCheckDifference > Math.max(minIntervalMillis, minIntervalMillis * counterMultiplier);
        if (checkDue) {
            // Restarts the interval only when a check is due, so later calls return false until
            // another full interval passes.
            lastCheckMillis = System.currentTimeMillis();
        }
        return checkDue;
    }

    /**
     * Whole days since the time stored under "odmi", found by integer division by 86,400,000 ms;
     * 3.5 days gives 3. With no stored time the default is now, giving 0.
     */
    public static int getDaysElapsed() {
        long value = getLong2("odmi", System.currentTimeMillis());
        return (int) ((System.currentTimeMillis() - value) / (1000 * 60 * 60 * 24));
    }

    public static boolean is24HourFormat() {
        // A missing key counts as 24-hour format; only the exact string "24" matches.
        return getPreferences().getString("hour_format", "24").equals("24");
    }

    /**
     * Works for any key despite the parameter name; it skips the edit when the key is absent.
     */
    public static void removeIfPresent(String pauseTime) {
        if (getPreferences().contains(pauseTime)) {
            remove(pauseTime);
        }
    }


}
