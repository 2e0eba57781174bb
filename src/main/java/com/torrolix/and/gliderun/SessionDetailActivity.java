/*
 * Tabbed session detail whose page set follows a display mode read before the fragments load. Mode
 * 2 (manual sessions) shows only the stats page, and any other mode adds map, plot, lap and
 * analytics pages. The menu follows the current page, and edit opens the editor in a mode chosen
 * from whether the stored session is manual.
 */
package com.torrolix.and.gliderun;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.SessionAnalyticsFragment;
import com.torrolix.and.gliderun.view.fragment.SessionLapFragment;
import com.torrolix.and.gliderun.view.fragment.SessionMapFragment;
import com.torrolix.and.gliderun.view.fragment.SessionPlotFragment;
import com.torrolix.and.gliderun.view.fragment.SessionStatsFragment;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Detail screen for a session whose id is an Integer under "com.torrolix.and.gliderun.id". The set
 * of pages depends on displayMode.
 */
public class SessionDetailActivity extends AbstractTrackDetailActivity {

    private static final String TAG = "SessionDetailActivity";

    /**
     * Defaults to 0 when neither the saved state nor the intent holds the mode key.
     */
    private int displayMode;

    @Override
    public final void loadFragment(Bundle savedIntanceState) {
        // Read before super.loadFragment so the mode is set before the base loads anything; saved
        // state is checked alongside the intent.
        displayMode = (Integer) ArgumentReader.getSerializableOrDefault("com.torrolix.and.gliderun.session_display_mode", savedIntanceState, getIntent(), 0);

        super.loadFragment(savedIntanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The session id is read as an Integer from the activity's arguments and reused for both
        // actions.
        Integer sessionId = ((Integer) getValue("com.torrolix.and.gliderun.id"));

        switch (item.getItemId()) {
            case R.id.action_session_edit:
                Intent editIntent = new Intent();
                editIntent.setClass(this, SessionEditActivity.class);
                ArgumentReader.putIntegerExtra(editIntent, "com.torrolix.and.gliderun.id", sessionId);

                // The session is loaded only to pick the editor mode. If it is not found, no
                // editor opens, though the item is still consumed.
                TrackActivity session = DataAccess.getInstance().getTrackActivityById(sessionId.intValue());
                if (session != null) {
                    // display mode 2 is the manual session editor, 0 the default one
                    ArgumentReader.putIntegerExtra(editIntent, "com.torrolix.and.gliderun.session_display_mode", session.isManual() ? 2 : 0);
                    startActivity(editIntent);
                }

                return true;
            case R.id.action_track_points_period:
                Intent intentEquipment = new Intent();
                // The segment list receives the same session id through ArgumentReader, as an
                // Integer.
                intentEquipment.setClass(this, TrackSegmentListActivity.class);
                ArgumentReader.putIntegerExtra(intentEquipment, "com.torrolix.and.gliderun.id", sessionId);
                startActivity(intentEquipment);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onAdapterReady(FragmentPagerAdapter pagerAdapter) {
        // Stats always comes first, matching getFragmentClassName, so it is the one page every
        // mode has.
        pagerAdapter.addPage(R.string.general_stats, SessionStatsFragment.class.getName());
        // manual sessions (display mode 2) only show stats
        if (displayMode != 2) {
            pagerAdapter.addPage(R.string.general_map, SessionMapFragment.class.getName());
            pagerAdapter.addPage(R.string.general_plot, SessionPlotFragment.class.getName());
            pagerAdapter.addPage(R.string.general_lap, SessionLapFragment.class.getName());
            pagerAdapter.addPage(R.string.session_analytics, SessionAnalyticsFragment.class.getName());
        }
    }

    @Override
    public final String getFragmentClassName() {
        return SessionStatsFragment.class.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stats is the fallback page. Any page not matched below, including stats and lap, gets
        // the general detail menu.
        String currentPageClass = ViewUtils.getCurrentPage(pagerAdapter, viewPager, SessionStatsFragment.class.getName());

        if (SessionMapFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_session_detail_map, menu);
        } else if (SessionPlotFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_session_detail_plot, menu);
        } else if (SessionAnalyticsFragment.class.getName().equals(currentPageClass)) {
            getMenuInflater().inflate(R.menu.menu_session_analytics, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_session_detail, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
