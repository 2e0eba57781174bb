package com.torrolix.and.gliderun.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.torrolix.and.gliderun.view.indicator.ActivitySessionIndicator;
import com.torrolix.and.gliderun.view.indicator.Indicator2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard's grid fills each tagged cell with the indicator saved for it: the choice made
 * for the current usage profile first, then the plain one, and the empty indicator otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class IndicatorGridTest {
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
