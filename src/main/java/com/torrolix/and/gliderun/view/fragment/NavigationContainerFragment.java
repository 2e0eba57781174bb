/*
 * Shows an indicator grid above a tabbed pager of compass and GPS child fragments. The selected
 * tab name is kept in a static field, written on pause and on state save, and read in onCreateView
 * to select the page again. Option items go first to the visible child fragment, found by its
 * class-name tag. The indicator controller follows the fragment's start, resume, pause and stop.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.ui.SlidingTabLayout;
import com.torrolix.and.view.util.ViewUtils;

public class NavigationContainerFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    protected static final String TAG = NavigationContainerFragment.class.getSimpleName();
    /**
     * Static, so it is shared by all instances and outlives any one of them. A value from the
     * saved bundle replaces it only when present.
     */
    private static String selectedTab;
    private ViewGroup indicatorGrid;
    private IndicatorGrid indicatorController;
    private FragmentPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Set true and back to false within onCreateView.
     */
    private boolean restoringTab;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View view) {
    }

    //    <--ACTIVITY LIFECYCLE
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedTab != null) {
            outState.putString("SELECTED_TAB", selectedTab);
        }
        // Pager items are destroyed after the tab name has been saved.
        pagerAdapter.destroyAllItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_navigation_container, container, false);

        indicatorGrid = (ViewGroup) view.findViewById(R.id.indicator_grid);
        indicatorController = new IndicatorGrid(indicatorGrid, "indicator_controller_type_gps", getActivity());
        indicatorController.init();

        //<--PAGER
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.tabs);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tab_indicator_underline));

        pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), getActivity());
        pagerAdapter.stateSavingDisabled = false;
        String currentSelectedTab = null;
        if (savedInstanceState != null) {
            currentSelectedTab = savedInstanceState.getString("SELECTED_TAB");
            if (currentSelectedTab != null) {
                selectedTab = currentSelectedTab;
            }
        }
        // If the bundle held no tab, the last static value is used instead.
        currentSelectedTab = selectedTab;
        restoringTab = true;

        pagerAdapter.destroyAllItems();
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.addPage(R.string.compass_title, CompassFragment.class.getName());
        pagerAdapter.addPage(R.string.gps_title, GpsFragment.class.getName());
        // The first page's class name is the fallback page passed to ViewUtils.selectPage.
        pagerAdapter.singleItemClassName = pagerAdapter.fragmentClassNames.get(0);
        viewPager.setAdapter(pagerAdapter);

        //<--TAB LAYOUT
        if (pagerAdapter.fragmentClassNames.size() <= 1) {
            tabLayout.setDistributeEvenly(true);
            tabLayout.setVisibility(View.GONE);
        } else {
            if (pagerAdapter.fragmentClassNames.size() > 3) {
                tabLayout.setDistributeEvenly(false);
                tabLayout.tabMinWidth = ViewUtils.dpToPx(136.0F, getActivity());
            } else {
                tabLayout.setDistributeEvenly(true);
                tabLayout.tabMinWidth = 0;
            }
        }
        //</--TAB LAYOUT

        tabLayout.setViewPager(viewPager);

        // restoringTab was set true above, so this selection always runs in onCreateView.
        if (restoringTab) {
            ViewUtils.selectPage(currentSelectedTab, pagerAdapter, viewPager, pagerAdapter.singleItemClassName);
        }
        restoringTab = false;

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Child fragments are looked up by a tag equal to their class name, which depends on how
        // the pager adapter adds them.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(pagerAdapter.getFragmentClassName(viewPager.getCurrentItem()));
        if (fragment != null) {
            if (fragment.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the visible page for the next onCreateView, in this or a new instance.
        selectedTab = ViewUtils.getCurrentPage(pagerAdapter, viewPager, null);
        indicatorController.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller is initialised again on each resume and its container made visible before
        // it resumes.
        indicatorController.init();
        indicatorController.container.setVisibility(View.VISIBLE);
        indicatorController.resume();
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
        // Pager items are also destroyed on stop, after the grid has been refreshed.
        pagerAdapter.destroyAllItems();
    }
    //    <--ACTIVITY LIFECYCLE

}
