/*
 * Supplies pager pages as fragments created by class name. The pages come either from two parallel
 * lists filled by addPage, or, when none were added, from singleItemClassName as one page. Each
 * fragment's class name also serves as its fragment manager tag and is passed in its arguments
 * under NavItems.tag, so the base class replaces an existing fragment of the same class rather
 * than adding a second.
 */
package com.torrolix.and.gliderun.view.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torrolix.and.gliderun.domain.NavItems;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerAdapter extends FragmentStatePagerAdapterCustom {
    private final Context context;

    public List<Integer> titleResIds;
    public List<String> fragmentClassNames;
    public String singleItemClassName;

    public FragmentPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
        this.titleResIds = new ArrayList<Integer>();
        this.fragmentClassNames = new ArrayList<String>();
    }

    /**
     * Keeps both lists the same length, because they are read together by position.
     */
    public final void addPage(int titleResId, String className) {
        titleResIds.add(titleResId);
        fragmentClassNames.add(className);
    }

    @Override
    public int getCount() {
        // With no pages added, a single item class shows as one page
        if (titleResIds.isEmpty() && (singleItemClassName != null)) {
            return 1;
        }

        return titleResIds.size();
    }

    @Override
    public final Fragment createFragment(int position) {
        final Bundle args = new Bundle();
        final String className = this.getFragmentClassName(position);
        final String tag = this.getFragmentClassName(position);
        args.putString(NavItems.tag, tag);

        return Fragment.instantiate(context, className, args);
    }

    public final String getFragmentClassName(int position) {
        // Whether titleResIds is empty, not fragmentClassNames, selects single-item mode, so pages
        // must be added through addPage to keep the lists in step.
        if (titleResIds.isEmpty()) {
            return singleItemClassName;
        } else {
            return fragmentClassNames.get(position);
        }

    }

    @Override
    public final String getItemTag(int position) {
        return getFragmentClassName(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (titleResIds.isEmpty()) {
            // The single page's title is a fixed literal, not a resource.
            return "single";
        } else {
            return context.getString(titleResIds.get(position));

        }
    }

    @Override
    public final void destroyAllItems() {
        super.destroyAllItems();

        // Clears the page lists and notifies the pager only in multi-page mode. In single-item
        // mode singleItemClassName is kept.
        if (!titleResIds.isEmpty()) {
            titleResIds.clear();
            fragmentClassNames.clear();
            notifyDataSetChanged();
        }
    }

}
