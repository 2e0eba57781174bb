package com.torrolix.and.gliderun;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.torrolix.and.gliderun.domain.NavItem;
import com.torrolix.and.gliderun.view.fragment.DashboardContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the dashboard first, then every drawer item opens its screen or activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(MainActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) return true;
        }
        return false;
    }

    @Test
    public void startsOnTheDashboardAndEachDrawerItemOpensItsScreen() throws Exception {
        AndroidHost.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue("the dashboard is the first screen", shows(activity, DashboardContainerFragment.class));

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        for (int position = 0; position < drawer.getAdapter().getCount(); position++) {
            NavItem item = (NavItem) drawer.getAdapter().getItem(position);
            drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
            idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                assertNotNull(item.name, Robolectric.buildActivity(screen, started).setup().get());
                idle();
            } else if (item.fragmentClass != null) {
                assertTrue(item.name, shows(activity, item.fragmentClass));
            }
        }
    }
}
