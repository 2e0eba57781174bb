/*
 * Runs as a bound Android service that stores, edits, deletes and restores track activities,
 * imports GPX text, exports activities to files, and builds per-day statistics plus week, month
 * and year summaries from stored track points. Day stats are looked up in layers: the in-memory
 * lastDayStats for today, then an LruCache that every access checks for null, then JSON in the
 * data preferences, and last the general preferences. Only a miss is computed, from a full pass
 * over that day's points. Write paths such as saveTrackPoints, saveSession, updateSession and
 * optimizeRange call invalidateStats for each touched date, dropping the matching day, week, month
 * and year entries. Clients reach the instance through SessionBinder.getService().
 */
package com.torrolix.and.gliderun.domain.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.util.LruCache;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.misc.TransactionManager;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackWayPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.export.GoogleEarthWriter;
import com.torrolix.and.gliderun.domain.service.export.GpxExtensionWriter;
import com.torrolix.and.gliderun.domain.service.export.GpxRouteParser;
import com.torrolix.and.gliderun.domain.service.export.GpxTrackParser;
import com.torrolix.and.gliderun.domain.service.export.GpxWriter;
import com.torrolix.and.gliderun.domain.service.export.KmlWriter;
import com.torrolix.and.gliderun.domain.service.export.TcxWriter;
import com.torrolix.and.gliderun.domain.service.export.TrackExporter;
import com.torrolix.and.gliderun.domain.service.export.WriterBase;
import com.torrolix.and.gliderun.domain.service.net.WalkJogRunClient;
import com.torrolix.and.gliderun.domain.service.stats.ActivityEntry;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.domain.service.stats.SleepConfig;
import com.torrolix.and.gliderun.domain.service.stats.SleepSensitivity;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.util.SpeedUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.service.binding.ServiceProvider;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.util.ListUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.ResultListener;
import com.torrolix.and.util.StorageUtils;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.util.buffer.IntMovingAverage;
import com.torrolix.and.view.util.Toaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service whose public methods are called directly by clients holding the instance returned
 * from SessionBinder. The stats caches and lastDayStats are plain fields with no locking around
 * them.
 */
@SuppressWarnings("unchecked")
public class SessionService extends Service {
    static final String LOG_TAG = "SessionService";

    /**
     * Holds the toString() of the four formats written by exportSessions. KML_GE is not in this
     * list; exportToGoogleEarth writes that format on its own.
     */
    public static final String[] EXPORT_FORMATS = new String[]{
            ExportFormat.GPX.toString(),
            ExportFormat.GPX_EXT.toString(),
            ExportFormat.KML.toString(),
            ExportFormat.TCX.toString()
    };

    public static final String[] SHARE_MESSAGE_TYPES = new String[]{
            ShareTarget.GPX_MESSAGE.toString(),
            ShareTarget.KML_MESSAGE.toString()
    };

    /**
     * Guards optimizeRange so that only one non-debug range pass runs at a time. A debug pass
     * neither checks nor releases this flag.
     */
    public AtomicBoolean optimizing = new AtomicBoolean();
    /**
     * Memoized start of day of the earliest stored track point. Once set it is never cleared in
     * this class; while it is null, findFirstTrackDate queries the store again on each call.
     */
    public Date firstDate;
    /**
     * Fast path for today's day stats. getDayStats assigns it only when the stats' dayStart equals
     * the start of the current day. Any day invalidation clears it, whatever date was invalidated.
     */
    SessionStats lastDayStats;
    private final IBinder binder = new SessionBinder();
    /**
     * Both caches start as null and every use checks for null first. While they stay null, each
     * lookup falls through to the preferences.
     */
    private LruCache<String, SessionStats> dayStatsCache = null;
    private LruCache<String, PeriodSummary> periodStatsCache = null;


    /**
     * Widens the session's start and end so they cover every segment's dates, and persists only if
     * either one moved. Open sessions are skipped. Date.before and Date.after dereference their
     * argument, so session.dateStart and dateEnd must be set whenever a segment carries the
     * matching date.
     */
    public final void updateSessionDates(TrackActivity session) {
        if (session.isOpen()) return;

        boolean change = false;
        for (TrackSegment segment : session.trackPeriods) {
            Date dateStart = segment.dateStart;
            if (dateStart != null && dateStart.before(session.dateStart)) {
                session.dateStart = dateStart;
                change = true;
            }

            Date dateEnd = segment.dateEnd;
            if (dateEnd != null && dateEnd.after(session.dateEnd)) {
                session.dateEnd = dateEnd;
                change = true;
            }
        }

        // Saves the row without recomputing totals, and with refreshSeries true, so the stats for
        // the new dateStart are invalidated when a row was updated.
        if (change) updateSession(session, false, false, true);
    }

    /**
     * Keys combine a fixed prefix with the epoch millis of the period start, so any time inside
     * the same day, week, month or year maps to one key. For example, 09:10 and 21:45 on the same
     * day both resolve to that day's midnight millis. Each key is removed from the general
     * preferences, from the matching LruCache and from the data preferences.
     */
    public final void invalidateStats(Date date, boolean day, boolean week, boolean month, boolean year) {
        if (day) AppSettings.removeIfPresent("generatedstats_v5_day_" + DaySummary.startOfDay(date).getTime().getTime());

        if (week) AppSettings.removeIfPresent("generatedstats_v5_week_" + DaySummary.weekStart(date, 0).getTime().getTime());

        if (month) AppSettings.removeIfPresent("generatedstats_v5_month_" + DaySummary.monthStart(date, 0).getTime().getTime());

        if (year) AppSettings.removeIfPresent("generatedstats_v5_year_" + DaySummary.yearStart(date, 0).getTime().getTime());

        // The data-preference removals are batched in one editor and applied together at the end.
        SharedPreferences.Editor editor = AppSettings.getDataPreferences().edit();

        if (day) {
            String key = "generatedstats_v5_day_" + DaySummary.startOfDay(date).getTime().getTime();
            if (dayStatsCache != null) dayStatsCache.remove(key);
            // Cleared even when the invalidated date is not today, which forces the next request
            // for today past the fast path.
            lastDayStats = null;

            editor.remove(key);
        }
        if (week) {
            String key = "generatedstats_v5_week_" + DaySummary.weekStart(date, 0).getTime().getTime();
            if (periodStatsCache != null) periodStatsCache.remove(key);
            editor.remove(key);
        }
        if (month) {
            String key = "generatedstats_v5_month_" + DaySummary.monthStart(date, 0).getTime().getTime();
            if (periodStatsCache != null) periodStatsCache.remove(key);
            editor.remove(key);
        }
        if (year) {
            String key = "generatedstats_v5_year_" + DaySummary.yearStart(date, 0).getTime().getTime();
            if (periodStatsCache != null) periodStatsCache.remove(key);
            editor.remove(key);
        }

        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        editor.apply();
    }

    /**
     * Resets the sync state only for rows that already exist, that is, when the id is not 0. New
     * sessions are saved with whatever sync state they carry. The same instance is returned, with
     * the store free to set its id.
     */
    public final TrackActivity saveSession(TrackActivity session,
                                     boolean updateStats) {
        if (session.id != 0) session.resetSync();
        DataAccess.getInstance().saveTrackActivity(session, true);

        // Invalidation is keyed on dateStart only, so stats for other days the session spans are
        // left in place.
        if (session.dateStart != null && updateStats) {
            invalidateStats(session.dateStart, true, true, true, true);
        }

        return session;
    }


    /**
     * Builds a SessionMetrics configured from three settings. When loadPoints is set, every point
     * of the activity is fed to addSample inside one batch task. With smooth also set, each
     * point's caloriesDelta is recomputed from the processor's current smoothed speed, and the
     * point is written back only if the value changed. The smooth flag has no effect unless
     * loadPoints is set.
     */
    public final SessionMetrics createTrackProcessor(final TrackActivity activity, final boolean loadPoints,
                                                     final boolean smooth) {
        final SessionMetrics metrics = new SessionMetrics(activity);
        metrics.useSmoothedSpeed = AppSettings.getBoolean2("track_location_speed_smooth", true);
        metrics.useGpsSpeed = AppSettings.getBoolean2("track_location_use_gps_speed", true);
        metrics.strideEnabled = AppSettings.getBoolean2("track_stride_recalculate", false);

        if (loadPoints) {
            DataAccess.getInstance().runBatchTasks(new Callable() {
                @Override
                public Object call()
                        throws Exception {
                    Callback handler = new Callback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public boolean accept(Object object) {
                            TrackPoint point = (TrackPoint) object;

                            if (smooth) {
                                // Calories are computed before addSample, so smoothedSpeed still
                                // reflects the points before this one rather than this point.
                                double caloriesDelta = metrics.calcCalories(point.timeDelta, metrics.smoothedSpeed);
                                if (caloriesDelta != point.caloriesDelta) {
                                    point.caloriesDelta = caloriesDelta;
                                    DataAccess.getInstance().updateTrackPoint(point);
                                }
                            }
                            metrics.addSample(point);

                            return true;
                        }

                        @Override
                        public void onFinish() {
                        }

                    };
                    // Traverses the activity's points one by one into the handler; accept returns
                    // true, so nothing stops the traversal early from here.
                    DataAccess.getInstance().iterateTrackPoints(activity.id, null, 0, null, null, false, handler);

                    return null;
                }
            });
        }

        return metrics;
    }


    /**
     * Does nothing when no entry has the given id. Otherwise the entry is deleted and every period
     * containing its date is invalidated.
     */
    public final void deleteDailyLog(Integer id) {
        Nutrition nutrition = DataAccess.getInstance().getNutritionById(id);

        if (nutrition != null) {
            DataAccess.getInstance().deleteNutrition(nutrition);
            invalidateStats(nutrition.date, true, true, true, true);
        }
    }


    /**
     * Deletion takes two steps: the first call only sets the deleted flag and updates the row, and
     * a call on an already flagged session, or one with doNotMarkAsDeleted set, removes it from
     * the store. restoreSessions undoes the first step.
     */
    public final void markSessionDeleted(final TrackActivity session, final boolean doNotMarkAsDeleted) {
        if (doNotMarkAsDeleted || session.deleted) {
            DataAccess.getInstance().deleteTrackActivity(session);
        } else {
            session.deleted = true;
            updateSession(session, false, false, true);
        }
    }


    /**
     * Writes each session to its own file named after the session name, its id and the format's
     * extension. For example, name "Morning" with id 12 gives "Morning12." followed by the
     * extension. A FileNotFoundException stops the loop and returns false, and files written for
     * earlier sessions remain.
     */
    public final boolean exportSessions(List<TrackActivity> sessions, ExportFormat exportFormat,
                                        LapListener progressListener) {
        try {
            for (TrackActivity session : sessions) {
                // The export directory is resolved again for every session.
                File sddir = StorageUtils.getOrCreateDir("gliderun/export");
                String exportFileName = session.name + session.id + "." + exportFormat.extension;
                File exportFile = new File(sddir, exportFileName);
                OutputStream fos = new FileOutputStream(exportFile);
                // exportSession closes the stream itself, on both success and failure.
                exportSession(session, exportFormat, fos, progressListener);
            }

            return true;
        } catch (FileNotFoundException e) {
            Logs.logException(LOG_TAG, e);

            return false;
        }
    }

    /**
     * Writes the activity as KML_GE into a "temp_external" folder under the cache directory, then
     * opens it in an external viewer from the listener once the write has succeeded.
     */
    public final void exportToGoogleEarth(final TrackActivity session) {
        try {
            String exportFileName = session.name + session.id + "." + ExportFormat.KML_GE.extension;
            File exportDir = new File(getCacheDir(), "temp_external");
            exportDir.mkdirs();
            final File tempFile = new File(exportDir, exportFileName);
            FileOutputStream os = new FileOutputStream(tempFile);

            // writeExport calls onLapStart only after the whole document has been written,
            // onLapEnd only on failure, and onTimeChanged for each written point. Only onLapStart
            // acts here.
            writeExport(session, new GoogleEarthWriter(this), os, new LapListener() {

                @Override
                public void onLapStart(TrackActivity exported) {
                    Uri uri;
                    Toaster.postToast("Starting googleEarth " + (AppUtils.isDebuggable() ? tempFile.toString() : ""));

                    try {
                        // Blocks the calling thread for one second before the URI is built; an
                        // interrupt only ends the wait early.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // NOP
                    }

                    // The URI uses the app's authority with the file's full path as its path.
                    uri = new Uri.Builder().scheme("content").authority("com.torrolix.and.gliderun").path(tempFile.getPath()).build();

                    // Read access is granted to the viewer's package for this URI before the
                    // activity is started, and the intent carries the same read flag.
                    grantUriPermission("com.google.earth", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent intent = new Intent()
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .setClassName("com.google.earth", "com.google.earth.EarthActivity")
                            .setDataAndType(uri, "application/vnd.google-earth.kml+xml");

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onTimeChanged(long current, long total) {
                }

                @Override
                public void onLapEnd(TrackActivity failed) {
                }
            });
        } catch (IOException e) {
            // Only opening the file reaches this catch, because writeExport handles its own
            // failures and reports them through onLapEnd.
            Logs.logFormattedError(LOG_TAG, "doTrackActivityGoogleEarth", e, new Object[0]);
        }
    }

    /**
     * Removes every key starting with the stats prefix from the general preferences, commits
     * synchronously, and shows the count. The data preferences, where the getters store new
     * entries, are not touched, and neither are the in-memory caches.
     */
    public static void clearStatsPreferences() {
        SharedPreferences sharedPreferences = AppSettings.getPreferences();
        Map<String, ?> prefMap = sharedPreferences.getAll();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int count = 0;
        for (String key : prefMap.keySet()) {
            if (key.startsWith("generatedstats_")) {
                editor.remove(key);
                count++;
            }
        }
        editor.commit();
        Toaster.postToast("Removed " + count + " stats");

    }

    /**
     * A format not handled below leaves the exporter null. writeExport then fails on it and
     * reports onLapEnd.
     */
    public final boolean exportSession(final TrackActivity session,
                                       final ExportFormat exportFormat, OutputStream outputStream,
                                       final LapListener progressListener) {
        WriterBase exporter = null;

        switch (exportFormat) {
            case TCX:
                exporter = new TcxWriter(this);
                break;
            case GPX:
                exporter = new GpxWriter();
                break;
            case GPX_EXT:
                exporter = new GpxExtensionWriter();
                break;
            case KML:
                exporter = new KmlWriter(this);
                break;
            case KML_GE:
                exporter = new GoogleEarthWriter(this);
                break;
        }

        return writeExport(session, exporter, outputStream, progressListener);
    }

    /**
     * Output order is document, the waypoint folder, lap, then one track per period holding its located
     * points, then the lap end. A period with no located point emits no track at all.
     */
    private static boolean writeExport(TrackActivity session, TrackExporter exporter, OutputStream outputStream,
                                       LapListener progressListener) {
        boolean results = false;

        try {
            exporter.open(outputStream);

            exporter.startDocument(session);

            exporter.startFolder();
            for (TrackWayPoint wayPoint : session.trackWayPoints) {
                exporter.writeWaypoint(wayPoint);
            }
            exporter.endFolder();

            // The first and last points bound the lap; each is passed to startLap or endLap
            // respectively.
            TrackPoint firstTrackPoint = DataAccess.getInstance().getFirstTrackPointOfActivity(session, true);

            TrackPoint lastPoint = DataAccess.getInstance().getLastTrackPoint(session, true, false);

            exporter.startLap(session, firstTrackPoint);

            long p = 0L;
            // The progress total comes from a store count, while p counts only located points read
            // from the in-memory segments, so the listener receives p out of total.
            long total = DataAccess.countPositionedPoints(session.id);
            for (TrackSegment segment : session.trackPeriods) {
                boolean started = false;
                // Reads the points already held on each segment, not from the store, so segments
                // must be loaded with their points before the call.
                for (Iterator<TrackPoint> iterator = segment.trackPoints.iterator(); iterator.hasNext(); ) {
                    TrackPoint point = iterator.next();
                    // Points without a location are skipped and counted nowhere, including in the
                    // progress value.
                    if (point.isLocationSet()) {
                        if (!started) {
                            exporter.startTrack();
                            started = true;
                        }

                        exporter.writeTrackPoint(point);
                        p++;
                        if (progressListener != null) {
                            progressListener.onTimeChanged(p, total);
                        }
                    }
                }
                if (started) {
                    exporter.endTrack();
                }
            }

            // The lap description lists the id, name, description, formatted start and end, a
            // blank line, and then the raw dateEnd string.
            exporter.endLap(session, lastPoint, new StringBuilder().append("Track Activity #" + session.id).append("\n")
                    .append(session.name).append("\n").append(session.description).append("\n")
                    .append(TimeFormat.formatDateTime(session.dateStart)).append("\n")
                    .append(TimeFormat.formatDateTime(session.dateEnd)).append("\n").append("\n")
                    .append(session.dateEnd).append("\n"));

            exporter.endDocument();
            // Flushes the exporter's own buffers before the listener fires, so the file is
            // complete when onLapStart opens it.
            exporter.flush();

            if (progressListener != null) {
                progressListener.onLapStart(session);
            }

            outputStream.flush();
            outputStream.close();

            results = true;
        } catch (Exception e) {
            Logs.logFormattedError(LOG_TAG, "exportFailed", e, new Object[0]);

            try {
                outputStream.close();
            } catch (IOException closeError) {
                // NOP
            }

            if (progressListener != null) {
                progressListener.onLapEnd(session);
            }
            results = false;
        }

        return results;
    }


    /**
     * Runs optimizeRange in 24-hour windows from the last stored bound, or from the first track
     * day, up to three days before now, then stores that bound for the next run. For example, if
     * now is day 10 at 14:00 and from is day 5 at 00:00, the bound is day 7 at 14:00. The windows
     * run day 5 to 6, 6 to 7, and 7 to 8, and the next run starts at day 7 at 14:00, so later
     * windows are not aligned to midnight.
     */
    public final void optimizeTrackPoints(boolean debug) {
        long lastOptimized = AppSettings.getLong2("optimize.trackpoint.incremental.lastdate", -1L);
        Date from = null;
        if (lastOptimized > 0) from = new Date(lastOptimized);
        else from = findFirstTrackDate();

        // A null from means no track point exists yet, so nothing is stored and the next run
        // begins from the first point again.
        if (from == null) {
            Toaster.postToast("No points");
            return;
        }

        Calendar to = Calendar.getInstance();
        to.setTime(new Date());
        // Keeping the last three days out lets recent points still receive updates from
        // saveTrackPoints before they are merged.
        to.add(Calendar.DAY_OF_YEAR, -3);

        Date boundTo = to.getTime();

        if (debug)
            Toaster.postToast("Optimize " + TimeFormat.formatDate(from) + " - " + TimeFormat.formatDate(boundTo));

        to.setTime(from);
        Date rangeStart = from;
        while (rangeStart.before(boundTo)) {
            to.add(Calendar.DAY_OF_YEAR, 1);
            Date range = to.getTime();

            optimizeRange(rangeStart, range, debug);

            rangeStart = range;
        }

        if (debug)
            Toaster.postToast("Optimize " + TimeFormat.formatDate(from) + " - " + TimeFormat.formatDate(boundTo) + " Done");

        AppSettings.putLong("optimize.trackpoint.incremental.lastdate", boundTo.getTime());
    }

    /**
     * Collapses runs of unlocated global-activity points with matching readings into the last
     * point of each run. The earlier points are deleted, and the last one absorbs their time and
     * steps, averages their intensity, ORs their moving flag, and gets its calories recomputed.
     * All deletes and updates commit in one transaction, and every touched day is then
     * invalidated.
     */
    private void optimizeRange(final Date from, final Date to, boolean debug) {
        // A debug call runs even while another pass holds the flag, and it does not release the
        // flag in the finally block.
        if (debug || optimizing.compareAndSet(false, true)) {
            try {
                final Set<TrackPoint> toDelete = new HashSet<TrackPoint>();
                final Set<TrackPoint> toUpdate = new HashSet<TrackPoint>();
                final Set<Date> invalidate = new HashSet<Date>();

                TrackActivity session = DataAccess.getInstance().getOrCreateGlobalActivity();
                final SessionTotals totals = new SessionTotals(session);

                Callback handler = new Callback() {
                    // The group and previous point persist across accept calls, so the handler
                    // must not be shared between iterations.
                    List<TrackPoint> group = new ArrayList<TrackPoint>();

                    private TrackPoint previous;

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public boolean accept(Object object) {
                        TrackPoint point = (TrackPoint) object;

                        if (previous != null) {
                            // Repairs a point's timeDelta from the real gap when that gap is at
                            // least one minute and under 24 hours. For example, with previous at
                            // 10:00 and point at 10:05 storing 60000, the value becomes 300000.
                            // The repair is only persisted if this point ends up as the last of a
                            // flushed group.
                            long delta = point.getDate().getTime() - previous.getDate().getTime();
                            if (delta != point.timeDelta && delta >= 60000 && delta < 24 * 60 * 60 * 1000)
                                point.timeDelta = delta;
                        }
                        previous = point;

                        // The first point of a group is added even if it has a location.
                        if (group.isEmpty()) {
                            group.add(point);
                        } else {
                            // A located point closes the current group and is not added to any
                            // group, so located points are never merged or deleted.
                            if (point.isLocationSet()) {
                                flushGroup();
                            } else {
                                // Points on different calendar days are never merged, which keeps
                                // each day's stats self-contained.
                                boolean flush = !org.apache.commons.lang3.time.DateUtils.truncate(point.date, Calendar.DATE).equals(org.apache.commons.lang3.time.DateUtils.truncate(group.get(group.size() - 1).date, Calendar.DATE));
                                if (!flush) {
                                    long groupTimeDelta = 0;
                                    long stepsDelta = 0;
                                    // The new point is compared with every member and stops at the
                                    // first difference. Heart rate and the three sleep-detection
                                    // values tolerate a difference of 1, while the other readings
                                    // must match exactly. For example, a group at heart rate 70
                                    // accepts 71 but flushes on 72.
                                    for (TrackPoint tp2 : group) {
                                        flush = Math.abs(tp2.activityIntensity - point.activityIntensity) > 0;
                                        flush = flush || Math.abs(tp2.heartRate - point.heartRate) > 1;
                                        flush = flush || Math.abs(tp2.temperature - point.temperature) > 0;
                                        flush = flush || Math.abs(tp2.glucose - point.glucose) > 0;
                                        flush = flush || Math.abs(tp2.bloodPressureDiastolic - point.bloodPressureDiastolic) > 0;
                                        flush = flush || Math.abs(tp2.bloodPressureSystolic - point.bloodPressureSystolic) > 0;

                                        flush = flush || Math.abs(tp2.sleepDetectMove - point.sleepDetectMove) > 1;
                                        flush = flush || Math.abs(tp2.sleepDetectSnore - point.sleepDetectSnore) > 1;
                                        flush = flush || Math.abs(tp2.sleepDetectSuccess - point.sleepDetectSuccess) > 1;

                                        // Adds the incoming point's own step delta once per member
                                        // checked. With three members and 20 steps this reaches
                                        // 60, which exceeds the 50-step limit and flushes.
                                        if (point.pedometerStepDelta >= 0)
                                            stepsDelta += point.pedometerStepDelta;

                                        groupTimeDelta += tp2.timeDelta;

                                        if (flush) {
                                            break;
                                        }
                                    }
                                    // groupTimeDelta sums the members' stored timeDelta values, so
                                    // a group covering more than ten minutes is closed before the
                                    // new point joins.
                                    flush = flush || groupTimeDelta > (10 * 60 * 1000); // Flush from time to time
                                    flush = flush || stepsDelta > (50); // Flush from time to time
                                }

                                if (flush) {
                                    flushGroup();
                                }

                                // After a flush this point starts the next group, and without a
                                // flush it extends the current one.
                                group.add(point);
                            }
                        }
                        return true;
                    }

                    // A group of one is only cleared. For n members, the first n-1 are deleted and
                    // the last absorbs them. For example, timeDeltas of 60000 each with step
                    // deltas 5, 7 and 4 give the last point 180000 and 4 + 12 = 16 steps.
                    private void flushGroup() {
                        if (group.size() > 1) {
                            int timeDelta = 0;
                            int stepsDelta = 0;
                            IntMovingAverage movingAverage = new IntMovingAverage(group.size());

                            boolean moving = false;
                            for (int i = 0; i < (group.size() - 1); i++) {// Skip last
                                TrackPoint atp = group.get(i);

                                timeDelta += atp.timeDelta;
                                stepsDelta += atp.pedometerStepDelta >= 0 ? atp.pedometerStepDelta : 0;

                                // Intensity -1 marks a missing value and is left out of the
                                // average. The last point's own intensity is replaced by the
                                // average over the earlier members only.
                                if (atp.activityIntensity != -1) movingAverage.add(atp.activityIntensity);

                                moving |= atp.moving;

                                toDelete.add(atp);
                                invalidate.add(org.apache.commons.lang3.time.DateUtils.truncate(atp.date, Calendar.DATE));
                            }

                            TrackPoint last = group.get(group.size() - 1);
                            last.timeDelta += timeDelta;
                            last.pedometerStepDelta = (last.pedometerStepDelta >= 0 ? last.pedometerStepDelta : 0) + stepsDelta;
                            last.activityIntensity = movingAverage.average();
                            last.moving |= moving;

                            // Calories are recomputed over the merged timeDelta using totals built
                            // for the global activity.
                            double calories = totals.calcCalories(last, last.timeDelta);
                            last.caloriesDelta = calories;

                            toUpdate.add(last);
                            invalidate.add(org.apache.commons.lang3.time.DateUtils.truncate(last.date, Calendar.DATE));
                        }

                        group.clear();
                    }

                    @Override
                    public void onFinish() {
                        // Flushes the trailing group, which no later point would otherwise close.
                        flushGroup();
                    }
                };

                DataAccess.getInstance().iterateTrackPoints(session.id, null, 0, from, to, false, handler);

                if (!toDelete.isEmpty() || !toUpdate.isEmpty()) {
                    try {
                        // Deletes and updates succeed or roll back together. A failure is rethrown
                        // as a RuntimeException, logged by the outer catch, and then no day is
                        // invalidated.
                        TransactionManager.callInTransaction(DataAccess.getInstance().database.getConnectionSource(), new Callable<Void>() {
                            @Override
                            public Void call()
                                    throws Exception {
                                // The partition size is max(1, n / 100). For example, 2500 points
                                // give 25 and 50 points give 1.
                                for (List<TrackPoint> toDeleteChunk : ListUtils.partition(new ArrayList<TrackPoint>(toDelete), Math.max(1, toDelete.size() / 100))) {
                                    DataAccess.getInstance().getTrackPointDao().delete(toDeleteChunk);
                                }
                                for (TrackPoint toUpdateEntity : toUpdate) {
                                    DataAccess.getInstance().updateTrackPoint(toUpdateEntity);
                                }
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Invalidation runs only after the transaction has committed, so a rebuild cannot
                // read pre-merge points.
                for (Date d : invalidate) {
                    invalidateStats(d, true, true, true, true);
                }
            } catch (Exception e) {
                Logs.logException(LOG_TAG, e);
            } finally {
                // Non-debug passes always release the flag, even after a failure.
                if (!debug) optimizing.set(false);
            }
        } else Toaster.postToast("Optimize running");
    }

    /**
     * Returns the memoized value if set. Otherwise it loads the earliest track point and truncates
     * its date to the start of the day. With no points it returns null and does not memoize the
     * null.
     */
    public final Date findFirstTrackDate() {
        if (firstDate != null) return firstDate;

        TrackPoint firstTrackPoint = DataAccess.getInstance().getFirstTrackPoint();
        if (firstTrackPoint != null) {
            firstDate = firstTrackPoint.date;
            firstDate = SessionStats.startOfDay(firstDate).getTime();
        }
        return firstDate;
    }


    /**
     * A stored URL is delivered at once on the calling thread. For an open session without a URL
     * the listener is never called. Otherwise an AsyncTask builds the URL from the session's
     * points, saves it onto the session in the background, and delivers it on the main thread.
     */
    public final void loadThumbnailUrl(final TrackActivity session, final ResultListener<String> listener) {
        if (StringUtils.isNotEmpty(session.dataThumbnailUrl)) listener.onResult(session.dataThumbnailUrl);
        else if (!session.isOpen())
            new AsyncTask<Void, Void, String>() {
                @Override
                protected void onPostExecute(String url) {
                    listener.onResult(url);
                }

                @Override
                protected String doInBackground(Void[] params) {
                    final List<LatLng> points = new ArrayList<LatLng>();
                    DataAccess.getInstance().iterateTrackPoints(session.id, null, 0, null, null, true, new Callback() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public boolean accept(Object object) {
                            TrackPoint point = (TrackPoint) object;
                            points.add(new LatLng(point.getLatitude(), point.getLongitude()));

                            return true;
                        }

                        @Override
                        public void onFinish() {
                        }
                    });

                    // Fewer than 50 points are all encoded; at 50 or more, the list passes through
                    // ListUtils.sample before encoding.
                    String encoded = points.size() < 50 ? com.google.maps.android.PolyUtil.encode(points) : com.google.maps.android.PolyUtil.encode(ListUtils.sample(points));

                    int thumbnailImageSize = 128;
                    // %7C is the URL-encoded pipe that separates the path options: weight 3, red
                    // color, and the encoded polyline.
                    String thumbnailUrl = "http://maps.googleapis.com/maps/api/staticmap?size=" + thumbnailImageSize + "x" + thumbnailImageSize + "&path=weight:3%7Ccolor:red%7Cenc:" + encoded;

                    session.dataThumbnailUrl = thumbnailUrl;
                    // The row is updated from the background thread, which refreshes the stats for
                    // dateStart when a row changed.
                    updateSession(session, false, false, true);
                    return thumbnailUrl;
                }
            }.execute();
    }

    /**
     * Returns the session's open segment if the store finds one. Otherwise it creates a segment
     * started now and saves it without cascading.
     */
    public static TrackSegment getOrCreateTrackPeriod(TrackActivity session) {
        TrackSegment trackPeriod = DataAccess.getInstance().getOpenSegment(session);
        if (trackPeriod != null) return trackPeriod;

        trackPeriod = new TrackSegment();
        trackPeriod.session = session;
        trackPeriod.dateStart = new Date();

        DataAccess.getInstance().saveTrackSegment(trackPeriod, false);

        return trackPeriod;
    }

    /**
     * Looks the month up in the LruCache, then the data preferences, then the general preferences.
     * On a full miss it builds one DaySummary per day through getDayStats with onlySummary set,
     * which also caches each day. The result is stored as JSON in the data preferences, and any
     * copy in the general preferences is dropped.
     */
    public final PeriodSummary getMonthStats(Date date) {
        // **** Preload
        Calendar calendar = SessionStats.monthStart(date, 0);
        Date boundDate = calendar.getTime();

        String monthKey = "generatedstats_v5_month_" + boundDate.getTime();
        if (periodStatsCache != null) {
            PeriodSummary summary = periodStatsCache.get(monthKey);
            if (summary != null) return summary;
        } // **** End Preload

        String json = AppSettings.getDataString(monthKey);
        // A JSON hit found only in the general preferences is returned but not copied to the data
        // preferences.
        if (json == null) json = AppSettings.getString2(monthKey, null);

        if (json != null) {
            PeriodSummary monthSummary = PeriodSummary.fromJson(json);
            if (periodStatsCache != null) periodStatsCache.put(monthKey, monthSummary);

            return monthSummary;
        }

        PeriodSummary monthSummary = new PeriodSummary();
        monthSummary.startDay = boundDate.getTime();

        int month = calendar.get(Calendar.MONTH);
        // The loop stops once adding a day moves the calendar into the next month. For example, a
        // 30-day month yields 30 entries, and endDay is the start of the last day.
        while (calendar.get(Calendar.MONTH) == month) {
            Date day = calendar.getTime();
            monthSummary.endDay = day.getTime();

            SessionStats dayStats = getDayStats(day, true);
            DaySummary dayStatsGlance = new DaySummary(dayStats);
            monthSummary.days.add(dayStatsGlance);

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        AppSettings.putDataString(monthKey, monthSummary.toJson());
        // Removed only after the new copy is written, so a copy of the summary stays in one of the
        // two stores throughout.
        AppSettings.removeIfPresent(monthKey);

        if (periodStatsCache != null) periodStatsCache.put(monthKey, monthSummary);

        return monthSummary;
    }

    /**
     * Follows the same lookup and storage order as getMonthStats, but always builds exactly seven
     * days from the week start that SessionStats.weekStart returns.
     */
    public final PeriodSummary getWeekStats(Date date) {
        // **** Preload
        Calendar calendar = SessionStats.weekStart(date, 0);
        Date boundDate = calendar.getTime();

        String weekKey = "generatedstats_v5_week_" + boundDate.getTime();
        if (periodStatsCache != null) {
            PeriodSummary summary = periodStatsCache.get(weekKey);
            if (summary != null) return summary;
        } // **** End Preload

        String json = AppSettings.getDataString(weekKey);
        if (json == null) json = AppSettings.getString2(weekKey, null);
        if (json != null) {
            PeriodSummary weekSummary = PeriodSummary.fromJson(json);
            if (periodStatsCache != null) periodStatsCache.put(weekKey, weekSummary);

            return weekSummary;
        }

        PeriodSummary weekSummary = new PeriodSummary();
        weekSummary.startDay = boundDate.getTime();
        for (int i = 0; i < 7; i++) {
            Date day = calendar.getTime();
            weekSummary.endDay = day.getTime();

            SessionStats dayStats = getDayStats(day, true);
            DaySummary dayStatsGlance = new DaySummary(dayStats);
            weekSummary.days.add(dayStatsGlance);

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        AppSettings.putDataString(weekKey, weekSummary.toJson());
        AppSettings.removeIfPresent(weekKey);
        if (periodStatsCache != null) periodStatsCache.put(weekKey, weekSummary);

        return weekSummary;
    }

    /**
     * Follows the same lookup and storage order as getMonthStats, with the period starting at
     * DaySummary.yearStart. The built summary holds one entry per day of that calendar year, 365
     * or 366.
     */
    public final PeriodSummary getYearStats(Date date) {
        // **** Preload
        Calendar calendar = DaySummary.yearStart(date, 0);
        Date boundDate = calendar.getTime();

        String yearKey = "generatedstats_v5_year_" + boundDate.getTime();
        if (periodStatsCache != null) {
            PeriodSummary summary = periodStatsCache.get(yearKey);
            if (summary != null) return summary;
        } // **** End Preload

        String json = AppSettings.getDataString(yearKey);
        if (json == null) json = AppSettings.getString2(yearKey, null);

        if (json != null) {
            PeriodSummary yearStats = PeriodSummary.fromJson(json);
            if (periodStatsCache != null) periodStatsCache.put(yearKey, yearStats);

            return yearStats;
        }

        PeriodSummary yearStats = new PeriodSummary();

        yearStats.startDay = boundDate.getTime();

        int year = calendar.get(Calendar.YEAR);
        // Ends when adding a day rolls the calendar into the next year.
        while (calendar.get(Calendar.YEAR) == year) {
            Date day = calendar.getTime();
            yearStats.endDay = day.getTime();

            SessionStats dayStats = getDayStats(day, true);
            DaySummary dayStatsGlance = new DaySummary(dayStats);
            yearStats.days.add(dayStatsGlance);

            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        AppSettings.putDataString(yearKey, yearStats.toJson());
        AppSettings.removeIfPresent(yearKey);
        if (periodStatsCache != null) periodStatsCache.put(yearKey, yearStats);

        return yearStats;
    }


    /**
     * Builds an HTML block of the session's name, dates, distance, times, speeds and elevations,
     * grouped by breaks. The begin and finish rows appear only when the matching date is set.
     */
    public final String buildSummaryHtml(TrackActivity session) {
        // getColor returns an ARGB int; %X prints it in hex, and substring(2) drops the alpha
        // byte. For an opaque 0xFF303F9F this gives "FF303F9F", then "303F9F". This holds only
        // while the alpha byte prints as two digits.
        String colorSno = String.format("<font color=\"#%s\">",
                String.format("%X",
                        getResources().getColor(R.color.primary_dark)).substring(2));

        StringBuilder sb = new StringBuilder().append("<div>");

        HtmlBuilder.appendResource(R.string.general_name, session.name, colorSno, "</font>", sb, true);

        if (session.dateStart != null)
            HtmlBuilder.appendResource(R.string.general_begin, TimeFormat.formatDateTime(session.dateStart), colorSno, "</font>", sb, true);

        if (session.dateEnd != null)
            HtmlBuilder.appendResource(R.string.general_finish, TimeFormat.formatDateTime(session.dateEnd), colorSno, "</font>", sb, true);

        HtmlBuilder.appendBreak(sb, true);

        HtmlBuilder.appendResource(R.string.metric_distance, DistanceUnit.formatDistance(session.statDistance, true), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_time_total, TimeFormat.formatHmsFromMillis(session.statTimeTotal, true, true), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_time_moving, TimeFormat.formatHmsFromMillis(session.statTimeMoving, true, true), colorSno, "</font>", sb, true);

        HtmlBuilder.appendBreak(sb, true);

        HtmlBuilder.appendResource(R.string.metric_speed_max, SpeedUnit.formatSpeed(session.statSpeedMax), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_speed_average, SpeedUnit.formatSpeed(session.statSpeedAverage), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_speed_average_moving, SpeedUnit.formatSpeed(session.statSpeedAverageMoving), colorSno, "</font>", sb, true);

        HtmlBuilder.appendBreak(sb, true);

        HtmlBuilder.appendResource(R.string.metric_elevation_max, DistanceUnit.formatDistance(session.statAltitudeMax, true), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_elevation_min, DistanceUnit.formatDistance(session.statAltitudeMin, true), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_elevation_cumulative_gain, DistanceUnit.formatDistance(session.statAltitudeCumulativeGain, true), colorSno, "</font>", sb, true);
        HtmlBuilder.appendResource(R.string.metric_elevation_cumulative_loss, DistanceUnit.formatDistance(session.statAltitudeCumulativeLoss, true), colorSno, "</font>", sb, true);

        sb.append("</div>");

        return sb.toString();
    }

    /**
     * Reloads the session, then parses the UTF-8 bytes of the text into it. If the parser returns
     * false or anything throws, the session goes through markSessionDeleted, which soft-deletes it
     * or hard-deletes one already flagged, and false is returned. The exception itself is not
     * logged.
     */
    public final boolean importSessionText(TrackActivity session,
                                           String text) {
        DataAccess.getInstance().refreshTrackActivity(session);

        InputStream isText = null;
        try {
            isText = new ByteArrayInputStream(text.getBytes("UTF-8"));

            // The track parser runs only when neither the session nor the text is identified as
            // WalkJogRun; either signal selects the route parser.
            boolean parsed = !WalkJogRunClient.isWalkJogRun(session) && !text.contains("WalkJogRun") ? new GpxTrackParser(session, this).parse(isText) : new GpxRouteParser(session, this).parse(isText);
            if (!parsed) {
                markSessionDeleted(session, false);
            }
            return parsed;
        } catch (Exception e) {
            markSessionDeleted(session, false);
        } finally {
            try {
                if (isText != null) {
                    isText.close();
                }
            } catch (IOException e) {
            }
        }

        return false;
    }

    /**
     * Merges incoming points into the activity inside one batch task, matching each by activity
     * and exact date. Matches are updated field by field, and the rest are created under the
     * segment for their calendar day. Every touched day is invalidated afterward, and every
     * touched segment has its sync reset and is saved. An empty list returns before any store
     * work.
     */
    public final void saveTrackPoints(final TrackActivity session, final List<TrackPoint> trackPoints) {
        if (trackPoints.isEmpty()) return;

        DataAccess.getInstance().runBatchTasks(new Callable() {
            @Override
            public Object call()
                    throws Exception {
                SessionTotals totals = new SessionTotals(session);

                TreeMap<Date, TrackSegment> periodByDate = new TreeMap<Date, TrackSegment>();
                Set<Date> invalidatedStats = new HashSet<Date>();
                Set<TrackSegment> updatedPeriods = new HashSet<TrackSegment>();
                for (TrackPoint tp : trackPoints) {
                    TrackPoint existing = DataAccess.getInstance().getTrackPointByActivityAndDate(session, tp.getDate());

                    if (existing != null) {
                        // A value of -1 marks intensity and activity level as absent, and a
                        // negative step delta marks steps as absent. Any one present value also
                        // copies the incoming timeDelta.
                        if (tp.activityIntensity != -1) {
                            existing.timeDelta = tp.timeDelta;
                            existing.activityIntensity = tp.activityIntensity;
                        }

                        if (tp.activityLevel != -1) {
                            existing.timeDelta = tp.timeDelta;
                            existing.activityLevel = tp.activityLevel;
                        }

                        if (tp.pedometerStepDelta >= 0) {
                            existing.timeDelta = tp.timeDelta;
                            existing.pedometerStepDelta = tp.pedometerStepDelta;
                            // The copied caloriesDelta is overwritten below by the recomputation
                            // over the final timeDelta.
                            existing.caloriesDelta = tp.caloriesDelta;
                        }

                        // Descriptions are concatenated with no separator, so "a" followed by "b"
                        // gives "ab".
                        if (tp.description != null)
                            existing.description = (existing.description != null ? existing.description : "") + tp.description;

                        if (tp.isHeartRateSet()) existing.heartRate = tp.heartRate;

                        // The moving flag can be set by a merge but never cleared.
                        existing.moving |= tp.moving;

                        double caloriesDelta = totals.calcCalories(existing, existing.timeDelta);
                        existing.caloriesDelta = caloriesDelta;

                        DataAccess.getInstance().updateTrackPoint(existing);

                        updatedPeriods.add(existing.trackPeriod);
                        invalidatedStats.add(org.apache.commons.lang3.time.DateUtils.truncate(existing.date, Calendar.DATE));
                    } else {
                        Date periodDate = org.apache.commons.lang3.time.DateUtils.truncate(tp.date, Calendar.DATE);
                        // Segments are looked up once per calendar day and reused for later points
                        // of that day. A null lookup result is remembered too and skipped when
                        // segments are saved.
                        TrackSegment period = periodByDate.get(periodDate);
                        if (period == null) {
                            period = DataAccess.getInstance().getSegmentForDate(session, periodDate);
                            periodByDate.put(periodDate, period);
                        }
                        tp.trackPeriod = period;

                        double caloriesDelta = totals.calcCalories(tp, tp.timeDelta);
                        tp.caloriesDelta = caloriesDelta;

                        DataAccess.getInstance().createTrackPoint(tp);

                        updatedPeriods.add(tp.trackPeriod);
                        invalidatedStats.add(org.apache.commons.lang3.time.DateUtils.truncate(tp.date, Calendar.DATE));
                    }
                }

                for (Date date : invalidatedStats) {
                    invalidateStats(date, true, true, true, true);
                }

                for (TrackSegment period : updatedPeriods) {
                    if (period != null) {
                        period.resetSync();
                        DataAccess.getInstance().saveTrackSegment(period, true);
                    }
                }

                return null;
            }
        });
    }


    /**
     * Every bind returns the same binder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Hands bound clients the enclosing service instance as an Object, which callers cast to
     * SessionService.
     */
    public final class SessionBinder
            extends Binder
            implements ServiceProvider {
        @Override
        public final Object getService() {
            return SessionService.this;
        }

    }

    /**
     * Clears the soft-delete flag on each session and updates its row, which also refreshes the
     * stats for its dateStart.
     */
    public final void restoreSessions(Collection<TrackActivity> sessions) {
        for (TrackActivity session : sessions) {
            session.deleted = false;
            updateSession(session, false, false, true);
        }
    }


    /**
     * When calculateTotals is set, the stats are cleared and rebuilt from every stored point
     * through createTrackProcessor, with calorie rewriting when withSessionsStats is set, and the
     * sync state is reset. The row is then updated, and the dateStart stats are invalidated only
     * if a row changed, dateStart is set and refreshSeries is true.
     */
    public final TrackActivity updateSession(TrackActivity session, boolean calculateTotals, boolean withSessionsStats, boolean refreshSeries) {
        if (calculateTotals) {
            session.clearStats();
            SessionMetrics aggregateStats = createTrackProcessor(session, true, withSessionsStats);
            session.setSessionStats(aggregateStats);

            session.resetSync();
        }

        int updatedRows = DataAccess.getInstance().updateTrackActivity(session, true);
        if (updatedRows != 0) {
            if (session.dateStart != null && refreshSeries) invalidateStats(session.dateStart, true, true, true, true);
        }
        return session;
    }


    /**
     * Returns one day's stats, trying in order: future days, lastDayStats, the LruCache, data
     * preferences, general preferences, then days before the first track. On a full miss it runs
     * one pass over every activity's points from the local day start to the end of the day. Only
     * with onlySummary set is the result cached, remembered as today and persisted.
     */
    public final SessionStats getDayStats(Date date, boolean onlySummary) {
        // Seeded with the input date's own millis, so repeated calls for the same instant produce
        // the same low random values in the sound track. Two calls at different times of the same
        // day use different seeds.
        final Random random = new Random(date.getTime());

        Calendar startOfDayCalendar = SessionStats.startOfDay(date);
        final long startOfDay = startOfDayCalendar.getTime().getTime();

        startOfDayCalendar.add(Calendar.DAY_OF_YEAR, 1);
        long endOfDay = startOfDayCalendar.getTime().getTime();

        // A day starting more than 24 hours from now gets empty stats, which are never cached. For
        // example, the day after tomorrow qualifies, but tomorrow does not.
        if (startOfDay > System.currentTimeMillis() + 24 * 60 * 60 * 1000) {
            SessionStats stats = new SessionStats();
            stats.goalMillis = System.currentTimeMillis();
            stats.dayStart = startOfDay;
            stats.dayEnd = endOfDay;
            return stats;
        }
        String key = "generatedstats_v5_day_".concat(String.valueOf(startOfDay));
        if (lastDayStats != null && lastDayStats.dayStart == startOfDay) {
            return lastDayStats;
        }

        if (dayStatsCache != null) {
            SessionStats summary = dayStatsCache.get(key);
            if (summary != null) return summary;
        }
        String json = AppSettings.getDataPreferences().getString(key, null);
        if (json == null) json = AppSettings.getPreferences().getString(key, null);

        // A JSON hit is returned without being copied into the data preferences. If
        // SessionStats.fromJson returns null, the code carries on and computes the day.
        if (json != null) {
            SessionStats stats = SessionStats.fromJson(json);
            if (stats != null) {
                if (dayStatsCache != null) dayStatsCache.put(key, stats);
                if (stats.dayStart == DaySummary.startOfDay(new Date()).getTimeInMillis())
                    lastDayStats = stats;
                return stats;
            }
        }

        Date firstTrackDate = findFirstTrackDate();
        // Days before the first recorded track get empty stats, which are not cached either.
        if (firstTrackDate != null && startOfDay < firstTrackDate.getTime()) {
            SessionStats outOfRange = new SessionStats();
            outOfRange.dayStart = startOfDay;
            outOfRange.dayEnd = endOfDay;
            return outOfRange;
        }

        final SessionStats stats = new SessionStats();
        stats.dayStart = startOfDay;
        stats.dayEnd = endOfDay;

        // These local bounds can differ from startOfDay and endOfDay. The pass below starts at
        // dayStart but counts vitals, calories and steps only from startOfDay.
        final long dayStart = stats.localDayStart();
        final long dayEnd = stats.localDayEnd();

        final PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        stats.strideLengthWalk = profile.getStrideLengthWalk();
        stats.strideLengthRun = profile.getStrideLengthRun();

        // The latest measurement on or before the day sets weight and BMI. Without one, the
        // calculations assume a weight of 60 and a BMI of 0.
        PersonalProfileMeasurement profileMeasurement = DataAccess.getInstance().getMeasurementOnOrBefore(new Date(startOfDay), true);
        if (profileMeasurement != null) {
            stats.weight = profileMeasurement.weight;
            stats.bmi = profileMeasurement.getBmi();
        } else {
            stats.weight = 60;
            stats.bmi = 0;
        }

        Nutrition nutritionDaylyLog = DataAccess.getInstance().getNutritionSum(new Date(startOfDay), new Date(endOfDay));
        stats.caloriesIntake = stats.caloriesIntake + nutritionDaylyLog.calories;
        stats.hydrationIntake = stats.hydrationIntake + nutritionDaylyLog.water;

        TrackActivity globalActivity = DataAccess.getInstance().getOrCreateGlobalActivity();
        // Sleep override times come from the global activity's segment that starts exactly at this
        // day's start; both ends must be set to enable them.
        TrackSegment tpGlobal = globalActivity != null ? DataAccess.getInstance().getSegmentByDateStart(new Date(startOfDay), globalActivity) : null;
        stats.sleepEnabled = tpGlobal != null && tpGlobal.sleepOverrideStart != null && tpGlobal.sleepOverrideEnd != null;
        if (stats.sleepEnabled) {
            stats.sleepStart = tpGlobal.sleepOverrideStart.getTime();
            stats.sleepEnd = tpGlobal.sleepOverrideEnd.getTime();
        }

        DataAccess.getInstance().iterateTrackPoints(null, null, 0, new Date(dayStart), new Date(endOfDay), false, new Callback() {
            // Distinct session segments already counted, so a segment's duration and its track
            // pulse are added only once however many of its points appear.
            private Set<TrackSegment> periods = new HashSet<TrackSegment>();

            private TrackPoint lastSample;

            // The most recent counted session segment. Samples outside its range count as outside
            // any session when calories and steps are assigned.
            private TrackSegment lastPeriod;

            private Calendar calendar = Calendar.getInstance();
            public long updatedAt;
            private long maxMillis = 0L;
            private long minMillis = 0L;
            // Minute-keyed intensity from session samples. onFinish merges this with the other two
            // maps into stats.samples.
            public TreeMap<Long, Integer> levels = new TreeMap<Long, Integer>();
            // Minute-keyed sleep movement or sound values, added in onFinish only at minutes that
            // have no level or a level of -1.
            public TreeMap<Long, Integer> tracks = new TreeMap<Long, Integer>();
            // Minute-keyed intensity from samples that belong to no session.
            public TreeMap<Long, Integer> samples = new TreeMap<Long, Integer>();
            private TrackPoint lastHeartSample;
            public SleepSensitivity sleepSensitivity;
            // Counts the non-session samples that had no reported intensity. onFinish compares
            // this count with the number of merged minutes.
            public int unknownCount;

            @Override
            public void onFinish() {
                updatedAt = System.currentTimeMillis();

                Set<TrackActivity> sessions = new HashSet<TrackActivity>();
                for (TrackSegment period : periods) {
                    sessions.add(period.session);
                }

                for (TrackActivity session : sessions) {
                    // Sessions are totaled under their parent type; a session with no type counts
                    // as other.
                    SessionType sessionType = session.sessionType != null ? session.sessionType.getParentType() : SessionType.other;

                    ActivityEntry activityEntry = stats.sessionTotals.get(sessionType);

                    if (activityEntry == null) {
                        activityEntry = new ActivityEntry();
                        stats.sessionTotals.put(sessionType, activityEntry);
                    }
                    // Each distinct session is counted once, using its whole time and distance
                    // even if part of it falls on another day.
                    activityEntry.duration += session.getTimeTotal();
                    activityEntry.distance += session.statDistance;
                    activityEntry.count++;
                }

                // **** Build samples from recorded

                stats.samples.clear();
                // levels goes in first, so a non-session sample at the same minute, put in later,
                // replaces it.
                stats.samples.putAll(levels);

                int valueCountOverLimit = 0;
                boolean hasFullLevels = false;

                if (!tracks.isEmpty()) {
                    for (Map.Entry<Long, Integer> e : tracks.entrySet()) {
                        Long t = e.getKey();
                        Integer s = stats.samples.get(t);
                        // Each such minute takes the track value and is counted. More than five
                        // such minutes select the first flag of SleepConfig.select.
                        if (s == null || s == -1) {
                            samples.put(t, e.getValue());
                            valueCountOverLimit++;
                        }
                    }
                }

                stats.samples.putAll(samples);

                if (stats.samples.size() > 0) {
                    // A ratio above 0.8 sets hasFullLevels. For example, 900 unknown samples over
                    // 1000 merged minutes gives 0.9. The numerator counts samples and the
                    // denominator counts minutes.
                    double percent = unknownCount / (double) stats.samples.size();
                    hasFullLevels = percent > 0.8;
                }

                SleepConfig config = SleepConfig.select(valueCountOverLimit > 5, hasFullLevels);
                stats.analyze(minMillis, config);

                // startTime ends up as the latest sample minute seen, including samples before
                // startOfDay.
                stats.startTime = maxMillis;
                updatedAt = System.currentTimeMillis();
            }

            @Override
            public boolean accept(Object object) {
                try {
                    TrackPoint sample = (TrackPoint) object;
                    // The sample time is truncated to the minute, and that minute is used as the
                    // key in every map below.
                    calendar.setTime(sample.date);
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long currentMillis = calendar.getTimeInMillis();
                    calendar.set(Calendar.MINUTE, 0);
                    maxMillis = maxMillis <= 0 ? currentMillis : Math.max(maxMillis, currentMillis);
                    minMillis = minMillis <= 0 ? currentMillis : Math.min(minMillis, currentMillis);

                    TrackSegment segment = sample.trackPeriod;
                    // A segment loaded without its session is fetched again by id so that
                    // isSession can be checked.
                    if (segment.session == null) {
                        segment = DataAccess.getInstance().getTrackSegmentById(segment.id);
                    }

                    boolean whithTrackActivity = segment.session.isSession();
                    // Only closed session segments that start on this day are counted. Each is
                    // added once, with a square pulse in tracks: 0 just before its start, 100 at
                    // start and end, and 0 just after. For example, 08:00 to 08:30 adds 30 minutes
                    // of sessionTime.
                    if (whithTrackActivity && !segment.isOpen() && segment.dateStart.getTime() >= startOfDay) {
                        lastPeriod = segment;
                        if (!periods.contains(segment)) {
                            long dateStart = segment.dateStart.getTime();
                            long dateEnd = segment.dateEnd.getTime();

                            stats.sessionTime += dateEnd - dateStart;
                            stats.tracks.put(dateStart - 1, 0);
                            stats.tracks.put(dateStart, 100);
                            stats.tracks.put(dateEnd, 100);
                            stats.tracks.put(dateEnd + 1, 0);

                            periods.add(segment);
                        }
                    }

                    int intensity = sample.activityIntensity;
                    int activityLevel = sample.activityLevel;

                    // The intensity is treated as missing when it is negative, or when it is 0
                    // while an activity level is reported.
                    if (intensity < 0 || (intensity == 0 && activityLevel > 0)) { // No reported intensity
                        if (whithTrackActivity) {
                            intensity = sample.moving ? 100 : 0;
                        } else {
                            unknownCount++;

                            // Non-session levels map to sensitivity bands. Above 200 gives
                            // upperBound + 10, above 100 gives lowerBound, above 50 gives level,
                            // and 1 to 50 gives 1. For example, level 150 becomes lowerBound. A
                            // level of 0 or less leaves the intensity unchanged.
                            if (activityLevel > 0) {
                                if (activityLevel > 200) {
                                    intensity = sleepSensitivity.upperBound + 10;
                                } else if (activityLevel > 100) {
                                    intensity = sleepSensitivity.lowerBound;
                                } else if (activityLevel > 50) {
                                    intensity = sleepSensitivity.level;
                                } else intensity = 1;
                            }
                        }
                    }

                    long timeDelta = sample.timeDelta;
                    // A zero timeDelta falls back to the gap since the last in-day sample. The
                    // first sample has no such gap and keeps 0.
                    long timeDeltaMillis = timeDelta == 0 && lastSample != null ? sample.getDate().getTime() - lastSample.getDate().getTime() : timeDelta;

                    if (intensity >= 0) {
                        // Spreads the value backward over the sample's minutes, capped at one day,
                        // and stops at the first minute that already has a value. For example, a
                        // 5-minute delta at 10:05 fills 10:04 down to 10:01. Values are clamped to
                        // 100 and never lower an existing minute.
                        long timeDeltaMinutes = Math.min(1440, timeDeltaMillis / (60 * 1000));
                        if (whithTrackActivity) {
                            Integer existingValue = levels.get(currentMillis);
                            int value = Math.min(100, Math.max(intensity, existingValue != null ? existingValue : 0));
                            levels.put(currentMillis, value);

                            for (int i = 1; i < timeDeltaMinutes; i++) {
                                long distributedTime = currentMillis - i * 60 * 1000;
                                if (levels.containsKey(distributedTime)) break;
                                else {
                                    levels.put(distributedTime, value);
                                }
                            }
                        } else {
                            Integer existingValue = samples.get(currentMillis);
                            int value = Math.min(100, Math.max(intensity, existingValue != null ? existingValue : 0));
                            samples.put(currentMillis, value);

                            for (int i = 1; i < timeDeltaMinutes; i++) {
                                long distributedTime = currentMillis - i * 60 * 1000;
                                if (samples.containsKey(distributedTime)) break;
                                else {
                                    samples.put(distributedTime, value);
                                }
                            }
                        }
                    }

                    int success = sample.sleepDetectSuccess;
                    int movement = sample.sleepDetectMove;
                    int snoringVolume = sample.sleepDetectSnore;

                    if (snoringVolume > 0) {
                        stats.snores.put(currentMillis, snoringVolume);
                    }

                    if (snoringVolume > 0 || success > 0 || movement > 0) {
                        // The loop runs once, for offset 0.
                        for (int i = 0; i <= 0; i++) {
                            long distributed = currentMillis + (i * 60 * 1000);
                            Integer exiting = tracks.get(distributed);
                            // Movement adds LEVEL_THRESHOLD / 3 per unit to the minute's existing
                            // value, capped at 150. Without movement, nextInt(1000) <= 45 holds
                            // for 46 of 1000 outcomes and gives 20 or 21; otherwise the value is
                            // 0.
                            int soundValueCalculated = movement > 0 ? Math.min(150, (SessionStats.LEVEL_THRESHOLD / 3) * movement + (exiting != null ? exiting : 0)) : Math.max(0, Math.min(200, random.nextInt(1000) <= 45 ? (20 + random.nextInt(2)) : 0));

                            tracks.put(distributed, soundValueCalculated);
                        }
                    }

                    // True when there is no counted session segment yet or the sample falls
                    // outside the last one. Such samples count as free activity below.
                    boolean currentPeriodOutbound = lastPeriod == null || (sample.date.before(lastPeriod.dateStart) || sample.date.after(lastPeriod.dateEnd));

                    // Earlier samples, pulled in by the local day start, shape only the intensity
                    // and track maps. lastSample advances only here.
                    if (sample.date.getTime() >= startOfDay) {

                        if (sample.isHeartRateSet()) {
                            // The first heart sample is measured against epoch 0, so it is always
                            // recorded. Later samples are recorded only more than a minute apart.
                            long timeDelta2 = sample.getDate().getTime() - (lastHeartSample != null ? lastHeartSample.getDate().getTime() : 0L);
                            if (timeDelta2 > 60 * 1000) {
                                int value = sample.heartRate;

                                // A gap over ten minutes gets zero points 5 ms after the previous
                                // reading and 5 ms before this one, so the series drops to zero
                                // across the gap.
                                if (lastHeartSample != null && timeDelta2 > 10 * 60 * 1000) { // Baseline
                                    stats.heartRates.put(lastHeartSample.getDate().getTime() + 5, 0);
                                    stats.heartRates.put(currentMillis - 5, 0);
                                }

                                stats.heartRates.put(currentMillis, value);

                                lastHeartSample = sample;
                            }
                        }

                        if (sample.isTemperatureSet()) {
                            stats.temperatures.put(currentMillis, sample.temperature);
                        }
                        if (sample.isGlucoseSet()) {
                            stats.glucose.put(currentMillis, sample.glucose);
                        }
                        if (sample.isBloodPressureDiastolicSet()) {
                            stats.bloodPressureDia.put(currentMillis, sample.bloodPressureDiastolic);
                        }
                        if (sample.isBloodPressureSystolicSet()) {
                            stats.bloodPressureSys.put(currentMillis, sample.bloodPressureSystolic);
                        }

                        if (whithTrackActivity || currentPeriodOutbound) {
                            // A stored positive caloriesDelta is used as is, with basal calories
                            // estimated on top. Otherwise calories are estimated from heart rate,
                            // using the run stride only for session types marked onRun.
                            if (sample.caloriesDelta > 0) {
                                stats.calories += sample.caloriesDelta;
                                stats.caloriesBasal += EnergyUnit.estimateCalories(timeDeltaMillis, 0, 0, stats.weight, SessionType.other);

                            } else {
                                SessionType type = whithTrackActivity ? segment.session.sessionType : SessionType.other;

                                double heartRate4Calories = HeartRateZones.calculateCalories(sample, timeDeltaMillis, whithTrackActivity && type.onRun ? profile.getStrideLengthRun() : profile.getStrideLengthWalk(), 0, stats.weight, type);
                                stats.calories += heartRate4Calories;

                                double basalCalories = EnergyUnit.estimateCalories(timeDeltaMillis, 0, 0, stats.weight, type);
                                stats.caloriesBasal += basalCalories;
                            }

                            // Only step deltas from 0 to 79999 are counted. Run, walk and other
                            // splits apply only to samples outside a session segment.
                            if (sample.pedometerStepDelta >= 0 && sample.pedometerStepDelta < 80000) { // Filter unrealistic deltas
                                int steps = (int) sample.pedometerStepDelta;
                                Integer stepsEntry = stats.steps.get(currentMillis);
                                stats.steps.put(currentMillis, (stepsEntry != null ? stepsEntry : 0) + steps);
                                stats.totalSteps += steps;

                                if (currentPeriodOutbound) {
                                    if (TrackService.isHighStepActivity(sample)) {
                                        stats.runTime += timeDeltaMillis;
                                        stats.runSteps += sample.pedometerStepDelta;
                                    } else if (TrackService.isLowStepActivity(sample)) {
                                        stats.walkTime += timeDeltaMillis;
                                        stats.walkSteps += sample.pedometerStepDelta;
                                    } else {
                                        stats.otherSteps += sample.pedometerStepDelta;
                                    }
                                }
                            }
                        }

                        lastSample = sample;
                    }
                    return true;

                } catch (NullPointerException e) {
                    // A null anywhere in one sample is logged and returns false to the iterator.
                    Logs.logFormattedError(LOG_TAG, "getStatsDay", e, new Object[0]);
                    return false;
                }
            }

            @Override
            public void onStart() {
                updatedAt = System.currentTimeMillis();
                // Loaded before the first accept call, which reads its bounds for samples that
                // have no reported intensity.
                sleepSensitivity = SleepSensitivity.fromPreference();
            }

        });

        // The override times are applied again after the pass so they are the final values
        // whatever onFinish's analysis wrote. Main-interval selection and day grouping run only
        // without an override.
        if (stats.sleepEnabled) {
            stats.sleepStart = tpGlobal.sleepOverrideStart.getTime();
            stats.sleepEnd = tpGlobal.sleepOverrideEnd.getTime();
        } else {
            stats.selectMainInterval(dayStart, dayEnd);
            stats.groupByDay();
        }
        stats.computeZoneTimes(startOfDay, endOfDay, dayStart, dayEnd);

        // With onlySummary false the stats are built fresh and nothing is cached or persisted.
        if (onlySummary) {
            if (dayStatsCache != null) dayStatsCache.put(key, stats);

            if (stats.dayStart == DaySummary.startOfDay(new Date()).getTimeInMillis())
                lastDayStats = stats;

            String statsJson = stats.toJson();
            AppSettings.putDataString("generatedstats_v5_day_".concat(String.valueOf(startOfDay)), statsJson);

            // The general-preferences copy is removed after the data copy is written, leaving the
            // data preferences as the sole stored copy.
            AppSettings.removeIfPresent("generatedstats_v5_day_".concat(String.valueOf(startOfDay)));
        }

        return stats;
    }

}
