/*
 * Hosts the dashboard: an indicator grid above a tabbed pager, plus floating session buttons. On
 * resume it binds to TrackService and listens for track period changes. After binding, and on each
 * period change, updateTabs runs on the main thread. It picks live pages while a session is
 * started or paused (unless sleep tracking is on), and summary pages otherwise. The pages are
 * rebuilt only when that choice changes. The selected tab is kept in a static field and in the
 * saved state, and is restored the first time the pages are built. The options menu and menu item
 * handling follow the page being shown.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.SessionState;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.util.FloatingButtonsController;
import com.torrolix.and.gliderun.view.fragment.util.SessionButtonsUpdater;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.ui.SlidingTabLayout;
import com.torrolix.and.view.util.ViewUtils;

public class DashboardContainerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TrackService.StatsListener, TrackService.TrackPeriodListener {
    protected static final String TAG = "DashboardContainerFragment";
    public static final String INDICATOR_CONTROLLER_TYPE_KEY = "indicator_controller_type_" + DashboardContainerFragment.class.getSimpleName();
    /**
     * Being static, this value outlives the fragment instance. onPause and the restored saved
     * state both write it.
     */
    private static String selectedTab;
    private ViewGroup indicatorGrid;
    private IndicatorGrid indicatorController;
    private ServiceBinder<TrackService> trackServiceConnection;
    private FloatingButtonsController dashboardHelper;
    private SlidingTabLayout tabs;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Null until the pages are first built; after that it holds whether the pages were built in
     * live mode.
     */
    protected Boolean sessionActive;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (selectedTab != null)
            savedInstanceState.putString("SELECTED_TAB", selectedTab);
        pagerAdapter.destroyAllItems();
    }

    @Override
    public void onClick(View view) {
        // The service passed on is null while no service is bound.
        dashboardHelper.onClick(view, trackServiceConnection.service, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View fragmentView = inflater.inflate(R.layout.fragment_dashboard_container, container, false);

        indicatorGrid = (ViewGroup) fragmentView.findViewById(R.id.indicator_grid);
        indicatorController = new IndicatorGrid(indicatorGrid, INDICATOR_CONTROLLER_TYPE_KEY, getActivity());
        indicatorController.init();

        viewPager = (ViewPager) fragmentView.findViewById(R.id.viewpager);
        tabs = (SlidingTabLayout) fragmentView.findViewById(R.id.tabs);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator_underline));

        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), getActivity());

        pagerAdapter.stateSavingDisabled = false;

        dashboardHelper = new FloatingButtonsController(fragmentView, this);

        if (savedInstanceState != null) {
            String savedSelectedTab = savedInstanceState.getString("SELECTED_TAB");
            if (savedSelectedTab != null) {
                selectedTab = savedSelectedTab;
            }
        }
        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu depends on the class name of the page being shown: the indicator page adds
        // nothing, and the map and plot pages add their own menus.
        String currentFragmentClassName = ViewUtils.getCurrentPage(pagerAdapter, viewPager, pagerAdapter.singleItemClassName);
        if (IndicatorFragment.class.getName().equals(currentFragmentClassName))
            return;
        if (SessionMapFragment.class.getName().equals(currentFragmentClassName))
            inflater.inflate(R.menu.menu_sub_map, menu);
        else if (SessionPlotFragment.class.getName().equals(currentFragmentClassName))
            inflater.inflate(R.menu.menu_sub_plot, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The page currently shown gets the first chance to handle the item
        Fragment f = getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentClassName(viewPager.getCurrentItem()));
        if ((f != null) && (f.onOptionsItemSelected(item)))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The current tab is recorded before unbinding, so a later first build can select it
        // again.
        selectedTab = ViewUtils.getCurrentPage(pagerAdapter, viewPager, null);

        // Unbinding runs onServiceUnbound, which removes both listeners.
        trackServiceConnection.unbind(getActivity());
        indicatorController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        indicatorController.init();
        indicatorController.container.setVisibility(View.VISIBLE);

        // A new binder is made on each resume. Once bound, it registers the listeners and builds
        // the tabs right away.
        trackServiceConnection = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public final void onServiceUnbound(TrackService trackService) {
                super.onServiceUnbound(trackService);
                if (trackService != null) {
                    trackService.removeTrackPeriodListener(DashboardContainerFragment.this);
                    trackService.removeStatsListener(DashboardContainerFragment.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService trackService) {
                trackService.addTrackPeriodListener(DashboardContainerFragment.this);
                trackService.addStatsListener(DashboardContainerFragment.this);
                updateTabs();
            }
        };
        indicatorController.resume();
    }

    @Override
    public final void onTrackPeriodUpdated(TrackSegment lastTracklogSegment) {
        // updateTabs is posted to the main looper, so it runs on the UI thread whatever thread
        // delivers the update.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                updateTabs();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        indicatorController.attachCells();
    }

    @Override
    public void onStop() {
        super.onStop();
        indicatorController.refresh();
        pagerAdapter.destroyAllItems();
    }

    public final void updateTabs() {
        TrackService trackService = trackServiceConnection.service;
        // Returns early while the fragment is detached or the service is not bound.
        if ((!isAdded()) || (trackService == null))
            return;
        // A paused session still counts as active, so pausing does not swap the pages.
        boolean isActive = (trackService.isStarted()) || (trackService.isPaused());

        boolean firstTime = sessionActive == null;

        // Pages are only rebuilt when the session switches between active and inactive
        if ((firstTime) || (sessionActive.booleanValue() != isActive)) {
            sessionActive = isActive;

            // Old pages are destroyed and the adapter is set before the new pages are added; it is
            // set again after they are added.
            pagerAdapter.destroyAllItems();

            this.viewPager.setAdapter(pagerAdapter);
            // With sleep tracking on, even an active session gets the summary pages.
            if ((sessionActive) && (!trackService.sleepTrackEnabled)) {
                pagerAdapter.addPage(R.string.general_indicator, IndicatorFragment.class.getName());
                pagerAdapter.addPage(R.string.general_map, SessionMapFragment.class.getName());
                pagerAdapter.addPage(R.string.general_plot, SessionPlotFragment.class.getName());
                pagerAdapter.addPage(R.string.general_lap, SessionLapFragment.class.getName());
            } else {
                pagerAdapter.addPage(R.string.general_indicator, SummaryIndicatorFragment.class.getName());
                pagerAdapter.addPage(R.string.stats_active, ActivityStatsMetricsActivityOverviewFragment.class.getName());
                pagerAdapter.addPage(R.string.stats_sleep, ActivityStatsMetricsSleepOverviewFragment.class.getName());
            }
            // The first page's class name is the fallback that getCurrentPage and selectPage
            // receive.
            pagerAdapter.singleItemClassName = pagerAdapter.fragmentClassNames.get(0);
            this.viewPager.setAdapter(pagerAdapter);
            // Tab strip layout: a single page hides the tabs; more than three pages (the four live
            // pages) get uneven tabs at least 136 dp wide; two or three pages share the width
            // evenly.
            if (pagerAdapter.fragmentClassNames.size() <= 1) {
                tabs.setDistributeEvenly(true);
                tabs.setVisibility(View.GONE);
            } else if (pagerAdapter.fragmentClassNames.size() > 3) {
                tabs.setDistributeEvenly(false);
                tabs.tabMinWidth = ViewUtils.dpToPx(136.0F, getActivity());
            } else {
                tabs.setDistributeEvenly(true);
                tabs.tabMinWidth = 0;
            }
            this.tabs.setViewPager(viewPager);

            // The saved tab is reselected only on the first build; later rebuilds do not reselect
            // it.
            if (firstTime) {
                ViewUtils.selectPage(selectedTab, pagerAdapter, viewPager, pagerAdapter.singleItemClassName);
            }
        }
        FloatingButtonsController helper = this.dashboardHelper;
        if (trackService != null) {
            boolean sessionFlag = trackService.sessionStarted;
            SessionState state = trackService.getSessionState();
            // The floating buttons are refreshed from the session state on every call, even when
            // the pages stayed the same, and the update is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new SessionButtonsUpdater(helper, state, sessionFlag));
        }
    }

    @Override
    public final void onTrackUpdated(SessionTotals today, SessionMetrics lastTrackSegmentStats) {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }
}
