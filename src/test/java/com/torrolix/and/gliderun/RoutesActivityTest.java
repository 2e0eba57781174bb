package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.torrolix.and.gliderun.view.fragment.RoutesFragment;
import com.torrolix.and.gliderun.view.fragment.RoutesSearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A screen of AbstractTopTabbedActivity: the routes and the route search as two tabs. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    @Test
    public void showsBothPagesAndOpensTheSearchTab() throws Exception {
        AndroidHost.install();
        RoutesActivity activity = Robolectric.buildActivity(RoutesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(RoutesFragment.class.getName()).isAdded());

        activity.showTab(RoutesSearchFragment.class.getName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(RoutesSearchFragment.class.getName()).isResumed());
    }
}
