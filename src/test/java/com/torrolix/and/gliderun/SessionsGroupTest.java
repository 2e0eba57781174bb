/*
 * Stores two finished sessions straight into DataAccess, starts MainActivity under Robolectric,
 * opens the Sessions group from the drawer and checks two of its tabs. The Period tab is tested
 * with its loads held back: a task parked on AppUtils.serialExecutor blocks on a latch until the
 * first next tap has been made. The All tab is tested by exporting the stored walk through the
 * list's contextual bar. Robolectric runs posted main-looper work only when asked, so idle is
 * called after each UI step, and loops poll with short sleeps until background results reach the
 * views.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.SessionsFragment;
import com.torrolix.and.gliderun.view.fragment.SessionsListFragment;
import com.torrolix.and.gliderun.view.fragment.SessionsPeriodFragment;
import com.torrolix.and.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * MainActivity's Sessions group (All, Period, Analytics) with two stored sessions, opened from the
 * drawer. TrackedSessionTest opens it by stopping a session.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionsGroupTest {

    /**
     * Runs every task queued on the main looper so far, including work posted by clicks and
     * fragment transactions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a session with no track points; statTimeTotal is the same span as start to end, so 30
     * * 60000L gives 1,800,000 ms and a 30-minute session.
     */
    private static TrackActivity store(String name, SessionType type, Date start, long millis, double meters) {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.name = name;
        session.sessionType = type;
        session.dateStart = start;
        session.dateEnd = new Date(start.getTime() + millis);
        session.statTimeTotal = millis;
        session.statDistance = meters;
        data.createTrackActivity(session);
        return session;
    }

    /**
     * Seconds and milliseconds keep the current clock's values, so daysAgo(0, 0) is today just
     * after midnight and still falls on today.
     */
    private static Date daysAgo(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        return calendar.getTime();
    }

    /**
     * Needs the fragment's view to exist; a fragment not yet created would make getView return
     * null here.
     */
    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * The Period tab sums the sessions by day (the default period), today's first; with none
     * chosen, next goes to the oldest. The All tab exports a session without GPS points as KML.
     */
    @Test
    public void theDrawersSessionsItemOpensTheGroupWhosePeriodTabShowsTheStoredSessionsByDay() throws Exception {
        // The run and the walk fall on different days, so the day period shows each on its own.
        Date runDay = daysAgo(3, 8);
        Date walkDay = daysAgo(0, 0);
        store("Morning run", SessionType.running, runDay, 30 * 60000L, 5000);
        TrackActivity walk = store("Evening walk", SessionType.walking, walkDay, 45 * 60000L, 3000);
        AndroidHost.install();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The loads wait, so the Period tab has no stats yet when next is tapped.
        CountDownLatch held = new CountDownLatch(1);
        // The loads queued after this task on the serial executor wait until held.countDown, or at
        // most 30 seconds.
        AppUtils.serialExecutor.execute(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // Clicks each drawer entry named with the sessions key; the loop does not stop at the
        // first match.
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            if ("NAV_ITEM_PREFIX_SESSIONS".equals(((NavItem) drawer.getAdapter().getItem(position)).name)) {
                drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            }
        }
        idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Three pages: All, Period and Analytics.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue("the All tab is shown first", fragment(activity, SessionsFragment.class).isAdded() && pager.getCurrentItem() == 0);
        SessionsPeriodFragment periods = (SessionsPeriodFragment) fragment(activity, SessionsPeriodFragment.class);

        pager.setCurrentItem(1);
        idle();
        // The next tap happens while the stats are held; releasing the latch afterwards lets the
        // loads run, and the loop then waits up to 100 × 20 ms for the label to leave the empty
        // text.
        periods.getView().findViewById(R.id.sessions_period_next).performClick();
        held.countDown();
        String empty = activity.getString(R.string.general_empty);
        for (int i = 0; i < 100 && empty.equals(text(periods, R.id.sessions_period)); i++) {
            Thread.sleep(20);
            idle();
        }
        // The label is the period's name, a space, then the formatted day; after one tap it shows
        // today's walk with its 45 minutes.
        String day = activity.getString(PeriodSpan.day.resourceId) + " ";
        assertEquals(day + TimeFormat.formatForPeriod(walkDay, PeriodSpan.day), text(periods, R.id.sessions_period));
        assertTrue(text(periods, R.id.stats_session_walking), text(periods, R.id.stats_session_walking).contains("45"));

        // A second tap steps back to the run's day, where running and the total show 30 and
        // walking shows only dashes.
        periods.getView().findViewById(R.id.sessions_period_next).performClick();
        assertEquals(day + TimeFormat.formatForPeriod(runDay, PeriodSpan.day), text(periods, R.id.sessions_period));
        assertTrue(text(periods, R.id.stats_session_running), text(periods, R.id.stats_session_running).contains("30"));
        assertTrue(text(periods, R.id.sessions_time_total), text(periods, R.id.sessions_time_total).contains("30"));
        assertTrue(text(periods, R.id.stats_session_walking).endsWith(activity.getString(R.string.general_dashes)));

        // The walk, without a GPS point, exported as KML from the All tab's contextual bar.
        pager.setCurrentItem(0);
        idle();
        ListView list = ((ListFragment) fragment(activity, SessionsFragment.class).getChildFragmentManager()
                .findFragmentByTag(SessionsListFragment.class.getSimpleName())).getListView();
        // Waits up to about two seconds for the list adapter to hold both sessions.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            idle();
        }
        // The walk's row is found by id, so the check does not depend on the list's order.
        int position = ((TrackActivity) list.getAdapter().getItem(0)).id == walk.id ? 0 : 1;
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        idle();
        // The long click starts the list's multi-choice action mode, whose menu is reached through
        // this private field.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_sessions_export, 0);
        idle();
        // Picks the entry at index 2 of the export dialog, the one whose output the KML check
        // below expects.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        idle();
        // The file name is the session name joined directly to its id.
        File kml = new File(Environment.getExternalStorageDirectory(), "gliderun/export/Evening walk" + walk.id + ".kml");
        String written = new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains("Evening walk") && written.trim().endsWith("</kml>"));
    }

    /**
     * Returns the first fragment of the given type held by the activity's support fragment
     * manager, or null when none is.
     */
    private static Fragment fragment(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        return null;
    }
}
