/*
 * Drives the dashboard of MainActivity under Robolectric. start builds the activity and settles
 * the main looper, cells finds the grid's tagged cell views, and choose long-presses a cell and
 * picks an indicator from the picker dialog. Each test then taps a cell and checks the tool it
 * opens, feeding it data through the shadowed location service, the simulated band, stored
 * nutrition and profile entries, or a saved preference. Results are awaited with settle or by
 * polling with SimulatedBand.waitFor, because services and data loads answer in the background.
 * The last test builds an IndicatorGrid directly on plain views to check which saved key decides
 * each cell.
 */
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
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
import android.widget.TextView;

import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.MainActivity;
import com.torrolix.and.gliderun.NutritionDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SimulatedBand;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.UserProfileTargetEditActivity;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityHydrationFragment;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsDistanceTargetFragment;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;
import com.torrolix.and.gliderun.view.fragment.GpsFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.HeartRateMonitorDialogFragment;
import com.torrolix.and.gliderun.view.indicator.DistanceIndicator;
import com.torrolix.and.gliderun.view.indicator.IndicatorType;
import com.torrolix.and.gliderun.view.indicator.IndicatorCategory;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.view.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The indicator grids: the dashboard's cells from the app's start (a long-press choosing a cell's
 * indicator, a tap opening its tool, the heart-rate tool outside a session, today's totals and
 * targets, the purchase tile of an unpaid user), and the rule by which a grid fills its cells
 * from the saved choices. TrackedSessionTest reads their live values while a session records.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorGridTest {
    /**
     * Preference key prefix for the dashboard's cells. A cell's key is this prefix followed by its
     * index, as in DASHBOARD + 3.
     */
    private static final String DASHBOARD = DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY;

    /**
     * Twenty rounds of a 20 ms sleep followed by running the main looper's pending work. This
     * gives background threads about 400 ms to post their results and have them delivered.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity start() throws Exception {
        AndroidHost.install();
        // setup drives the activity through create, start and resume, so the dashboard fragment's
        // view exists once it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The services are bound and the billing inventory is queried in the background.
        settle();
        return activity;
    }

    private static View dashboard(MainActivity activity) {
        // Returns the view of the first DashboardContainerFragment found. An activity without one
        // fails the test.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DashboardContainerFragment) return fragment.getView();
        }
        throw new AssertionError("the dashboard is the first screen");
    }

    private static List<View> cells(MainActivity activity) {
        // Cells are the views tagged indicator_grid_cell inside the indicator_grid layout, in view
        // order, so index 3 is the fourth cell.
        return ViewUtils.findViewsByTag((ViewGroup) dashboard(activity).findViewById(R.id.indicator_grid), "indicator_grid_cell");
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static String label(IndicatorType indicator) {
        // Upper-cased because the tests compare it with the text of the cell's label view.
        return RuntimeEnvironment.getApplication().getString(indicator.labelResId).toUpperCase();
    }

    /** Long-presses the cell and picks the indicator from its category's tab of the picker. */
    private static View choose(MainActivity activity, int cell, IndicatorCategory category, IndicatorType indicator) {
        View tile = cells(activity).get(cell);
        // The long-press must be consumed. Idling the looper lets the picker show before it is
        // taken as the latest dialog.
        assertTrue(tile.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewPager pages = (ViewPager) picker.findViewById(R.id.viewpager);
        // The picker's tabs are selected by the category's ordinal. The item's position is its
        // index in IndicatorType.forCategory.
        pages.setCurrentItem(category.ordinal(), false);
        int position = IndicatorType.forCategory(category).indexOf(indicator);
        ListView tab = null;
        // The pager can hold several pages at once, so the tab taken is the page whose adapter has
        // this very indicator at that position. If no page matches, tab stays null and the click
        // below throws.
        for (int i = 0; i < pages.getChildCount(); i++) {
            ListView page = (ListView) pages.getChildAt(i);
            if (page.getAdapter().getCount() > position && page.getAdapter().getItem(position) == indicator) tab = page;
        }
        // Clicking the row picks the indicator, and the picker must be closed afterwards.
        tab.performItemClick(tab.getAdapter().getView(position, null, tab), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(picker.isShowing());
        return tile;
    }

    @Test
    public void aLongPressChoosesACellsIndicatorAndATapOpensItsToolTheSatellitesOne() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Fine and coarse location are granted before the activity starts, so the dashboard runs
        // with location access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();

        // A long-press opens the indicator picker; the GPS satellites tile of its location tab
        // replaces the cell, and the choice is kept (no usage profile yet).
        View tile = choose(activity, 3, IndicatorCategory.LOCATION, IndicatorType.SATELLITE_GPS);
        // The choice is saved under DASHBOARD + 3 as the indicator's enum name.
        assertEquals(IndicatorType.SATELLITE_GPS.name(), PreferenceManager.getDefaultSharedPreferences(app).getString(DASHBOARD + 3, null));
        assertEquals(label(IndicatorType.SATELLITE_GPS), text(tile, R.id.indicator_label));

        // A tap opens the tile's tool; the satellites come from the host's GnssStatus.
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GpsFragment tool = (GpsFragment) activity.getSupportFragmentManager().findFragmentByTag(GpsFragment.TAG);
        assertNotNull(tool);
        assertTrue(tool.getDialog().isShowing());
        // Satellite 7 (GPS) sits at 90° elevation and 0° azimuth and is marked used. Satellite 12
        // (GLONASS) sits at 45° elevation and 90° azimuth and is not, so the tile counts one used
        // of two in view.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38f, 90f, 0f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 12, 21f, 45f, 90f, true, true, false, false, 0f, false, 0f)
                .build();
        // The status goes through the shadowed location service, and idling the looper delivers it
        // to its listeners.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).sendGnssStatus(status);
        shadowOf(Looper.getMainLooper()).idle();

        // The tile counts the satellites used in the fix and those in view.
        assertEquals("1/2", text(tile, R.id.indicator_value));

        // The tool's satellite view draws each one at its elevation and azimuth (the zenith in the
        // centre, north up, east right), labelled with its number, lime when used in the fix and
        // red when not.
        View satellites = ((ViewGroup) tool.getView().findViewById(R.id.gps_container)).getChildAt(0);
        final List<String> drawn = new ArrayList<>();
        // The canvas records only text. Each drawCircle keeps its paint colour, and each drawText
        // is logged with its integer position and whether the last kept colour is lime. This ties
        // each label to the circle drawn just before it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(satellites.getWidth(), satellites.getHeight(), Bitmap.Config.ARGB_8888)) {
            private int color;

            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                color = paint.getColor();
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text + " at " + (int) x + "," + (int) y + (color == app.getResources().getColor(R.color.lime_accent_700) ? " lime" : " red"));
            }
        };
        satellites.draw(canvas);
        // ofx and ofy are the view's centre, and radius is half the smaller side less two pixels.
        int ofx = satellites.getWidth() / 2;
        int ofy = satellites.getHeight() / 2;
        int radius = Math.min(satellites.getWidth() - 2, satellites.getHeight() - 2) / 2;
        // Satellite 7, at 90° elevation, lands at the centre. Satellite 12 lands (90 − 45) / 90 =
        // half a radius out, and its 90° azimuth puts it to the right. Both labels are expected 10
        // pixels below their point.
        assertEquals(Arrays.asList("7 at " + ofx + "," + (ofy + 10) + " lime", "12 at " + (ofx + radius / 2) + "," + (ofy + 10) + " red"), drawn);
    }

    /** No session records; the paired band reports 75 bpm to SensorService. */
    @Test
    public void outsideASessionTheHeartRateToolShowsTheRateTheBandReports() throws Exception {
        // The band is paired and the heart-rate choice saved before the activity starts, so cell 3
        // holds the heart-rate indicator when the dashboard is built.
        SimulatedBand band = SimulatedBand.paired();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(DASHBOARD + 3, IndicatorType.HEART_RATE.name()).commit();
        MainActivity activity = start();
        band.acceptConnection();
        TrackSensor sensor = SimulatedBand.sensorService().findSensor(SimulatedBand.ID);
        // Waits until the sensor service reports the band connected before opening the tool.
        SimulatedBand.waitFor("the band's connection", () -> sensor.getSensorState().connected);

        View tile = cells(activity).get(3);
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HeartRateMonitorDialogFragment tool = (HeartRateMonitorDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(HeartRateMonitorDialogFragment.TAG);
        // The rate is sent once the tool is open, and settle gives it time to reach both the tool
        // and the tile.
        band.sendHeartRate(75);
        settle();

        String shown = text(tool.getView(), R.id.heart_rate_value);
        // Only the start of the text is checked, since a unit follows the number. The tile must
        // show exactly the tool's text.
        assertTrue(shown, shown.startsWith("75"));
        assertEquals(text(tile, R.id.indicator_value), shown);
    }

    @Test
    public void theIntakeCellsShowTodaysIntakeAndAnEntryMadeFromTheHydrationDialog() throws Exception {
        // 0.25 l with 400 kcal and 0.53 l were entered earlier today; the day's target is 2000 kcal.
        for (double water : new double[] {0.25, 0.53}) {
            // Both entries are dated at the start of today. Only the 0.25 l entry is under 0.5 and
            // carries 400 kcal, so the day sums to 0.78 l and 400 kcal.
            Nutrition entry = new Nutrition();
            entry.date = DaySummary.startOfDay(new Date()).getTime();
            entry.water = water;
            entry.calories = water < 0.5 ? 400 : 0;
            DataAccess.getInstance().saveNutrition(entry, true);
        }
        // The 2000 kcal calorie-in target is saved before start, so the target cell reads it when
        // it is first filled.
        PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        profile.calorieInDayTarget = 2000;
        DataAccess.getInstance().savePersonalProfile(profile, true);
        MainActivity activity = start();
        View tile = choose(activity, 3, IndicatorCategory.HEALTH, IndicatorType.HYDRATION);
        View caloriesIn = choose(activity, 1, IndicatorCategory.HEALTH, IndicatorType.CALORIES_IN);
        View caloriesInTarget = choose(activity, 2, IndicatorCategory.HEALTH, IndicatorType.CALORIES_IN_TARGET);
        // Polls until all three cells show today's totals, each unit following a non-breaking
        // space.
        SimulatedBand.waitFor("today's intake", () -> text(tile, R.id.indicator_value).equals("0.78\u00a0l")
                && text(caloriesIn, R.id.indicator_value).equals("400\u00a0kcal")
                && text(caloriesInTarget, R.id.indicator_value).equals("400\u00a0kcal/2000\u00a0kcal"));

        // A tap opens the cell's dialog; its button opens a new entry, saved with 0.1 l and 250 kcal
        // more while the dashboard stays shown (as beside it in split screen).
        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActivityStatsMetricsActivityHydrationFragment.TAG);
        dialog.getDialog().findViewById(R.id.floating_action_button_new).performClick();
        // The new-entry button starts NutritionDetailActivity, and the test builds that activity
        // from the intent the dashboard started.
        NutritionDetailActivity entry = Robolectric.buildActivity(NutritionDetailActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Waits until the form's date field has text before editing the form.
        SimulatedBand.waitFor("the new entry", () -> ((TextView) entry.findViewById(R.id.nutrition_date)).length() > 0);
        // The plus button adds 0.1 l and the calories field gets 250. After saving, the cells must
        // reach 0.78 + 0.1 = 0.88 l and 400 + 250 = 650 kcal.
        entry.findViewById(R.id.hydration_set_plus1).performClick();
        ((TextView) entry.findViewById(R.id.nutrition_calories)).setText("250");
        shadowOf(entry).clickMenuItem(R.id.action_save);
        SimulatedBand.waitFor("the new totals", () -> text(tile, R.id.indicator_value).equals("0.88\u00a0l")
                && text(caloriesIn, R.id.indicator_value).equals("650\u00a0kcal")
                && text(caloriesInTarget, R.id.indicator_value).equals("650\u00a0kcal/2000\u00a0kcal"));
    }

    @Test
    public void theDistanceTargetCellsEditButtonOpensTheDistanceTarget() throws Exception {
        PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        // With a 6000 m day target and no recorded distance, the dialog shows 0 m of 6 km and 0%.
        profile.pedometerDayDistanceTarget = 6000;
        DataAccess.getInstance().savePersonalProfile(profile, true);
        MainActivity activity = start();
        View tile = choose(activity, 3, IndicatorCategory.HEALTH, IndicatorType.DISTANCE_TARGET);

        tile.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ActivityStatsMetricsDistanceTargetFragment.TAG);
        TextView progress = (TextView) dialog.getDialog().findViewById(R.id.plot_text);
        SimulatedBand.waitFor("today's progress", () -> progress.getText().toString().equals("0\u00a0m/6\u00a0km\n0%"));

        // Its edit button opens the target editor on the distance target alone.
        dialog.getDialog().findViewById(R.id.button_edit).performClick();
        // The editor is built from the intent the edit button started. The day distance container
        // must be visible and the step target container gone.
        UserProfileTargetEditActivity editor = Robolectric.buildActivity(UserProfileTargetEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.personal_profile_day_distance_target_container).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.personal_profile_pedometer_day_step_target_container).getVisibility());
    }

    @Test
    public void pastTheSeventhDayAnUnpaidUserFindsThePurchaseTileInTheFirstCell() throws Exception {
        // The first start is day 0; eight days later the app is opened again.
        start();
        // The test overwrites the odmi preference with a time eight days back, then builds and
        // settles a second activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("odmi", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        List<View> cells = cells(activity);
        // The first cell's value is the purchase text, while the second cell still holds the
        // pedometer step target indicator.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.purchase_now), text(cells.get(0), R.id.indicator_value));
        assertEquals(label(IndicatorType.PEDOMETER_STEPS_TARGET), text(cells.get(1), R.id.indicator_label));

        // Tapping the purchase tile must start an intent-sender request. No result is fed back, so
        // the purchase stays inactive.
        cells.get(0).performClick();
        // The billing stand-in's buy intent is sent; nothing completes it, so the app stays unpaid.
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertFalse(AppSettings.isPurchaseActive());
    }

    @Test
    public void cellsComeFromTheSavedChoices() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // With usage profile run, the key made of prefix, index and profile name wins over the
        // plain key, so t1run's CALORIES replaces t1's SPEED. The unknown name in t2 and the unset
        // t3 both yield EMPTY.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("usage_profile", "run")
                .putString("t0", "DISTANCE")
                .putString("t1", "SPEED")
                .putString("t1run", "CALORIES")
                .putString("t2", "NO_SUCH_INDICATOR")
                .commit();
        // Four plain FrameLayouts tagged as cells stand in for the grid's layout, so no dashboard
        // is needed.
        LinearLayout container = new LinearLayout(activity);
        for (int i = 0; i < 4; i++) {
            FrameLayout cell = new FrameLayout(activity);
            cell.setTag("indicator_grid_cell");
            container.addView(cell);
        }

        // The grid reads keys beginning with "t" and builds one indicator per tagged cell.
        IndicatorGrid grid = new IndicatorGrid(container, "t", activity);

        assertEquals(IndicatorType.DISTANCE, grid.cells.get(0).getType());
        // DISTANCE is built as a DistanceIndicator.
        assertTrue(grid.cells.get(0) instanceof DistanceIndicator);
        assertEquals(IndicatorType.CALORIES, grid.cells.get(1).getType());
        assertEquals(IndicatorType.EMPTY, grid.cells.get(2).getType());
        assertEquals(IndicatorType.EMPTY, grid.cells.get(3).getType());
        // Every cell, the EMPTY ones included, must hold exactly one child view.
        for (int i = 0; i < 4; i++) {
            assertEquals(1, ((ViewGroup) container.getChildAt(i)).getChildCount());
        }
    }
}
