package com.torrolix.and.gliderun.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.MainActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionEditActivity;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsPedometerFragment;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;
import com.torrolix.and.gliderun.view.indicator.ActivitySessionIndicator;
import com.torrolix.and.gliderun.view.indicator.Indicator2;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * The indicator grids: the dashboard's cells from the app's start (live values while a session
 * records, a long-press choosing a cell's indicator, a tap opening its dialog, the purchase tile of
 * an unpaid user), and the rule by which a grid fills its cells from the saved choices.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorGridTest {
    private static final String DASHBOARD = DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY;

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity start() throws Exception {
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The services are bound and the billing inventory is queried in the background.
        settle();
        return activity;
    }

    private static View dashboard(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardContainerFragment) return fragment.getView();
        }
        throw new AssertionError("the dashboard is the first screen");
    }

    private static List<View> cells(MainActivity activity) {
        return ViewUtils.findViewsByTag((ViewGroup) dashboard(activity).findViewById(R.id.indicator_grid), "indicator_grid_cell");
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static String label(Indicator2 indicator) {
        return RuntimeEnvironment.getApplication().getString(indicator.labelResId).toUpperCase();
    }

    private static int located(TrackActivity session) {
        int located = 0;
        for (TrackPoint point : DataAccess.getInstance().getTrackPoints(session.id, null, null)) {
            if (point.isLocationSet()) located++;
        }
        return located;
    }

    @Test
    public void theDashboardShowsLiveValuesWhileASessionRecordsAndALongPressChoosesACellsIndicator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = start();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

        // Start, new session, and the editor's start item, as a user records a session.
        dashboard(activity).findViewById(R.id.floating_action_button_start).performClick();
        dashboard(activity).findViewById(R.id.floating_action_button_new_session).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        SessionEditActivity edit = Robolectric.buildActivity(SessionEditActivity.class, editor).setup().get();
        waitFor("the start item", () -> shadowOf(edit).getOptionsMenu().findItem(R.id.action_session_start).isEnabled());
        ((Spinner) edit.findViewById(R.id.session_type)).setSelection(SessionType.running.ordinal());
        shadowOf(edit).clickMenuItem(R.id.action_session_start);
        final ServiceBinder<TrackService> tracker = new ServiceBinder<>(TrackService.class, app);
        waitFor("the start", () -> tracker.service != null && tracker.service.isStarted());
        waitFor("the GPS listener", () -> !shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        // The session's type set the usage profile, whose choices the four cells show.
        waitFor("the running profile", () -> "running".equals(preferences.getString("usage_profile", "")));
        final List<View> cells = cells(activity);
        assertEquals(4, cells.size());
        Indicator2[] running = {Indicator2.MOVING_TIME, Indicator2.DISTANCE, Indicator2.PACE, Indicator2.SMART_CADENCE};
        for (int i = 0; i < 4; i++) {
            assertEquals(label(running[i]), text(cells.get(i), R.id.indicator_label));
        }

        // Two fixes 30 m apart, 5 s apart: the moving time and the distance grow on the dashboard.
        final String startedMovingTime = text(cells.get(0), R.id.indicator_value);
        final String startedDistance = text(cells.get(1), R.id.indicator_value);
        long time = System.currentTimeMillis();
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.137154 + i * 0.00027);
            fix.setLongitude(11.576124);
            fix.setAccuracy(5);
            fix.setSpeed(6);
            fix.setTime(time + i * 5000L);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 5000000000L);
            shadowOf(locations).simulateLocation(fix);
            final int stored = i + 1;
            waitFor("point " + stored, () -> located(tracker.service.getSession()) >= stored);
        }
        waitFor("live values", () -> !text(cells.get(0), R.id.indicator_value).equals(startedMovingTime)
                && !text(cells.get(1), R.id.indicator_value).equals(startedDistance));

        // A long-press opens the indicator picker; the choice replaces the cell and is kept.
        assertTrue(cells.get(3).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        ViewPager pages = (ViewPager) picker.findViewById(R.id.viewpager);
        ListView firstCategory = (ListView) pages.getChildAt(0);
        Indicator2 chosen = (Indicator2) firstCategory.getAdapter().getItem(0);
        firstCategory.performItemClick(firstCategory.getAdapter().getView(0, null, firstCategory), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        assertEquals(chosen.name(), preferences.getString(DASHBOARD + 3 + "running", null));
        assertEquals(label(chosen), text(cells.get(3), R.id.indicator_label));

        // The stop ends by setting the session type back to global.
        tracker.service.stopTracking();
        waitFor("the stop", () -> tracker.service.isStopped() && "global".equals(preferences.getString("usage_profile", "")));
    }

    @Test
    public void aTapOnACellOpensItsDialog() throws Exception {
        MainActivity activity = start();
        // Cell 2 shows the steps of the day (no usage profile yet); its dialog is the pedometer's.
        View steps = cells(activity).get(2);
        assertEquals(label(Indicator2.PEDOMETER_STEPS), text(steps, R.id.indicator_label));
        steps.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActivityStatsMetricsPedometerFragment.FRAGMENT_TAG);
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void pastTheSeventhDayAnUnpaidUserFindsThePurchaseTileInTheFirstCell() throws Exception {
        // The first start is day 0; eight days later the app is opened again.
        start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("odmi", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        List<View> cells = cells(activity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_now), text(cells.get(0), R.id.indicator_value));
        assertEquals(label(Indicator2.PEDOMETER_STEPS_TARGET), text(cells.get(1), R.id.indicator_label));

        cells.get(0).performClick();
        // The billing stand-in's buy intent is sent; nothing completes it, so the app stays unpaid.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(AppSettings.isPurchaseActive());
    }

    @Test
    public void cellsComeFromTheSavedChoices() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("usage_profile", "run")
                .putString("t0", "DISTANCE")
                .putString("t1", "SPEED")
                .putString("t1run", "CALORIES")
                .putString("t2", "NO_SUCH_INDICATOR")
                .commit();
        LinearLayout container = new LinearLayout(activity);
        for (int i = 0; i < 4; i++) {
            FrameLayout cell = new FrameLayout(activity);
            cell.setTag("indicator_grid_cell");
            container.addView(cell);
        }

        IndicatorGrid grid = new IndicatorGrid(container, "t", activity);

        assertEquals(Indicator2.DISTANCE, grid.cells.get(0).getHost());
        assertTrue(grid.cells.get(0) instanceof ActivitySessionIndicator);
        assertEquals(Indicator2.CALORIES, grid.cells.get(1).getHost());
        assertEquals(Indicator2.EMPTY, grid.cells.get(2).getHost());
        assertEquals(Indicator2.EMPTY, grid.cells.get(3).getHost());
        for (int i = 0; i < 4; i++) {
            assertEquals(1, ((ViewGroup) container.getChildAt(i)).getChildCount());
        }
    }
}
