/*
 * Tests SessionService against sessions that storeSession writes straight into DataAccess: 31
 * located points one minute apart, each with steps, altitude and heart rate. Exports are captured
 * in memory, checked as text or parsed XML, and in two tests fed back through importSessionText so
 * the stored copy can be compared with the original. Other tests build day and week stats, rebuild
 * a session's bounds, and run the point optimizer over hand-made points. setUp fixes the default
 * time zone to Berlin and tearDown restores it. Each test offsets its start by whole days, using
 * fixed milliseconds.
 */
package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateUtils;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A session stored as the tracker stores it: export to GPX (with heart rate), KML and TCX, the GPX
 * imported back, and the day and week summaries built from its points.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionServiceTest {
    /**
     * 31 points a minute apart make a 30-minute session; at 100 steps each, a day totals 3100
     * steps.
     */
    private static final int POINTS = 31;
    private SessionService service;
    private TimeZone zone;
    private long start;

    @Before
    public void setUp() throws Exception {
        // Away from UTC, so a time read in the wrong zone shows.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        service = Robolectric.setupService(SessionService.class);
        Calendar calendar = Calendar.getInstance();
        // 10:00 local in Berlin, which is UTC+1 at this time of year, so the exports show 09:00
        // UTC.
        calendar.set(2026, Calendar.MARCH, 10, 10, 0, 0);
        // Clearing the milliseconds makes exported times print as .000.
        calendar.set(Calendar.MILLISECOND, 0);
        start = calendar.getTimeInMillis();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
    }

    /**
     * A closed running session from the given time, one period of 30 minutes, a point a minute with
     * 100 steps each. Each test takes its own day.
     */
    private TrackActivity storeSession(long start) {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = new TrackActivity();
        session.name = "Morning run";
        session.description = "river";
        session.sessionType = SessionType.running;
        session.dateStart = new Date(start);
        // POINTS − 1 = 30 intervals put dateEnd 1800000 ms after the start, the session time the
        // day stats expect.
        session.dateEnd = new Date(start + (POINTS - 1) * 60000L);
        // The 4500 that the day summary reports as running distance matches this stored value.
        session.statDistance = 4500;
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i < POINTS; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(start + i * 60000L);
            point.timeDelta = i == 0 ? 0 : 60000L;
            point.latitude = 48.137154 + i * 0.001;
            // Longitude climbs 0.0005 per point, so the track spans longitude 11.576124 to
            // 11.591124 and latitude 48.137154 to 48.167154, the bounds two tests check.
            point.longitude = 11.576124 + i * 0.0005;
            point.altitude = 520.5 + i;
            point.pedometerStepDelta = 100;
            point.heartRate = 120 + i;
            point.moving = true;
            data.createTrackPoint(point);
        }
        // Returns the session as reloaded from storage by its id.
        return data.getTrackActivityById(session.id);
    }

    private String export(TrackActivity session, ExportFormat format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // done[0] records onLapStart and done[1] onLapEnd; a successful export must call the first
        // and never the second.
        final boolean[] done = new boolean[2];
        assertTrue(service.exportSession(session, format, out, new LapListener() {
            @Override
            public void onTimeChanged(long current, long total) {
            }

            @Override
            public void onLapStart(TrackActivity exported) {
                done[0] = true;
            }

            @Override
            public void onLapEnd(TrackActivity failed) {
                done[1] = true;
            }
        }));
        assertTrue(done[0]);
        assertFalse(done[1]);
        return out.toString("UTF-8");
    }

    private static int count(String text, String part) {
        int n = 0;
        // Each search restarts one character past the previous match, so overlapping matches would
        // also count; the tags counted here cannot overlap.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    @Test
    public void exportsGpxKmlTcxAndImportsTheGpxWithItsHeartRateBack() throws Exception {
        TrackActivity session = storeSession(start);

        String kml = export(session, ExportFormat.KML);
        // KML writes longitude, latitude, altitude, so the first point appears as
        // 11.576124,48.137154,520.5.
        assertTrue(kml.contains("11.576124,48.137154,520.5"));
        // Well-formed with its namespaces bound, as a KML reader parses it.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // A namespace-aware parser rejects an unbound prefix and reports the root's local name
        // without any prefix, here "kml".
        assertEquals("kml", factory.newDocumentBuilder().parse(new InputSource(new StringReader(kml))).getDocumentElement().getLocalName());
        String tcx = export(session, ExportFormat.TCX);
        assertTrue(tcx.contains("<Activity Sport=\"Running\">"));
        assertEquals(POINTS, count(tcx, "<Trackpoint>"));
        String gpx = export(session, ExportFormat.GPX_EXT);
        assertEquals(POINTS, count(gpx, "<trkpt "));
        // GPX times are written in UTC: 10:00 in Berlin becomes 09:00Z.
        assertTrue(gpx.contains("<time>2026-03-10T09:00:00.000Z</time>"));

        TrackActivity imported = new TrackActivity();
        // The import is given a new record, dated now and marked as an external import; the checks
        // below show that the name, description and points come from the GPX.
        imported.dateStart = imported.dateEnd = new Date();
        imported.dataProvider = TrackDataProvider.external_import;
        assertTrue(service.importSessionText(imported, gpx));

        // Points are compared index by index, which relies on both lists coming back in time
        // order.
        List<TrackPoint> original = DataAccess.getInstance().getTrackPoints(session.id, null, null);
        List<TrackPoint> back = DataAccess.getInstance().getTrackPoints(imported.id, null, null);
        TrackActivity stored = DataAccess.getInstance().getTrackActivityById(imported.id);
        assertEquals("Morning run", stored.name);
        assertEquals("river", stored.description);
        assertEquals(POINTS, back.size());
        for (int i = 0; i < POINTS; i++) {
            assertEquals(original.get(i).date, back.get(i).date);
            assertEquals(original.get(i).latitude, back.get(i).latitude, 1e-6);
            assertEquals(original.get(i).longitude, back.get(i).longitude, 1e-6);
            // Altitude is matched within 0.05 m, while latitude and longitude are matched within
            // 1e-6 degrees.
            assertEquals(original.get(i).altitude, back.get(i).altitude, 0.05);
            // Point i must carry 120 + i bpm after the round trip, so the heart rate survives
            // export and import.
            assertEquals(120 + i, back.get(i).heartRate);
        }
    }

    /** A session without heart rate, its cadence from the pedometer; TCX's Id is a date-time. */
    @Test
    public void theGpxKeepsAPedometerCadenceAndTheTcxIdIsTheStartTime() throws Exception {
        TrackActivity session = storeSession(start + 42 * DateUtils.DAY_IN_MILLIS);
        for (TrackPoint point : DataAccess.getInstance().getTrackPoints(session.id, null, null)) {
            // Integer.MIN_VALUE is the heart rate this test writes for a session without one; each
            // point also gets cadence 112 and is updated in storage before the export.
            point.heartRate = Integer.MIN_VALUE;
            point.pedometerCadence = 112;
            DataAccess.getInstance().updateTrackPoint(point);
        }

        // Every one of the 31 points must carry the cadence in the GPX extension.
        assertEquals(POINTS, count(export(session, ExportFormat.GPX_EXT), "<gpxtpx:cad>112</gpxtpx:cad>"));
        // Adding 42 days of fixed milliseconds keeps the instant at 09:00 UTC even after Berlin
        // moves to summer time, so the Id still reads 09:00:00.000Z.
        assertTrue(export(session, ExportFormat.TCX).contains("<Id>2026-04-21T09:00:00.000Z</Id>"));
    }

    /** The bounds stored with an imported track, which the session's map fits its camera to. */
    @Test
    public void anImportedGpxStoresItsTracksLatitudeAndLongitudeBounds() throws Exception {
        // This test exports plain GPX rather than GPX_EXT.
        String gpx = export(storeSession(start + 56 * DateUtils.DAY_IN_MILLIS), ExportFormat.GPX);
        TrackActivity imported = new TrackActivity();
        imported.dateStart = imported.dateEnd = new Date();
        imported.dataProvider = TrackDataProvider.external_import;
        assertTrue(service.importSessionText(imported, gpx));

        TrackActivity stored = DataAccess.getInstance().getTrackActivityById(imported.id);
        assertEquals(48.137154, stored.statLatitudeMin, 1e-6);
        // Max latitude is 48.137154 + 30 × 0.001 = 48.167154, and max longitude is 11.576124 + 30
        // × 0.0005 = 11.591124.
        assertEquals(48.167154, stored.statLatitudeMax, 1e-6);
        assertEquals(11.576124, stored.statLongitudeMin, 1e-6);
        assertEquals(11.591124, stored.statLongitudeMax, 1e-6);
    }

    @Test
    public void aDayAndItsWeekAreSummedFromTheStoredPoints() {
        long start = this.start + 14 * DateUtils.DAY_IN_MILLIS;
        storeSession(start);

        SessionStats day = service.getDayStats(new Date(start), true);
        // All 31 points count, the first one included: 31 × 100 = 3100 steps.
        assertEquals(POINTS * 100, day.totalSteps());
        // Session time is the 30 minutes from dateStart to dateEnd.
        assertEquals(30 * 60000L, day.sessionTime);
        assertEquals(1, day.summaryFor(SessionType.running).count);
        assertEquals(1, day.recordCount());
        assertEquals(4500, day.sessionTotals.get(SessionType.running).distance, 0);

        PeriodSummary week = service.getWeekStats(new Date(start));
        // The week summary holds seven day entries.
        assertEquals(7, week.days.size());
        assertEquals(POINTS * 100, week.totalSteps());
        assertEquals(1, week.getSessionCount());
        assertEquals(1, week.summaryFor(SessionType.running).count);
        // Summaries read back from their stored JSON keep the steps.
        assertEquals(POINTS * 100, PeriodSummary.fromJson(week.toJson()).totalSteps());
        assertEquals(POINTS * 100, SessionStats.fromJson(day.toJson()).totalSteps());
    }

    /** The stats rebuilt from the points keep the track's latitude and longitude bounds apart. */
    @Test
    public void theRebuiltStatsHoldTheTracksLatitudeAndLongitudeBounds() {
        TrackActivity session = storeSession(start + 42 * DateUtils.DAY_IN_MILLIS);

        service.updateSession(session, true, false, false);

        TrackActivity stored = DataAccess.getInstance().getTrackActivityById(session.id);
        assertEquals(48.137154, stored.statLatitudeMin, 1e-6);
        assertEquals(48.167154, stored.statLatitudeMax, 1e-6);
        assertEquals(11.576124, stored.statLongitudeMin, 1e-6);
        assertEquals(11.591124, stored.statLongitudeMax, 1e-6);
    }

    /**
     * The point optimizer (admin settings, and the tracker's daily run) merges a run of similar
     * unlocated all-day points into its last point, also when the run is the last of its day.
     */
    @Test
    public void theOptimizerMergesTheDaysLastRunOfSimilarPointsIntoItsLastPoint() {
        DataAccess data = DataAccess.getInstance();
        long start = this.start + 28 * DateUtils.DAY_IN_MILLIS;
        TrackPoint point = null;
        // Four points without location, one minute apart with 5 steps each, are saved without a
        // period; the period id used below is read from the last point after saving.
        for (int i = 0; i < 4; i++) {
            point = new TrackPoint();
            point.date = new Date(start + i * 60000L);
            point.timeDelta = 60000L;
            point.pedometerStepDelta = 5;
            data.saveTrackPoint(point);
        }

        service.optimizeTrackPoints(false);

        // Drops the cached TrackPoint objects, so the read below comes from storage and sees the
        // merge rather than the objects saved above.
        data.getTrackPointDao().clearObjectCache();
        List<TrackPoint> left = data.getTrackPointsBySegment(point.trackPeriod.id);
        assertEquals(1, left.size());
        assertEquals(point.date, left.get(0).date);
        // The merged point keeps the last point's date and sums the run: 4 × 60000 = 240000 ms and
        // 4 × 5 = 20 steps.
        assertEquals(4 * 60000L, left.get(0).timeDelta);
        assertEquals(20, left.get(0).pedometerStepDelta);
    }
}
