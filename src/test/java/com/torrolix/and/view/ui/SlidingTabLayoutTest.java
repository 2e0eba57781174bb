/*
 * Drives SlidingTabLayout with a three-page ViewPager and checks the tab strip: one TextView per
 * page holding the adapter's title, and the first tab selected at start. It also checks that
 * tapping a tab switches the pager and moves the selection, and that a repeated setViewPager
 * leaves the tab count unchanged.
 */
package com.torrolix.and.view.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabLayoutTest {

    /** The main screen's tabs: a title per page, a tap shows the page, the selection follows it. */
    @Test
    public void showsOneTitlePerPageAndFollowsThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ViewPager pager = new ViewPager(activity);
        // A minimal adapter in which each page is an empty View added to the container and
        // returned as its own key. That is why isViewFromObject compares by identity and
        // destroyItem casts the key back to a View.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return "page " + position;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = new View(container.getContext());
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        tabs.setViewPager(pager);
        // The layout's first child is taken as the strip that holds the tabs, one per page in
        // order.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);

        assertEquals(3, strip.getChildCount());
        assertEquals("page 2", ((TextView) strip.getChildAt(2)).getText().toString());
        assertTrue(strip.getChildAt(0).isSelected());

        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // The strip fetched earlier is checked again, so binding the same pager twice must replace
        // its three tabs rather than append three more, which would make six.
        tabs.setViewPager(pager);
        assertEquals(3, strip.getChildCount());
    }
}
