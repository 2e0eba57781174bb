package com.torrolix.and.gliderun;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.RouteService;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * GliderunApplication as the tests' host creates it. On a device each start is a new process: one
 * application object lives as long as the process, and the app's per-process caches start empty.
 * Robolectric runs every test in the same JVM, so this host keeps every application object
 * reachable (an earlier one, once collected, would clear ApplicationHolder in its finalize() while a
 * later test runs) and empties the caches that would otherwise carry an earlier test's preferences,
 * database and installed apps into the next. On a device the crash reporter's handler ends the
 * process when a thread fails; here the process is the whole test run, so the host keeps its own
 * handler.
 */
public class HostApplication extends GliderunApplication {
    private static final List<HostApplication> created = new ArrayList<>();

    @Override
    public void onCreate() {
        created.add(this);
        clear(AppSettings.class, "defaultPrefs");
        clear(AppSettings.class, "dataPrefs");
        clear(DataAccess.class, "instance");
        // ORMLite's object cache is shared by every DAO of the process: without this, entities
        // of an earlier test's database answer for the same ids in the next one.
        BaseDaoImpl.clearAllInternalObjectCaches();
        clear(MainActivity.class, "displayedItem");
        clear(RouteService.class, "lastLocation");
        clear(AppUtils.class, "appInfos");
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(host);
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
