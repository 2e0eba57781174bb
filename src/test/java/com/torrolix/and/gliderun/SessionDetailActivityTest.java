package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.SessionPlotFragment;
import com.torrolix.and.gliderun.view.fragment.SessionStatsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/**
 * A screen of AbstractTrackDetailActivity, opened from the sessions list with the session's id and
 * display mode: the stats page shows the stored session, the menu follows the page shown, and a
 * manual session (display mode 2) has its stats only.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionDetailActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SessionDetailActivity open(TrackActivity session, int displayMode) {
        Intent intent = new Intent()
                .putExtra("com.torrolix.and.gliderun.id", session.id)
                .putExtra("com.torrolix.and.gliderun.session_display_mode", displayMode);
        SessionDetailActivity activity = Robolectric.buildActivity(SessionDetailActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void showsTheStoredSessionWithAPageMenuAndOnlyItsStatsWhenManual() throws Exception {
        DataAccess data = DataAccess.getInstance();
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.name = "Lakeside loop";
        session.sessionType = SessionType.running;
        session.dateStart = new Date(1000000L);
        session.dateEnd = new Date(2800000L);
        data.createTrackActivity(session);
        // Stored before the services start, which store the day's global activity meanwhile.
        AndroidHost.install();

        SessionDetailActivity activity = open(session, 0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        SessionStatsFragment stats = (SessionStatsFragment) activity.getSupportFragmentManager().findFragmentByTag(SessionStatsFragment.class.getName());
        for (int i = 0; i < 50 && !"Lakeside loop".contentEquals(((TextView) stats.getView().findViewById(R.id.session_name)).getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Lakeside loop", ((TextView) stats.getView().findViewById(R.id.session_name)).getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_session_edit));
        assertNull(menu.findItem(R.id.action_session_settings_plot));
        activity.showTab(SessionPlotFragment.class.getName());
        idle();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_session_settings_plot));

        SessionDetailActivity manual = open(session, 2);
        assertEquals(1, ((ViewPager) manual.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(View.GONE, manual.findViewById(R.id.tabs).getVisibility());
    }
}
