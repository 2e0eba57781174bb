/*
 * Keeps a TabHost and a ViewPager in step, with one fragment page per tab. Pages come from the
 * tabs list: getItem instantiates the fragment class named in a TabInfo with its argument bundle,
 * and getCount is the list size. onTabChanged moves the pager to the current tab, and
 * onPageSelected moves the TabHost to the selected page.
 */
package com.torrolix.and.gliderun.view.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

/**
 * This demonstrates how you can implement switching between the tabs of a TabHost through fragments.
 */
public class FragmentTabsPagerAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    private TabHost tabHost;
    private ViewPager viewPager;
    private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private Context context;

    @Override
    public int getCount() {
        return this.tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo tabInfo = this.tabs.get(position);
        // A new fragment instance is built on each call, by class name with the stored args
        // bundle.
        Object instantiate = Fragment.instantiate(this.context, tabInfo.clazz.getName(), tabInfo.args);
        return (Fragment) instantiate;
    }

    protected FragmentTabsPagerAdapter() {
        super(null);
    }

    public void onTabChanged(String tabId) {
        int position = this.tabHost.getCurrentTab();
        this.viewPager.setCurrentItem(position);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageSelected(int position) {
        TabWidget widget = this.tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Descendant focus is blocked while the tab changes so the tab widget's children cannot
        // take focus, then the previous setting is restored.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
    }

    public void onPageScrollStateChanged(int state) {
    }

    static final class TabInfo {
        private Class<?> clazz;
        private Bundle args;
    }
}
