/*
 * Builds an admin preference screen whose click and change listeners run maintenance jobs on the
 * track database and on bound services. The listeners cover clearing statistics, full and
 * incremental track point optimization, recalculating calories, resetting indicators and sensor
 * sync, choosing the database location, exporting the database file and resetting server sync
 * state. The database jobs bind SessionService through ServiceBinder, do their work on an
 * AsyncTask on AppUtils.threadPool, and unbind at the end. The full optimization and the calorie
 * recalculation share the service's optimizing flag, so only one of them runs at a time. Accepting
 * the shutdown dialog sets shutdownRequested, which onDestroy reads to stop the services and exit
 * the app.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import com.github.machinarius.preferencefragment.PreferenceFragment;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.repository.ResetGliderunSyncCallable;
import com.torrolix.and.gliderun.domain.repository.ResetFitnessSyncerCallable;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.WidgetService;
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.util.permission.PermissionHelper;
import com.torrolix.and.view.util.Toaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Preference fragment for the admin screen; all wiring happens in onCreate, and onDestroy only
 * acts when a shutdown was confirmed.
 */
public class PreferencesAdminFragment extends PreferenceFragment {

    protected static final String TAG = PreferencesAdminFragment.class.getSimpleName();

    /**
     * Set only by the shutdown dialog's accept button and read in onDestroy after the activity
     * finishes; it is cleared again once the shutdown has been started.
     */
    boolean shutdownRequested;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Preferences must be inflated from the XML before any findPreference call below,
        // otherwise every lookup returns null.
        addPreferencesFromResource(R.xml.preferences_admin);

        // This key is used without a null check, so it must exist in preferences_admin; the same
        // holds for indicator_reset, sensor_sync_reset, database_location,
        // database_location_external_path and database_export.
        Preference preference = getPreferenceManager().findPreference("stats_clear");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // onServiceBound runs once the service connection is up; the handler clears the
                // cached stats and then releases its own binding.
                new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
                    @Override
                    public void onServiceBound(final SessionService boundService) {

                        SessionService.clearStatsPreferences();
                        unbind(getActivity());
                    }
                };
                return true;
            }
        });

        preference = getPreferenceManager().findPreference("session_point_optimize");

        // Guarded because findPreference returns null when the key is absent from the inflated
        // hierarchy, so this item can be left out of the XML safely.
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
                        @Override
                        public void onServiceBound(final SessionService boundService) {

                            // The optimization issues many queries and updates, so it runs on the
                            // shared thread pool instead of the main thread that delivers
                            // onServiceBound.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... voids) {
                                    // compareAndSet lets only one caller move the shared flag from
                                    // false to true; a second click while a run is active, or
                                    // while a calorie recalculation holds the same flag, falls
                                    // through to the "running" toast.
                                    if (boundService.optimizing.compareAndSet(false, true)) {
                                        boundService.firstDate = null;
                                        try {
                                            Toaster.postToast("Cleaning incorrect date trackpoints");
                                            DataAccess.getInstance().deleteOldTrackPoints();

                                            Toaster.postToast("Cleaning invalid pedometer step calculations");
                                            // Builds a join from points to their segments to their
                                            // activities, limited to activities whose dataProvider
                                            // is one of the four listed providers.
                                            QueryBuilder<TrackPoint, Integer> trackPointQueryBuilder = DataAccess.getInstance().getTrackPointDao().queryBuilder();
                                            QueryBuilder<TrackSegment, Integer> trackPeriodQueryBuilder = DataAccess.getInstance().getPeriodDao().queryBuilder();
                                            trackPointQueryBuilder.join(trackPeriodQueryBuilder);
                                            QueryBuilder<TrackActivity, Integer> trackActivityQueryBuilder = DataAccess.getInstance().getActivityDao().queryBuilder();
                                            trackActivityQueryBuilder.where().in("dataProvider", TrackDataProvider.local, TrackDataProvider.local_global, TrackDataProvider.external_gfit, TrackDataProvider.external_fitnessyncer);
                                            trackPeriodQueryBuilder.join(trackActivityQueryBuilder);

                                            // Selects points that report at least 250 pedometer
                                            // steps within at most 60,000 ms (one minute) of the
                                            // previous point, in ascending date order.
                                            Where<TrackPoint, Integer> where = trackPointQueryBuilder.orderBy("date", true).where();
                                            where.ge("pedometerStepDelta", 250);
                                            where.and().le("timeDelta", 1000 * 60);

                                            Calendar d;
                                            // The iterator keeps a database cursor open, so it is
                                            // closed in the finally block even when an update
                                            // throws partway through.
                                            CloseableIterator<TrackPoint> it = where.iterator();
                                            try {
                                                while (it.hasNext()) {
                                                    final TrackPoint trackPoint = it.next();

                                                    // Each matched point has its intensity, step delta,
                                                    // calories and cadence overwritten with fixed marker
                                                    // values and is then written back one by one.
                                                    trackPoint.activityIntensity = -1;
                                                    trackPoint.pedometerStepDelta = Long.MIN_VALUE;
                                                    trackPoint.caloriesDelta = 0;
                                                    trackPoint.pedometerCadence = Double.MIN_VALUE;

                                                    DataAccess.getInstance().updateTrackPoint(trackPoint);
                                                }
                                            } finally {
                                                it.closeQuietly();
                                            }

                                            Toaster.postToast("Reorganizing global segments");
                                            // Loads at most one activity with the local_global
                                            // provider; the segment steps below run only if such
                                            // an activity exists.
                                            Where<TrackActivity, Integer> trackActivityQueryBuilderWhere = DataAccess.getInstance().getActivityDao().queryBuilder().limit(1L).where();
                                            trackActivityQueryBuilderWhere.eq("dataProvider", TrackDataProvider.local_global);
                                            TrackActivity activity = trackActivityQueryBuilderWhere.queryForFirst();

                                            if (activity != null) {

                                                for (TrackSegment segment : activity.trackPeriods) {
                                                    // A segment is removed when its start lies later
                                                    // than the current moment; segments without a start
                                                    // date are kept here.
                                                    if (segment.dateStart != null && segment.dateStart.after(new Date())) {
                                                        DataAccess.getInstance().deletePeriodById(segment.id);
                                                    }
                                                }

                                                for (TrackSegment segment : activity.trackPeriods) {
                                                    if (segment.dateStart == null) {
                                                        continue;
                                                    }
                                                    // Truncates the start to midnight of the same day;
                                                    // for example, a start of 14:30 becomes 00:00 that
                                                    // day, and the end is set to 00:00 the following
                                                    // day, giving a one-day segment.
                                                    final Date d1 = org.apache.commons.lang3.time.DateUtils.truncate(segment.dateStart, Calendar.DATE);

                                                    // Only misaligned segments are saved, so segments
                                                    // already starting at midnight produce no write.
                                                    if (!d1.equals(segment.dateStart)) {
                                                        segment.dateStart = d1;
                                                        segment.dateEnd = org.apache.commons.lang3.time.DateUtils.addDays(d1, 1);

                                                        DataAccess.getInstance().saveTrackSegment(segment, true);
                                                    }
                                                }

                                                // Persists the activity after its segments have been
                                                // realigned, before points are moved between
                                                // segments.
                                                DataAccess.getInstance().updateTrackActivity(activity, true);

                                                for (TrackSegment period : activity.trackPeriods) {
                                                    for (TrackPoint trackPoint : period.trackPoints) {
                                                        // Each point is matched to the segment for its own
                                                        // calendar day, and it is only updated when
                                                        // getSegmentForDate returns a segment other than its
                                                        // current one.
                                                        final Date trackPointDate = org.apache.commons.lang3.time.DateUtils.truncate(trackPoint.date, Calendar.DATE);
                                                        final TrackSegment trackPeriod = DataAccess.getInstance().getSegmentForDate(activity, trackPointDate);
                                                        if (!trackPoint.trackPeriod.equals(trackPeriod)) {
                                                            trackPoint.trackPeriod = trackPeriod;
                                                            DataAccess.getInstance().updateTrackPoint(trackPoint);
                                                        }
                                                    }
                                                }

                                                // Delete empty segments and segments in the future
                                                d = org.apache.commons.lang3.time.DateUtils.toCalendar(new Date());
                                                // The cutoff is now plus three days; a segment is
                                                // removed when it has no points or when its start is
                                                // after that cutoff.
                                                d.add(Calendar.DAY_OF_YEAR, 3);
                                                final Date limitDate = d.getTime();

                                                for (TrackSegment segment : activity.trackPeriods) {
                                                    if (segment.trackPoints.isEmpty() || segment.dateStart != null && segment.dateStart.after(limitDate)) {
                                                        DataAccess.getInstance().deletePeriodById(segment.id);

                                                    }
                                                }

                                                // Points dated before this cutoff have their
                                                // activityLevel forced to -1; with
                                                // SimpleDateFormat's default lenient parsing,
                                                // "2015-04-31" rolls over to 1 May 2015.
                                                final Date badDataDateLimit = new SimpleDateFormat("yyyy-MM-dd").parse("2015-04-31");
                                                for (TrackSegment trackPeriod : activity.trackPeriods) {
                                                    Toaster.postToast("Reorganizing global segment " + TimeFormat.formatDateTime(trackPeriod.dateStart));

                                                    DataAccess.getInstance();
                                                    for (TrackPoint point : trackPeriod.trackPoints) {
                                                        boolean update = false;
                                                        // Only points with a non-negative activityLevel are
                                                        // changed, so points already at -1 cause no write.
                                                        if (point.getDate().before(badDataDateLimit) && point.activityLevel >= 0) {
                                                            point.activityLevel = -1;
                                                            update = true;
                                                        }

                                                        if (update) {
                                                            DataAccess.getInstance().updateTrackPoint(point);
                                                        }
                                                    }
                                                }
                                                DataAccess.getInstance().updateTrackActivity(activity, true);
                                            }

                                            // Zeroes the stored setting for the incremental
                                            // optimization's last date before the full
                                            // optimizeTrackPoints(true) pass runs.
                                            AppSettings.putLong("optimize.trackpoint.incremental.lastdate", 0);

                                            boundService.optimizeTrackPoints(true);
                                            Toaster.postToast("Optimization done");
                                        } catch (ParseException e) {
                                            // Checked exceptions from date parsing and the DAO
                                            // calls are rethrown unchecked, after the finally
                                            // block has run.
                                            throw new RuntimeException(e);
                                        } catch (SQLException e) {
                                            throw new RuntimeException(e);
                                        } finally {
                                            // The flag is released and the cached stats cleared
                                            // whether the run finishes or throws, so a failed run
                                            // does not block later optimizations.
                                            boundService.optimizing.set(false);

                                            SessionService.clearStatsPreferences();
                                        }
                                    } else {
                                        Toaster.postToast("Optimize running");
                                    }

                                    // Unbinds from the background thread once the job is finished,
                                    // so the service stays bound for the whole run.
                                    unbind(getActivity());
                                    return null;
                                }
                            }.executeOnExecutor(AppUtils.threadPool);
                        }
                    };
                    return true;
                }
            });
        }

        preference = getPreferenceManager().findPreference("session_point_optimize_incremental");

        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
                        @Override
                        public void onServiceBound(final SessionService boundService) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... voids) {
                                    // The incremental variant passes false and does not check or
                                    // set the optimizing flag that the full run and the calorie
                                    // recalculation use.
                                    boundService.optimizeTrackPoints(false);
                                    unbind(getActivity());
                                    return null;
                                }
                            }.executeOnExecutor(AppUtils.threadPool);
                        }
                    };
                    return true;
                }
            });
        }

        preference = getPreferenceManager().findPreference("session_calorie_recalculate");

        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
                        @Override
                        public void onServiceBound(final SessionService boundService) {

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... voids) {
                                    AppUtils.isOnMainThread();
                                    // Shares the optimizing flag with the full optimization, so
                                    // the two jobs cannot run at the same time.
                                    if (boundService.optimizing.compareAndSet(false, true)) {
                                        try {
                                            Where<TrackActivity, Integer> trackActivityQueryBuilderWhere = DataAccess.getInstance().getActivityDao().queryBuilder().limit(1L).where();
                                            trackActivityQueryBuilderWhere.eq("dataProvider", TrackDataProvider.local_global);
                                            TrackActivity activity = trackActivityQueryBuilderWhere.queryForFirst();

                                            Toaster.postToast("Recalculate global calories");
                                            if (activity != null) {
                                                TrackPoint lastPoint = null;
                                                // SessionTotals is created once for the global
                                                // activity and reused for every point, and lastPoint
                                                // carries across segment boundaries so the first
                                                // point of a segment is measured from the last point
                                                // of the previous one.
                                                SessionTotals stats = new SessionTotals(activity);
                                                for (TrackSegment segment : activity.trackPeriods) {
                                                    // A segment whose points collection was not loaded
                                                    // is fetched again by id so its points can be
                                                    // iterated.
                                                    if (segment.trackPoints == null) {
                                                        segment = DataAccess.getInstance().getTrackSegmentById(segment.id);
                                                    }

                                                    for (final TrackPoint point : segment.trackPoints) {
                                                        boolean update = false;

                                                        // Refreshes the totals with the activity's user
                                                        // profile as of this point's date before calories
                                                        // are calculated.
                                                        stats.updateFromUser(activity.userProfile, point.date);

                                                        if (lastPoint != null) {
                                                            // Recomputes the gap from the previous point's
                                                            // timestamp; for example, points at 09:59:30 and
                                                            // 10:00:00 give 30,000 ms. The first point overall
                                                            // keeps its stored delta.
                                                            final long newTimeDelta = point.date.getTime() - lastPoint.date.getTime();
                                                            if (point.timeDelta != newTimeDelta) {
                                                                point.timeDelta = newTimeDelta;
                                                                update = true;
                                                            }
                                                        }

                                                        // 1000 * 60 * 60 * 24 * 10 equals 864,000,000 ms
                                                        // (ten days), which still fits in an int; any larger
                                                        // gap is replaced by one minute (60,000 ms) before
                                                        // calories are calculated.
                                                        if (point.timeDelta > 1000 * 60 * 60 * 24 * 10) {
                                                            point.timeDelta = 1000 * 60;
                                                        }

                                                        // Calories are calculated from the possibly capped
                                                        // delta, and the point is written only when the
                                                        // value or the recomputed delta differs from what is
                                                        // stored.
                                                        final double newCalories = stats.calcCalories(point, point.timeDelta);

                                                        if (newCalories != point.caloriesDelta) {
                                                            point.caloriesDelta = newCalories;
                                                            update = true;
                                                        }

                                                        if (update) {
                                                            DataAccess.getInstance().updateTrackPoint(point);
                                                        }
                                                        lastPoint = point;
                                                    }
                                                }

                                                // Saves the activity once after every point has been
                                                // processed, before the finally block clears the
                                                // stats cache.
                                                DataAccess.getInstance().updateTrackActivity(activity, true);
                                            }
                                            Toaster.postToast("Recalculate calories done");
                                        } catch (SQLException e) {
                                            throw new RuntimeException(e);
                                        } finally {
                                            boundService.optimizing.set(false);
                                            SessionService.clearStatsPreferences();
                                        }
                                    } else {
                                        Toaster.postToast("Recalculate calories running");
                                    }

                                    unbind(getActivity());

                                    return null;
                                }
                            }.executeOnExecutor(AppUtils.threadPool);
                        }
                    };
                    return true;
                }
            });
        }

        preference = getPreferenceManager().findPreference("indicator_reset");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Runs synchronously on the click thread against the app's shared preferences,
                // then confirms with a toast.
                AppSettings.migrateIndicatorKeys(AppSettings.getPreferences());
                Toaster.showToast(R.string.general_done);
                return true;
            }
        });

        preference = getPreferenceManager().findPreference("sensor_sync_reset");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference1) {
                new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
                    @Override
                    public void onServiceBound(final SensorService boundService) {
                        // Each sensor entry whose manager is a ManagedSensor has its sync state
                        // reset; null entries and other manager types are skipped.
                        for (TrackSensor trackSensor : boundService.sensorsByKey.values()) {

                            if (trackSensor != null && trackSensor.sensorManager instanceof ManagedSensor) {
                                ((ManagedSensor) trackSensor.sensorManager).resetSync();
                            }

                        }
                        Toaster.showToast(R.string.general_done);
                        unbind(getActivity());
                    }
                };
                return true;
            }
        });

        Preference dbUrlPreference = getPreferenceManager().findPreference("database_location");
        // Shows the path of the currently open writable database, which may be the internal or the
        // external file.
        String dbPath = DataAccess.getInstance().database.getWritableDatabase().getPath();
        dbUrlPreference.setSummary(getString(R.string.database_location_summary, dbPath));

        dbUrlPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(final Preference preference1, final Object o) {
                // A true value starts the storage permission request; false or null instead asks
                // the user to confirm a shutdown, because moving the database takes effect only
                // after the app restarts.
                if ((o != null) && ((Boolean) o)) {
                    PermissionHelper.requestStorage(true, getActivity());
                } else {

                    new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.general_shutdown).setMessage(R.string.general_shutdown_message)
                            .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Records the confirmed shutdown before finishing the
                                    // activity, so that onDestroy, which runs as the activity goes
                                    // away, stops the services and exits.
                                    shutdownRequested = true;
                                    getActivity().finish();
                                }
                            }).setNegativeButton(R.string.general_cancel, null).setCancelable(true).show();
                }
                // Returning true stores the new checkbox value in both branches, whatever the
                // dialog outcome.
                return true;
            }
        });

        final ListPreference externalDatabasePathPreference = (ListPreference) getPreferenceManager().findPreference("database_location_external_path");
        // Fills the choice list once at creation; it is refreshed on each click so that storage
        // mounted later appears.
        loadExternalDatabaseLocations(externalDatabasePathPreference, getActivity(), "database_location_external_path");
        externalDatabasePathPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference1) {
                if (PermissionHelper.requestStorage(true, getActivity())) {
                    loadExternalDatabaseLocations(externalDatabasePathPreference, getActivity(), "database_location_external_path");
                } else {
                    Toaster.showToast(R.string.general_no_permission);
                }
                // Returning false leaves the click unhandled, so the ListPreference still opens
                // its selection dialog after the list is refreshed.
                return false;
            }
        });

        getPreferenceManager().findPreference("database_export").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference1) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(final Void... voids) {
                        // The permission check and the file copy both run on the background
                        // thread, so the main thread is not blocked while a large database is
                        // copied.
                        if (PermissionHelper.requestStorage(true, getActivity())) {
                            DataAccess instance = DataAccess.getInstance();
                            File externalDatabasePath = new File(DataAccess.getExternalDatabasePath());
                            Context context = getActivity();
                            try {
                                // The export target is always named GliderunDB.sqlite inside the
                                // configured external database directory.
                                File externalDatabase = new File(externalDatabasePath, "GliderunDB.sqlite");

                                File internalDatabase = new File(instance.database.getWritableDatabase().getPath());

                                // When the open database already is the external file, the copy
                                // source falls back to the app's internal database path, so a file
                                // is never copied onto itself.
                                if (externalDatabase.equals(internalDatabase)) {
                                    internalDatabase = context.getDatabasePath("GliderunDB.sqlite");
                                }

                                // Requires the source to exist and hold at least 10 bytes; a
                                // missing or near-empty file shows the "no internal database"
                                // message instead of overwriting the export.
                                if (internalDatabase.exists() && internalDatabase.length() >= 10) {
                                    Toaster.postToast(context.getString(R.string.database_export_process, internalDatabase.getAbsolutePath(), externalDatabase.getAbsolutePath()), Toast.LENGTH_LONG);

                                    FileInputStream internalInput = new FileInputStream(internalDatabase);
                                    try {
                                        StorageUtils.copyStream(internalInput, new FileOutputStream(externalDatabase));
                                    } finally {
                                        // Closes the input in finally so the source file handle is
                                        // released even when the copy throws an IOException.
                                        internalInput.close();
                                    }
                                    Toaster.showToast(R.string.general_done);
                                } else {
                                    Toaster.showToast(R.string.database_export_failed_no_internal);
                                }
                            } catch (IOException e) {
                                // IO failures are logged under DataAccess's tag and reported with
                                // a toast; the task still returns normally.
                                Logs.logException(DataAccess.TAG, e);

                                Toaster.showToast(R.string.database_export_failed);
                            }
                        } else {
                            Toaster.showToast(R.string.general_no_permission);
                        }
                        return null;
                    }
                }.executeOnExecutor(AppUtils.threadPool);

                return true;
            }
        });

        preference = getPreferenceManager().findPreference("gliderun_server_clear_sync");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference1) {
                    DataAccess dataAccess = DataAccess.getInstance();
                    // Hands the reset callable to DataAccess's batch runner straight from the
                    // click, without binding any service.
                    dataAccess.runBatchTasks(new ResetGliderunSyncCallable(dataAccess));
                    return true;
                }
            });
        }

        preference = getPreferenceManager().findPreference("fitness_syncer_clear_sync");
        if (preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference1) {
                    DataAccess dataAccess = DataAccess.getInstance();
                    // Same pattern as the server sync reset, with the FitnessSyncer reset
                    // callable.
                    dataAccess.runBatchTasks(new ResetFitnessSyncerCallable(dataAccess));
                    return true;
                }
            });
        }
    }

    /**
     * Lists a gliderun/database folder under each storage root as both the entry and the value of
     * the ListPreference, so the stored value is the absolute path itself.
     */
    protected static void loadExternalDatabaseLocations(final ListPreference externalDatabasePathPreference, final Activity context, final String key) {
        Set<File> externalDirs = StorageUtils.getStorageDirs(context);
        final File externalStorage = Environment.getExternalStorageDirectory();
        // The primary external storage is added to the discovered directories; because the
        // collection is a Set, it is listed only once even if the helper already returned it.
        externalDirs.add(externalStorage);

        final List<String> paths = new ArrayList<String>();

        for (File externalDir : externalDirs) {
            File f = new File(externalDir, "gliderun/database");
            paths.add(f.getAbsolutePath());
        }
        externalDatabasePathPreference.setEntries(paths.toArray(new String[paths.size()]));
        externalDatabasePathPreference.setEntryValues(paths.toArray(new String[paths.size()]));

        externalDatabasePathPreference.setTitle(R.string.database_location_external_path);

        if (!paths.isEmpty()) {
            // The default points at gliderun/database on the primary external storage, which is
            // always among the listed paths.
            externalDatabasePathPreference.setDefaultValue(new File(externalStorage, "gliderun/database").getAbsolutePath());
        }

        // getEntry is non-null only when the stored value matches one of the listed paths;
        // otherwise the summary falls back to the path DataAccess currently reports.
        if (externalDatabasePathPreference.getEntry() != null) {
            externalDatabasePathPreference.setSummary(externalDatabasePathPreference.getEntry());
        } else {
            externalDatabasePathPreference.setSummary(DataAccess.getExternalDatabasePath());
        }
        externalDatabasePathPreference.setDialogTitle(R.string.database_location_external_path);

        // The key is set again at the end, and each caller passes the same key the preference was
        // found under.
        externalDatabasePathPreference.setKey(key);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Acts only after the shutdown dialog was accepted; an ordinary destroy, such as leaving
        // the screen, does not stop anything.
        if (shutdownRequested) {
            getActivity().stopService(new Intent(getActivity(), TrackService.class));
            getActivity().stopService(new Intent(getActivity(), WidgetService.class));
            // The tracking and widget services are stopped first, and then the process is asked to
            // exit after a delay so the next launch opens the database at the new location.
            AppUtils.exitAfterDelay();
            shutdownRequested = false;
        }
    }
}
