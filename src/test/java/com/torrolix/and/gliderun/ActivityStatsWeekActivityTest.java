/*
 * Robolectric tests of the activity stats screens, run with the default locale set to US and
 * restored afterwards. Each test stores a walk through DataAccess and opens MainActivity on a
 * stats drawer item. It then polls with waitFor until the list fragment's adapter has rows,
 * because the lists fill after the main looper runs. Clicking a row does not launch anything; the
 * test takes the captured Intent from getNextStartedActivity and builds the next activity from it.
 * The second test also opens the day editor from the plot screen's menu and saves it.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsDayListFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsWeekListFragment;
import com.torrolix.and.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The week stats as the stats drawer item opens them, in a locale whose week starts on Sunday: the
 * week list has a row, with the steps, for a week whose only session is on its Sunday, and the
 * row opens the week screen with the Sunday's steps. And a day's editor, opened from the day
 * stats, keeps the day's sleep as it shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityStatsWeekActivityTest {
    /**
     * The default locale as it was before the test, put back in tearDown so other tests do not
     * inherit Locale.US.
     */
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 250 times at 20 ms each, about five seconds. Idling the main looper on each
        // pass runs whatever background work has posted back.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a timeout fails here with an assertion.
        assertTrue(condition.call());
    }

    /** A 30-minute walk from the given time, a point a minute with 100 steps each. */
    private static void storeWalk(long start) {
        // The session is created before the segment that refers to it, and the segment before its
        // points. Points 0 to 30 make 31 points at 100 steps each, 3100 steps in all, which is the
        // total the first test expects.
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.sessionType = SessionType.walking;
        session.dateStart = new Date(start);
        session.dateEnd = new Date(start + 30 * 60000L);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i <= 30; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(start + i * 60000L);
            point.timeDelta = i == 0 ? 0 : 60000L;
            point.pedometerStepDelta = 100;
            point.moving = true;
            data.createTrackPoint(point);
        }
    }

    @Test
    public void aSundaySessionHasItsWeekRowAndItsStepsOnTheWeekScreen() throws Exception {
        AndroidHost.install();
        Calendar sunday = Calendar.getInstance();
        sunday.add(Calendar.DAY_OF_YEAR, -14);
        // Under the US default the week starts on Sunday, so this moves to the Sunday that opens
        // the week of the day two weeks back. Example: from a Wednesday it goes back three days.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        Calendar monday = (Calendar) sunday.clone();
        // Six days before that Sunday, the Monday of the Monday-to-Sunday week that ends on it.
        monday.add(Calendar.DAY_OF_YEAR, -6);
        // The walk starts at 10:00 and ends at 10:30, well inside the Sunday.
        storeWalk(sunday.getTimeInMillis() + 10 * 3600000L);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_ACTIVITY_STATS_WEEK"), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityStatsWeekListFragment list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivityStatsWeekListFragment) list = (ActivityStatsWeekListFragment) fragment;
        }
        // A final copy of the fragment, so the lambdas can capture it.
        final ActivityStatsWeekListFragment weeks = list;
        waitFor(() -> weeks.getListAdapter() != null && weeks.getListAdapter().getCount() > 0);

        // The oldest row is the week of the session, Monday to Sunday.
        int last = weeks.getListAdapter().getCount() - 1;
        assertEquals(monday.getTime(), weeks.getListAdapter().getItem(last));
        ListView listView = weeks.getListView();
        // Builds the row directly from the adapter; its step count may be filled in later, which
        // is why the text is awaited, not read once.
        View row = weeks.getListAdapter().getView(last, null, listView);
        TextView steps = (TextView) row.findViewById(R.id.stats_pedometer_steps);
        // The expected text runs through the same formatting, with Html.fromHtml leaving only the
        // plain text.
        String shown = Html.fromHtml(TextFormat.formatWithUnitSymbol(3100, "")).toString();
        waitFor(() -> shown.equals(steps.getText().toString()));

        weeks.onListItemClick(listView, row, last, last);
        Intent opened = shadowOf(main).getNextStartedActivity();
        ActivityStatsWeekActivity week = Robolectric.buildActivity(ActivityStatsWeekActivity.class, opened).setup().get();
        BarChart chart = (BarChart) week.findViewById(R.id.stats_pedometer_chart);
        waitFor(() -> chart.getData() != null);
        assertEquals(TimeFormat.formatDayMonth(monday.getTime()) + " - " + TimeFormat.formatDayMonth(sunday.getTime()), week.getTitle().toString());
        // Entry 6 is the seventh day of the Monday-first week, the Sunday, which holds all 3100
        // steps. The delta of 0 means an exact match.
        assertEquals(3100, chart.getData().getDataSetByIndex(0).getEntryForIndex(6).getY(), 0);
    }

    @Test
    public void aDaysSleepOverrideSavedUnchangedKeepsItsTimesIn12And24HourLocales() throws Exception {
        AndroidHost.install();
        // Midnight today, so the walk from storeWalk starts at the very beginning of today.
        long today = DaySummary.startOfDay(new Date()).getTimeInMillis();
        storeWalk(today); // the day list runs back to the first track
        DataAccess data = DataAccess.getInstance();
        // Sleep from 23:00 the evening before to 06:30.
        TrackSegment day = data.getOrCreateSegment(data.getOrCreateGlobalActivity(), new Date(today));
        // The stored times are the ones the editor must later save back unchanged.
        day.sleepOverrideStart = new Date(today - 3600000L);
        day.sleepOverrideEnd = new Date(today + 390 * 60000L);
        data.saveTrackSegment(day, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_ACTIVITY_STATS_DAY"), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityStatsDayListFragment list = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ActivityStatsDayListFragment) list = (ActivityStatsDayListFragment) fragment;
        }
        final ActivityStatsDayListFragment days = list;
        waitFor(() -> days.getListAdapter() != null && days.getListAdapter().getCount() > 0);
        days.onListItemClick(days.getListView(), null, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        ActivityStatsDayPlotActivity plot = Robolectric.buildActivity(ActivityStatsDayPlotActivity.class, opened).setup().get();

        // US formats times in 12-hour style and UK in 24-hour style. Each pass opens a fresh
        // editor after changing the default, so the editor formats and parses under that locale.
        // The loop variable shadows the field, so tearDown still restores the locale saved in
        // setUp.
        for (Locale locale : new Locale[] {Locale.US, Locale.UK}) {
            Locale.setDefault(locale);
            shadowOf(plot).clickMenuItem(R.id.action_stats_day_edit);
            Intent edit = shadowOf(plot).getNextStartedActivity();
            ActivityStatsDayEditActivity editor = Robolectric.buildActivity(ActivityStatsDayEditActivity.class, edit).setup().get();
            TextView start = (TextView) editor.findViewById(R.id.stats_day_sleep_start);
            // Waits until the sleep start is shown, so the save runs on the values the editor
            // loaded.
            waitFor(() -> start.getText().length() > 0);
            shadowOf(editor).clickMenuItem(R.id.action_save);
            CountDownLatch saved = new CountDownLatch(1);
            // Queues a countdown on the same executor the save uses, and waits up to ten seconds
            // for it to run.
            AppUtils.serialExecutor.execute(saved::countDown);
            assertTrue(saved.await(10, TimeUnit.SECONDS));

            // Read back from storage, not from the editor. Passing the locale's name as the
            // message tells which pass failed.
            TrackSegment stored = data.getOrCreateSegment(data.getOrCreateGlobalActivity(), new Date(today));
            assertEquals(locale.toString(), new Date(today - 3600000L), stored.sleepOverrideStart);
            assertEquals(locale.toString(), new Date(today + 390 * 60000L), stored.sleepOverrideEnd);
        }
    }
}
