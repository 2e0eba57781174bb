package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.torrolix.and.gliderun.view.util.FragmentPagerAdapter;
import com.torrolix.and.view.ui.SlidingTabLayout;
import com.torrolix.and.view.util.ViewUtils;

/**
 * A screen whose fragments are pages of a ViewPager under a SlidingTabLayout. Subclasses add the
 * pages in onAdapterReady; without pages, getFragmentClassName() is the single page. The options
 * menu is rebuilt on each page change, since subclasses choose it by the current page.
 */
public abstract class AbstractTopTabbedActivity extends AbstractTopActivity {

    protected ViewPager viewPager;

    protected FragmentPagerAdapter pagerAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_top_tabbed;
    }

    @Override
    public void loadFragment(Bundle savedInstanceState) {
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), this);
        pagerAdapter.singleItemClassName = getFragmentClassName();
        onAdapterReady(pagerAdapter);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                supportInvalidateOptionsMenu();
            }
        });

        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(viewPager);
        ViewUtils.setViewVisible(tabLayout, pagerAdapter.getCount() > 1);
    }

    /**
     * Called before the adapter is set on the pager, for subclasses to add their pages.
     */
    public void onAdapterReady(FragmentPagerAdapter pagerAdapter) {
    }

    public boolean hasTab(String fragmentClassName) {
        return pagerAdapter.fragmentClassNames.contains(fragmentClassName);
    }

    public void showTab(String fragmentClassName) {
        ViewUtils.selectPage(fragmentClassName, pagerAdapter, viewPager, getFragmentClassName());
    }
}
