package com.torrolix.and.gliderun.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.MainActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.indicator.Indicator2;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The satellites tool as the app opens it: a tap on the dashboard's GPS satellites tile. The
 * satellites come from the host's GnssStatus.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsFragmentTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheSatellitesTheHostReports() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppSettings.getPreferences().edit().putString(DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY + 0, Indicator2.SATELLITE_GPS.name()).commit();
        AndroidHost.install();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The dashboard's grid as the app builds it, given one cell: the dashboard's layout holds
        // none yet (issue 19). The user's choice for cell 0 is the GPS satellites tile.
        FrameLayout tile = new FrameLayout(main);
        tile.setTag("indicator_grid_cell");
        LinearLayout container = new LinearLayout(main);
        container.addView(tile);
        IndicatorGrid grid = new IndicatorGrid(container, DashboardContainerFragment.INDICATOR_CONTROLLER_TYPE_KEY, main);
        grid.resume();
        idle();
        tile.performClick();
        idle();
        GpsFragment tool = (GpsFragment) main.getSupportFragmentManager().findFragmentByTag(GpsFragment.TAG);
        assertNotNull(tool);

        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38f, 90f, 0f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 12, 21f, 45f, 90f, true, true, false, false, 0f, false, 0f)
                .build();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).sendGnssStatus(status);
        idle();

        // The GPS tile counts the satellites used in the fix and those in view.
        assertEquals("1/2", ((TextView) tile.findViewById(R.id.indicator_value)).getText().toString());

        // The tool's satellite view draws each one at its elevation and azimuth, labelled with its
        // number, lime when used in the fix and red when not.
        View satellites = ((ViewGroup) tool.getView().findViewById(R.id.gps_container)).getChildAt(0);
        final List<String> drawn = new ArrayList<>();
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
        int ofx = satellites.getWidth() / 2;
        int ofy = satellites.getHeight() / 2;
        int radius = Math.min(satellites.getWidth() - 2, satellites.getHeight() - 2) / 2;
        assertEquals(Arrays.asList("7 at " + (ofx + radius) + "," + (ofy + 10) + " lime", "12 at " + ofx + "," + (ofy + radius / 2 + 10) + " red"), drawn);
    }
}
