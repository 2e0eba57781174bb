package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.service.binding.ServiceBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * A tracked session as a user runs it from the app's start: the dashboard's start button, "new
 * session", the editor's start item; fixes from Android's LocationManager while it records; the
 * running session's editor stops it. The session's location sensor binds GpsService, which
 * listens for satellites.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackedSessionTest {

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static int located(TrackActivity session) {
        int located = 0;
        for (TrackPoint point : DataAccess.getInstance().getTrackPoints(session.id, null, null)) {
            if (point.isLocationSet()) located++;
        }
        return located;
    }

    @Test
    public void startsRecordsAndStopsASessionFromTheDashboard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AndroidHost.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View start = main.findViewById(R.id.floating_action_button_start);
        waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);

        start.performClick();
        main.findViewById(R.id.floating_action_button_new_session).performClick();
        SessionEditActivity edit = Robolectric.buildActivity(SessionEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the start item", () -> shadowOf(edit).getOptionsMenu().findItem(R.id.action_session_start).isEnabled());
        shadowOf(edit).clickMenuItem(R.id.action_session_start);
        final ServiceBinder<TrackService> tracker = new ServiceBinder<>(TrackService.class, app);
        waitFor("the start", () -> tracker.service != null && tracker.service.isStarted());
        final TrackActivity session = tracker.service.getSession();

        // The location sensor starts listening once SensorService has picked it for the session.
        waitFor("the GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.137154 + i * 0.00027);
            fix.setLongitude(11.576124);
            fix.setAccuracy(5);
            fix.setSpeed(6);
            fix.setTime(System.currentTimeMillis() + i * 5000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 5000000000L);
            shadowOf(locations).simulateLocation(fix);
            final int stored = i + 1;
            waitFor("point " + stored, () -> located(session) >= stored);
        }

        // A running session locks the dashboard's buttons; the unlock button frees them, and the
        // configure button opens the running session's editor, whose stop item asks first.
        final View unlock = main.findViewById(R.id.floating_action_button_unlock);
        waitFor("the unlock button", () -> unlock.getVisibility() == View.VISIBLE);
        unlock.performClick();
        final View configure = main.findViewById(R.id.floating_action_button_configure);
        waitFor("the configure button", () -> configure.getVisibility() == View.VISIBLE);
        configure.performClick();
        SessionEditActivity running = Robolectric.buildActivity(SessionEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor("the stop item", () -> shadowOf(running).getOptionsMenu().findItem(R.id.action_session_stop).isEnabled());
        shadowOf(running).clickMenuItem(R.id.action_session_stop);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the stop", tracker.service::isStopped);
        assertNotNull(DataAccess.getInstance().getTrackActivityById(session.id).dateEnd);
        assertEquals(2, located(session));
    }
}
