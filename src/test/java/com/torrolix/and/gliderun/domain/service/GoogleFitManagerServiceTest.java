/*
 * Runs a Google Fit round trip under Robolectric. storeWalk writes one closed walk through
 * DataAccess. The test then registers a SessionService binder, starts GoogleFitManagerService's
 * sync from a bare activity, and polls with awaitSync until isSyncing turns false. It reads the
 * uploaded data back through the Fitness HistoryApi and SessionsApi, by data type and by time
 * range. Finally deleteAllFitData runs, followed by a second awaitSync, and the same reads must
 * come back empty. Each read depends on the awaitSync before it having finished.
 */
package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The Google Fit sync as the synchronize screen starts it: a stored walk is uploaded, read back by
 * data type and time range, and gone after deleteAllFitData.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleFitManagerServiceTest {
    /**
     * Eleven points a minute apart span ten intervals, so END = START + 10 × 60000 = START +
     * 600000 ms, which is the timestamp of the last point.
     */
    private static final int POINTS = 11;
    private static final long START = 1773136800000L;
    private static final long END = START + (POINTS - 1) * 60000L;

    /** A closed walk, one period of 10 minutes, a located point a minute with a heart rate. */
    private static int storeWalk() {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = new TrackActivity();
        session.userProfile = data.getOrCreatePersonalProfile();
        session.name = "Evening walk";
        session.sessionType = SessionType.walking;
        session.dateStart = new Date(START);
        session.dateEnd = new Date(END);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i < POINTS; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(START + i * 60000L);
            // The first point has no predecessor, so its delta is 0; every later point comes 60000
            // ms after the one before it.
            point.timeDelta = i == 0 ? 0 : 60000L;
            // Latitude climbs 0.001 per point, from 48.137154 at i = 0 to 48.147154 at i = 10, and
            // heart rate runs from 100 to 110; the read-back assertions check both.
            point.latitude = 48.137154 + i * 0.001;
            point.longitude = 11.576124;
            point.heartRate = 100 + i;
            point.moving = true;
            data.createTrackPoint(point);
        }
        // The id is read after createTrackActivity, so the record is found again later by this id.
        return session.id;
    }

    /** Runs the main looper until the sync's background work is over. */
    private static void awaitSync() throws InterruptedException {
        // Between 20 ms sleeps the main looper is idled, so work the sync posts there can run;
        // after 20 seconds it gives up, and the assertion turns a timeout into a test failure.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (GoogleFitManagerService.isSyncing() && System.currentTimeMillis() < deadline);
        assertFalse(GoogleFitManagerService.isSyncing());
    }

    private static List<DataSet> read(GoogleApiClient client, long start, long end) {
        // Three types are requested; callers index the returned sets 0, 1 and 2 as location, heart
        // rate and activity segment, the order of these read calls.
        DataReadRequest request = new DataReadRequest.Builder()
                .read(DataType.TYPE_LOCATION_SAMPLE)
                .read(DataType.TYPE_HEART_RATE_BPM)
                .read(DataType.TYPE_ACTIVITY_SEGMENT)
                .setTimeRange(start, end, TimeUnit.MILLISECONDS).build();
        // Blocks for up to one minute for the history result.
        return Fitness.HistoryApi.readData(client, request).await(1, TimeUnit.MINUTES).getDataSets();
    }

    @Test
    public void anUploadedWalkReadsBackByTypeAndTimeUntilAllFitDataIsDeleted() throws Exception {
        int walkId = storeWalk();
        // SessionService is bound as the system would bind it; the upload needs it.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, SessionService.class);
        // Registers the SessionService binder for this intent, so a bindService call made during
        // the sync connects to a live service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SessionService.class),
                Robolectric.setupService(SessionService.class).onBind(bind));
        GoogleFitManagerService service = Robolectric.setupService(GoogleFitManagerService.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs tasks that the setup queued on the main looper before the sync starts.
        shadowOf(Looper.getMainLooper()).idle();

        service.startSync(activity);
        awaitSync();

        // The client carries the history and sessions APIs, the two that the reads below use.
        GoogleApiClient client = new GoogleApiClient.Builder(activity).addApi(Fitness.HISTORY_API).addApi(Fitness.SESSIONS_API).build();
        List<DataSet> sets = read(client, START, END);
        List<DataPoint> locations = sets.get(0).getDataPoints();
        // One location sample per stored point: 11 in all.
        assertEquals(POINTS, locations.size());
        assertEquals(48.137154f, locations.get(0).getValue(Field.FIELD_LATITUDE).asFloat(), 1e-6f);
        // The last point, i = 10, lies at 48.137154 + 10 × 0.001 = 48.147154 and carries END as
        // its timestamp, so a range read includes its end.
        assertEquals(48.147154f, locations.get(POINTS - 1).getValue(Field.FIELD_LATITUDE).asFloat(), 1e-6f);
        assertEquals(END, locations.get(POINTS - 1).getTimestamp(TimeUnit.MILLISECONDS));
        List<DataPoint> heartRates = sets.get(1).getDataPoints();
        assertEquals(POINTS, heartRates.size());
        // Index 5 holds 100 + 5 = 105 bpm, compared with zero tolerance.
        assertEquals(105f, heartRates.get(5).getValue(Field.FIELD_BPM).asFloat(), 0f);
        List<DataPoint> segments = sets.get(2).getDataPoints();
        // The walk is a single period, so it yields one activity segment, which starts at START.
        assertEquals(1, segments.size());
        assertEquals("walking", segments.get(0).getValue(Field.FIELD_ACTIVITY).asActivity());
        assertEquals(START, segments.get(0).getStartTime(TimeUnit.MILLISECONDS));
        // The range is what selects: the hour before the walk holds none of it.
        for (DataSet set : read(client, START - 3600000L, START - 1)) {
            assertTrue(set.getDataPoints().isEmpty());
        }
        SessionReadRequest sessionRequest = new SessionReadRequest.Builder()
                .setTimeInterval(START, END, TimeUnit.MILLISECONDS).build();
        // The uploaded session's identifier is the fixed prefix followed by the walk's start time
        // in milliseconds.
        assertEquals("Gliderun[" + START + "]", Fitness.SessionsApi.readSession(client, sessionRequest)
                .await(1, TimeUnit.MINUTES).getSessions().get(0).getIdentifier());
        // The walk is stamped as synced, so the next sync leaves it alone.
        TrackActivity stored = DataAccess.getInstance().getTrackActivityById(walkId);
        assertNotNull(stored.googlefitSyncDate);
        // The sync date must be a real stamp later than the walk's start.
        assertTrue(stored.googlefitSyncDate.getTime() > START);

        service.deleteAllFitData(activity);
        awaitSync();

        // After deletion, the same time range and the same session interval must both return
        // nothing.
        for (DataSet set : read(client, START, END)) {
            assertTrue(set.getDataPoints().isEmpty());
        }
        assertTrue(Fitness.SessionsApi.readSession(client, sessionRequest).await(1, TimeUnit.MINUTES).getSessions().isEmpty());
    }
}
