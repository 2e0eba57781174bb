/*
 * Robolectric tests of SessionDetailActivity against sessions stored through DataAccess before
 * AndroidHost.install(). open builds the activity with the session's id and display mode and
 * drains the looper; tests then switch pages with showTab and find the fragments by their
 * class-name tags. storeRun and storePoint build a run with one point a minute, so chart and lap
 * values follow from the point count. The live-update checks reach TrackService's private listener
 * maps through a fresh ServiceBinder, and waitWhile polls for data loaded in the background.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.view.fragment.SessionAnalyticsFragment;
import com.torrolix.and.gliderun.view.fragment.SessionLapFragment;
import com.torrolix.and.gliderun.view.fragment.SessionPlotFragment;
import com.torrolix.and.gliderun.view.fragment.SessionStatsFragment;
import com.torrolix.and.service.binding.ServiceBinder;

import org.achartengine.GraphicalView;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * A screen of AbstractTrackDetailActivity, opened from the sessions list with the session's id and
 * display mode: the stats page shows the stored session, the menu follows the page shown, and a
 * manual session (display mode 2) has its stats only.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both extras use the package-prefixed keys; the controller is returned so a test can pause
     * the activity later.
     */
    private static ActivityController<SessionDetailActivity> open(TrackActivity session, int displayMode) {
        Intent intent = new Intent()
                .putExtra("com.torrolix.and.gliderun.id", session.id)
                .putExtra("com.torrolix.and.gliderun.session_display_mode", displayMode);
        ActivityController<SessionDetailActivity> controller = Robolectric.buildActivity(SessionDetailActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void showsTheStoredSessionWithAPageMenuAndOnlyItsStatsWhenManual() throws Exception {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.name = "Lakeside loop";
        session.sessionType = SessionType.running;
        // From 1,000,000 ms to 2,800,000 ms is a 30-minute session.
        session.dateStart = new Date(1000000L);
        session.dateEnd = new Date(2800000L);
        data.createTrackActivity(session);
        // Stored before the services start, which store the day's global activity meanwhile.
        AndroidHost.install();

        SessionDetailActivity activity = open(session, 0).get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Display mode 0 gives all five pages.
        assertEquals(5, pager.getAdapter().getCount());
        SessionStatsFragment stats = (SessionStatsFragment) activity.getSupportFragmentManager().findFragmentByTag(SessionStatsFragment.class.getName());
        // Polls up to 50 times, 20 ms apart with the looper drained, about one second, until the
        // stats page shows the name; the assertion after it reports a timeout.
        for (int i = 0; i < 50 && !"Lakeside loop".contentEquals(((TextView) stats.getView().findViewById(R.id.session_name)).getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Lakeside loop", ((TextView) stats.getView().findViewById(R.id.session_name)).getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_session_edit));
        // The plot settings item is absent while the stats page is shown and present once the plot
        // page is, so the menu follows the page.
        assertNull(menu.findItem(R.id.action_session_settings_plot));
        activity.showTab(SessionPlotFragment.class.getName());
        idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_session_settings_plot));

        // The same stored session opened in mode 2 has one page and a hidden tab strip.
        SessionDetailActivity manual = open(session, 2).get();
        assertEquals(1, ((ViewPager) manual.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, manual.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void theAnalyticsPageKeepsTheSessionTotalsWhenTheSessionGrows() throws Exception {
        // Three points, at minutes 0, 1 and 2, each at 130 bpm.
        TrackSegment period = storeRun(3);
        AndroidHost.install();

        ActivityController<SessionDetailActivity> controller = open(period.session, 0);
        SessionDetailActivity activity = controller.get();
        activity.showTab(SessionAnalyticsFragment.class.getName());
        idle();
        Fragment analytics = activity.getSupportFragmentManager().findFragmentByTag(SessionAnalyticsFragment.class.getName());
        GraphicalView chart = (GraphicalView) ((ViewGroup) analytics.getView().findViewById(R.id.plot_container)).getChildAt(0);
        // Series 1 is taken as heart rate; its value at x = 130 is read as the time spent at 130
        // bpm.
        XYSeries heartRate = ((XYChart) chart.getChart()).getDataset().getSeriesAt(1);
        waitWhile(() -> heartRate.getYAt(130) == null);
        // Three points give 0 + 60000 + 60000 = 120000 ms, since the first point's timeDelta is 0.
        assertEquals(120000, heartRate.getYAt(130), 0);

        // The session records a fourth minute at 130 bpm, and the track service reports it.
        storePoint(period, 3);
        ((SessionAnalyticsFragment) analytics).onTrackPeriodUpdated(period);
        // The wait skips both a missing value and the old 120000, so it ends on the updated total:
        // the fourth point adds 60000 ms, giving 180000.
        waitWhile(() -> heartRate.getYAt(130) == null || heartRate.getYAt(130) == 120000);
        assertEquals(180000, heartRate.getYAt(130), 0);

        // Left, the page no longer listens to the track service.
        ServiceBinder<TrackService> tracker = new ServiceBinder<>(TrackService.class, RuntimeEnvironment.getApplication());
        // Binds to TrackService and polls until the binding delivers the service.
        waitWhile(() -> tracker.service == null);
        // statsListeners is the service's private map, read by reflection; the page must be a key
        // while shown.
        Map<?, ?> listeners = ReflectionHelpers.getField(tracker.service, "statsListeners");
        assertTrue(listeners.containsKey(analytics));
        // Only pause is run, not stop or destroy, so the page must unregister on pause itself.
        controller.pause();
        assertFalse(listeners.containsKey(analytics));
    }

    @Test
    public void theLapPageListsTheSessionsLapsAndStopsListeningWhenPaused() throws Exception {
        // Four points, at minutes 0 to 3: 3 × 400 = 1200 m in three minutes.
        TrackSegment period = storeRun(4);
        AndroidHost.install();

        ActivityController<SessionDetailActivity> controller = open(period.session, 0);
        SessionDetailActivity activity = controller.get();
        activity.showTab(SessionLapFragment.class.getName());
        idle();
        Fragment laps = activity.getSupportFragmentManager().findFragmentByTag(SessionLapFragment.class.getName());
        ListView list = (ListView) laps.getView().findViewById(R.id.list);
        // The laps are read once the list has an adapter, polled for about one second at most.
        waitWhile(() -> list.getAdapter() == null);
        // 1200 m in three minutes: one 1000 m lap in 2m 30s, and 200 m of the next.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2m 30s", ((TextView) laps.getView().findViewById(R.id.metric_lap_time_median)).getText().toString());

        // Left, the page no longer listens to the track service.
        ServiceBinder<TrackService> tracker = new ServiceBinder<>(TrackService.class, RuntimeEnvironment.getApplication());
        waitWhile(() -> tracker.service == null);
        Map<?, ?> statsListeners = ReflectionHelpers.getField(tracker.service, "statsListeners");
        // trackPeriodListeners is read too; after pause the page must be in neither map.
        Map<?, ?> periodListeners = ReflectionHelpers.getField(tracker.service, "trackPeriodListeners");
        assertTrue(statsListeners.containsKey(laps));
        controller.pause();
        assertFalse(statsListeners.containsKey(laps));
        assertFalse(periodListeners.containsKey(laps));
    }

    /** A run from minute 0, with a point each minute, stored before the services start. */
    private static TrackSegment storeRun(int points) {
        // The session runs from 1,000,000 to 1,180,000 ms, three minutes; one segment with the
        // same bounds holds the points, stored in minute order.
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.sessionType = SessionType.running;
        session.dateStart = new Date(1000000L);
        session.dateEnd = new Date(1180000L);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i < points; i++) {
            storePoint(period, i);
        }
        return period;
    }

    /**
     * A point at minute m is dated start + m × 60000 ms, so minute 3 falls at 1,180,000 ms, the
     * session's end.
     */
    private static void storePoint(TrackSegment period, int minute) {
        TrackPoint point = new TrackPoint();
        point.trackPeriod = period;
        point.date = new Date(period.dateStart.getTime() + minute * 60000L);
        // Every point after the first adds 60000 ms and 400 m, and the first adds none, so n
        // points span n − 1 minutes.
        point.timeDelta = minute == 0 ? 0 : 60000L;
        point.heartRate = 130;
        point.locationDistanceDelta = minute == 0 ? 0 : 400;
        point.moving = true;
        DataAccess.getInstance().createTrackPoint(point);
    }

    /**
     * Polls up to 50 times, 20 ms apart with the looper drained between, about one second; unlike
     * waitFor it never fails itself, leaving the next assertion to report.
     */
    private static void waitWhile(BooleanSupplier loading) throws Exception {
        for (int i = 0; i < 50 && loading.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
