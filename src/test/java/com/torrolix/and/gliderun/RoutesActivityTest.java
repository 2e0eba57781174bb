/*
 * Robolectric tests of RoutesActivity's two-page pager, and of a full route search against a local
 * RouteSitesServer. Routes are put on the server, both site URLs in AppSettings point at it,
 * location permission and a GPS fix are simulated, and the distance typed in the search box drives
 * the query. The rows, a downloaded thumbnail and an import from the contextual action bar are
 * checked against the server's data and what DataAccess stores. waitFor polls the main looper,
 * since the results arrive after background work.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.RoutesFragment;
import com.torrolix.and.gliderun.view.fragment.RoutesSearchFragment;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import stubserver.RouteSitesServer;

/**
 * A screen of AbstractTopTabbedActivity: the routes and the route search as two tabs. The search
 * asks the route sites' stand-in (stubs/servers), which the preferences walkjogrun_url and
 * favoriterun_url point at.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Test
    public void showsBothPagesAndOpensTheSearchTab() throws Exception {
        AndroidHost.install();
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        // Drains queued work so the tab strip and the first page's fragment are attached before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(RoutesFragment.class.getName()).isAdded());

        // showTab takes the fragment's class name, the same string the pages' fragments are tagged
        // with.
        activity.showTab(RoutesSearchFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        // The search page is the second of the two, index 1.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(RoutesSearchFragment.class.getName()).isResumed());
    }

    /**
     * Polls the condition, draining the main looper and sleeping 50 ms between tries, until it
     * holds or 30 seconds pass; past the deadline the assertion fails, naming what was awaited.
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
     * Builds a fresh row view for the position and returns the text of the TextView with the given
     * id.
     */
    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void searchesTheSitesRoutesWithinTheTypedDistanceAndImportsOneWithItsPoints() throws Exception {
        RouteSitesServer sites = new RouteSitesServer(0);
        try {
            // Starting 1 km, 4 km and 20 km north of the position.
            String park = sites.addRoute("Park loop", "Around the pond", "anna", new double[][] {{48.146, 11.576}, {48.150, 11.580}, {48.146, 11.584}});
            sites.addRoute("River path", "Along the river", "ben", new double[][] {{48.173, 11.576}, {48.180, 11.576}});
            sites.addRoute("Lake trail", "To the lake", "carl", new double[][] {{48.317, 11.576}, {48.320, 11.580}});
            // Both site preferences point at the same server, and the rows expected below name the
            // walkjogrun provider.
            AppSettings.putString("walkjogrun_url", sites.url());
            AppSettings.putString("favoriterun_url", sites.url());
            Application app = RuntimeEnvironment.getApplication();
            // Location is granted and GPS enabled before the activity is built, so the search page
            // can ask for a fix.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            AndroidHost.install();
            RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
            activity.showTab(RoutesSearchFragment.class.getName());
            shadowOf(Looper.getMainLooper()).idle();

            // The tab searches as it opens, before any fix; the fix comes, then the distance is typed.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.137);
            fix.setLongitude(11.576);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // simulateLocation hands the fix to the location manager's listeners.
            shadowOf(locations).simulateLocation(fix);
            // The search box is the action view of the options menu's search item; passing true to
            // setQuery submits the text.
            SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.action_search));
            search.setQuery("5", true);
            ListView list = (ListView) activity.findViewById(R.id.track_route_search_list);
            // The wait asks for rows, not only an adapter.
            waitFor("the routes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

            // Within 5 km, nearest first; each with the length of its points.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("Park loop\nanna (external_walkjogrun)", rowText(list, 0, R.id.list_item_track_route_data));
            assertEquals("1070\u00a0m", rowText(list, 0, R.id.list_item_track_route_distance));
            assertTrue(rowText(list, 1, R.id.list_item_track_route_data).startsWith("River path"));
            // A row shows its route's thumbnail (128 px), which replaces the placeholder (48 px).
            ImageView thumbnail = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_item_track_route_image);
            // Testing the width, not only the drawable type, tells the 128 px thumbnail from the
            // 48 px placeholder.
            waitFor("the thumbnail", () -> thumbnail.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 128);

            // Checked with a long press, imported from the contextual bar.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            // The contextual action mode is read by reflection from the ListView's private
            // mChoiceActionMode field, and its import item is run through the mode's menu.
            ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
            mode.getMenu().performIdentifierAction(R.id.action_track_route_import, 0);
            // The stored route is keyed by the URL its site serves it under: the server's URL,
            // route.cfm?rid= and the id addRoute returned.
            String url = sites.url() + "route.cfm?rid=" + park;
            // Waits until the route exists and all three of its points are stored, since the
            // import runs after the menu action returns.
            waitFor("the imported points", () -> {
                TrackActivity stored = DataAccess.getInstance().getActivityByDataProviderUrl(url);
                return stored != null && DataAccess.getInstance().getTrackPoints(stored.id, null, null).size() == 3;
            });
            TrackActivity route = DataAccess.getInstance().getActivityByDataProviderUrl(url);
            assertEquals("Park loop", route.name);
            assertEquals("Around the pond", route.description);
            assertEquals(TrackDataProvider.external_walkjogrun, route.dataProvider);
            List<TrackPoint> points = DataAccess.getInstance().getTrackPoints(route.id, null, null);
            // The points keep their order: index 1 is the second point (latitude 48.150) and index
            // 2 the third (longitude 11.584).
            assertEquals(48.150, points.get(1).latitude, 1e-9);
            assertEquals(11.584, points.get(2).longitude, 1e-9);
            // The stored distance matches the 1070 m shown in the row, within 1 m.
            assertEquals(1070, route.statDistance, 1);

            // A wider distance at the same place finds the lake too.
            search.setQuery("25", true);
            waitFor("the routes within 25 km", () -> list.getAdapter().getCount() == 3);
        } finally {
            // Runs in finally, so the server is stopped even when an assertion fails.
            sites.stop();
        }
    }
}
