/*
 * Drives the real TrackService end to end under Robolectric. It registers binders for the services
 * the tracker binds, grants location access, starts a session, feeds four GPS fixes through the
 * shadow LocationManager, then pauses and stops. Each step finishes asynchronously, so the test
 * polls with waitFor, which also runs queued main-looper work. Afterwards it reloads the stored
 * session and checks the points, the closed periods, the end date and the distance.
 */
package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The tracker as the app runs it: TrackService with the six services it binds, fed GPS fixes
 * through Android's LocationManager. It samples a point about every five seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackServiceTest {
    /**
     * Number of fixes fed in. With 30 m between neighbours the stored distance is (FIXES - 1) × 30
     * m, so 4 gives the 90 m checked at the end.
     */
    private static final int FIXES = 4;

    /**
     * Creates the service through its lifecycle and tells the shadow application to answer a
     * bindService call for this intent with that service's binder. TrackService can then connect
     * to it without a running system.
     */
    private static void bindable(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /**
     * Polls the condition for up to 30 s. Between polls it runs everything posted to the main
     * looper, where bind replies and service callbacks arrive, then sleeps 50 ms so background
     * threads can progress. The deadline is checked only while the condition is false, and a
     * timeout fails with a message naming what was awaited.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Keeps only points that carry a position; samples without a location set are skipped, so the
     * count reflects stored fixes.
     */
    private static List<TrackPoint> located(TrackActivity session) {
        List<TrackPoint> located = new ArrayList<>();
        for (TrackPoint point : DataAccess.getInstance().getTrackPoints(session.id, null, null)) {
            if (point.isLocationSet()) located.add(point);
        }
        return located;
    }

    @Test
    public void recordsPausesAndStopsASessionFromLocationUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, because Robolectric treats permissions
        // as denied until they are granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // All six are registered before TrackService is created, so its binding requests find a
        // binder to be answered with.
        for (Class<? extends Service> type : new Class[] {AudioMediaService.class, SpeechService.class, SessionService.class,
                NotificationService.class, WidgetService.class, SensorService.class}) {
            bindable(app, type);
        }
        final TrackService tracker = Robolectric.setupService(TrackService.class);
        waitFor("the bound services", tracker::areServicesReady);

        // startSession returns before the session is running. getSession is read only after
        // isStarted, so it holds the started session with dateStart set.
        tracker.startSession();
        waitFor("the start", tracker::isStarted);
        final TrackActivity session = tracker.getSession();
        assertNotNull(session.dateStart);

        // The location sensor starts listening once SensorService has picked it for the session.
        waitFor("the GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // One fix every 5 s, 30 m further north each time, at 6 m/s.
        long time = System.currentTimeMillis();
        for (int i = 0; i < FIXES; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // 0.00027 degrees of latitude is about 0.00027 × 111,200 m ≈ 30 m, the step the
            // distance check relies on.
            fix.setLatitude(48.137154 + i * 0.00027);
            fix.setLongitude(11.576124);
            fix.setAltitude(520);
            fix.setAccuracy(5);
            fix.setSpeed(6);
            fix.setTime(time + i * 5000L);
            // Elapsed realtime steps by 5e9 ns, the same 5 s as the wall-clock time, so both
            // clocks agree on the spacing.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 5000000000L);
            shadowOf(locations).simulateLocation(fix);
            // A final copy of the expected count, because the lambda cannot capture the changing
            // loop variable. Waiting for it makes each fix stored before the next one is sent.
            final int stored = i + 1;
            waitFor("point " + stored, () -> located(session).size() >= stored);
        }

        tracker.pauseSession();
        // Pausing takes effect at once, unlike start and stop, which are awaited.
        assertTrue(tracker.isPaused());
        tracker.stopTracking();
        waitFor("the stop", tracker::isStopped);

        // Reloaded from storage so the checks see what stop persisted rather than the in-memory
        // session.
        TrackActivity stopped = DataAccess.getInstance().getTrackActivityById(session.id);
        List<TrackPoint> points = located(stopped);
        // At least FIXES, because sampling may store more located points. Only the first FIXES are
        // checked, in order, against the latitudes fed in.
        assertTrue(points.size() >= FIXES);
        for (int i = 0; i < FIXES; i++) {
            assertEquals(48.137154 + i * 0.00027, points.get(i).latitude, 1e-9);
        }
        assertNotNull(stopped.dateEnd);
        // Stopping must leave no period open.
        for (TrackSegment period : stopped.trackPeriods) {
            assertFalse(period.isOpen());
        }
        // Three steps of 30 m between the four fixes.
        assertEquals(90, stopped.statDistance, 3);
        // The day's sampling would go on into the next test's database, under its session's id.
        tracker.startTrackingLoop(false);
    }
}
