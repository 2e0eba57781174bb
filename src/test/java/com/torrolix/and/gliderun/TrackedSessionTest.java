/*
 * Drives one recorded running session end to end under Robolectric: it grants the location
 * permissions, enables the shadow GPS provider, launches MainActivity, starts a session through
 * SessionEditActivity, feeds two simulated fixes, then stops the session and checks both the
 * database and the Sessions group. Every asynchronous step is awaited with waitFor, which idles
 * the main looper between polls, so the test follows the order in which the activities, the
 * TrackService binding and the location listener come up. Stored points are counted directly
 * through DataAccess. The usage_profile preference shows the switch to running at the start and
 * back to global at the stop.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.SessionsPeriodFragment;
import com.torrolix.and.gliderun.view.indicator.IndicatorType;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.view.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A tracked session as a user runs it from the app's start: the dashboard's start button, "new
 * session", the editor's start item; fixes from Android's LocationManager while it records, shown
 * live by the dashboard's cells; the dashboard's stop, which opens the Sessions group. The
 * session's location sensor binds GpsService, which listens for satellites.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackedSessionTest {

    /**
     * Polls condition until it is true and fails the assertion once 30 seconds have passed. The
     * condition is checked first, so one that already holds returns without idling. Otherwise each
     * round idles the main looper and then sleeps 50 ms so background threads can progress.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            // Under Robolectric, work posted to the main looper runs only when it is idled, so
            // without this the UI and service callbacks the conditions wait for would never
            // happen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Counts the session's stored points that carry a location, reading every point of the session
     * with both extra arguments null. Points without a location set are skipped, so the count
     * rises only as fixes are stored.
     */
    private static int located(TrackActivity session) {
        int located = 0;
        for (TrackPoint point : DataAccess.getInstance().getTrackPoints(session.id, null, null)) {
            if (point.isLocationSet()) located++;
        }
        return located;
    }

    /**
     * Reads the text of the TextView with this id under view. A missing id gives a
     * NullPointerException at getText, and a view of another type gives a ClassCastException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first fragment of the given type that the support fragment manager holds, or
     * null when there is none, which keeps waitFor polling.
     */
    private static Fragment fragment(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }

    @Test
    public void aSessionStartedFromTheDashboardRecordsFixesShowsThemLiveAndStopsIntoTheSessionsGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the shadow application before any activity
        // exists, so the app's permission checks pass from the first launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager then reports the GPS provider as enabled, and listeners can
        // be registered for it.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        AndroidHost.install();
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // at once; the start button becomes visible only later, hence the wait.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View start = main.findViewById(R.id.floating_action_button_start);
        waitFor("the start button", () -> start.getVisibility() == View.VISIBLE);

        // The start button reveals the new-session button. Clicking that launches
        // SessionEditActivity, which Robolectric only records as an intent, so the test builds the
        // editor itself from that recorded intent.
        start.performClick();
        main.findViewById(R.id.floating_action_button_new_session).performClick();
        SessionEditActivity edit = Robolectric.buildActivity(SessionEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Clicking the start item does anything only once it is enabled, so that state is awaited
        // first.
        waitFor("the start item", () -> shadowOf(edit).getOptionsMenu().findItem(R.id.action_session_start).isEnabled());
        ((Spinner) edit.findViewById(R.id.session_type)).setSelection(SessionType.running.ordinal());
        shadowOf(edit).clickMenuItem(R.id.action_session_start);
        // A second binding to TrackService, made only to observe it. Its service field stays null
        // until the connection completes, which the following wait covers before isStarted is
        // called.
        final ServiceBinder<TrackService> tracker = new ServiceBinder<>(TrackService.class, app);
        waitFor("the start", () -> tracker.service != null && tracker.service.isStarted());
        // Captured once the service reports started, so the point counts and the final database
        // lookup all use this session's id.
        final TrackActivity session = tracker.service.getSession();

        // The session's type set the usage profile, whose choices the dashboard's four cells show.
        waitFor("the running profile", () -> "running".equals(preferences.getString("usage_profile", "")));
        // Runs any layout work queued for the new profile before the cells are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cells are collected by their shared tag inside the indicator grid in layout order. Index
        // 0 must be moving time and index 1 distance, which the live-value check below relies on.
        final List<View> cells = ViewUtils.findViewsByTag((ViewGroup) main.findViewById(R.id.indicator_grid), "indicator_grid_cell");
        assertEquals(4, cells.size());
        // The running profile's expected order. Labels are compared upper-cased because the cells
        // show them that way.
        IndicatorType[] running = {IndicatorType.MOVING_TIME, IndicatorType.DISTANCE, IndicatorType.PACE, IndicatorType.SMART_CADENCE};
        for (int i = 0; i < 4; i++) {
            assertEquals(app.getString(running[i].labelResId).toUpperCase(), text(cells.get(i), R.id.indicator_label));
        }

        // Two fixes 30 m apart, 5 s apart, once the location sensor listens: they are stored, and
        // the moving time and the distance grow on the dashboard.
        waitFor("the GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // These are the values before any fix, kept so the test can see that the fixes changed
        // them.
        final String startedMovingTime = text(cells.get(0), R.id.indicator_value);
        final String startedDistance = text(cells.get(1), R.id.indicator_value);
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Each step adds 0.00027 degrees of latitude, which gives the 30 m; the accuracy is 5
            // m and the speed 6 m/s.
            fix.setLatitude(48.137154 + i * 0.00027);
            fix.setLongitude(11.576124);
            fix.setAccuracy(5);
            fix.setSpeed(6);
            // Wall time and elapsed realtime both advance by 5 s per fix (5000 ms and 5000000000
            // ns), so the second fix is always newer than the first.
            fix.setTime(System.currentTimeMillis() + i * 5000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 5000000000L);
            shadowOf(locations).simulateLocation(fix);
            // This is a final copy of the expected count for the lambda. Waiting for each point to
            // be stored before simulating the next keeps the two fixes in order.
            final int stored = i + 1;
            waitFor("point " + stored, () -> located(session) >= stored);
        }
        waitFor("live values", () -> !text(cells.get(0), R.id.indicator_value).equals(startedMovingTime)
                && !text(cells.get(1), R.id.indicator_value).equals(startedDistance));

        // A running session locks the dashboard's buttons; the unlock button frees them, and the
        // stop button asks first. The stop opens the Sessions group and ends by setting the
        // session type back to global.
        final View unlock = main.findViewById(R.id.floating_action_button_unlock);
        waitFor("the unlock button", () -> unlock.getVisibility() == View.VISIBLE);
        unlock.performClick();
        final View stop = main.findViewById(R.id.floating_action_button_stop);
        waitFor("the stop button", () -> stop.getVisibility() == View.VISIBLE);
        stop.performClick();
        // The stop confirmation is the latest AlertDialog shown, and its positive button confirms
        // the stop.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the Sessions group", () -> fragment(main, SessionsPeriodFragment.class) != null);
        // Both must hold together: the service reports stopped, and the profile preference has
        // been set back to global.
        waitFor("the stop", () -> tracker.service.isStopped() && "global".equals(preferences.getString("usage_profile", "")));
        // Re-read from the database, the stopped session has an end date.
        assertNotNull(DataAccess.getInstance().getTrackActivityById(session.id).dateEnd);
        // Stopping adds no located point, so exactly the two simulated fixes remain.
        assertEquals(2, located(session));

        // Its Period tab shows today, the day of the session.
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        // This is the fragment's root view. Its period label is filled in after the tab change,
        // which is why it is polled below.
        final View periods = fragment(main, SessionsPeriodFragment.class).getView();
        // The expected label is the localized name of the day span, a space, then the current date
        // formatted for a day period.
        final String today = app.getString(PeriodSpan.day.resourceId) + " " + TimeFormat.formatForPeriod(new Date(), PeriodSpan.day);
        waitFor("today's period", () -> today.equals(text(periods, R.id.sessions_period)));
    }
}
