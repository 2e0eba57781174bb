/*
 * Supplies fragments to a ViewPager as it asks for pages and removes them when it destroys them.
 * Each removed fragment's instance state is saved by position and reapplied when that position is
 * created again. Adds and removes from instantiateItem and destroyItem go into one pending
 * transaction, which finishUpdate commits and runs immediately. Fragments are tagged with
 * getItemTag, so a fragment already in the manager under the same tag is swapped out for a new
 * one. setPrimaryItem moves menu visibility and the user-visible hint to the current page and
 * signals list pages as they lose and gain that role.
 */
package com.torrolix.and.gliderun.view.util;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.view.fragment.ListFragmentCallbacks;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class FragmentStatePagerAdapterCustom extends PagerAdapter {
    private static final String TAG = "FragmentStatePagerAdapterCustom";

    public final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;
    /**
     * Indexed by position, with null where nothing was saved. It grows with null padding and is
     * cleared only in restoreState.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<Fragment.SavedState>();
    /**
     * Holds the live fragment for each position, or null once that fragment is destroyed. It is
     * padded with nulls up to the highest position used.
     */
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    public Fragment currentPrimaryFragment = null;
    /**
     * When true, destroyed pages keep no new saved state, new pages ignore stored state, saveState
     * returns null and restoreState does nothing.
     */
    public boolean stateSavingDisabled = false;

    public FragmentStatePagerAdapterCustom(FragmentManager fm) {
        fragmentManager = fm;
    }

    // ---------------------------------------------------------------------------------------------
    // Abstract Overridable Methods
    // ---------------------------------------------------------------------------------------------

    public abstract Fragment createFragment(int position);

    /**
     * Must give the same tag for a position every time, because it both tags new fragments and
     * finds earlier ones.
     */
    public abstract String getItemTag(int position);

    // ---------------------------------------------------------------------------------------------
    // PagerAdapter
    // ---------------------------------------------------------------------------------------------

    @Override
    public void startUpdate(ViewGroup container) {
    }

    /**
     * Return a Fragment associated with a specified position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // If we already have this item instantiated, there is nothing to do. This can happen when we are restoring the
        // entire pager from its saved state, where the fragment manager has already taken care of restoring the
        // fragments we previously had.
        if (this.fragments.size() > position) {
            Fragment f = this.fragments.get(position);
            if (f != null) {
                return f;
            }
        }
        // One transaction collects every change in the current update pass until finishUpdate
        // commits it. Back stack entries are disallowed, so paging adds nothing to the back stack.
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
            this.currentTransaction.disallowAddToBackStack();
        }

        // Check if the fragment already exists
        String tag = this.getItemTag(position);
        // Finds any fragment the manager already holds under this tag, such as one restored from
        // an earlier pass. The code below replaces it, even if it was not this position's cached
        // fragment.
        Fragment existingFragment = this.fragmentManager.findFragmentByTag(tag);

        // Create a new fragment
        Fragment fragment = this.createFragment(position);

        // If we have a saved state for this position, use it to restore the fragment's state
        if (this.savedStates.size() > position) {
            Fragment.SavedState savedState = this.savedStates.get(position);
            // Saved state can only be applied before the fragment is added, which is why it is set
            // here.
            if (savedState != null && !this.stateSavingDisabled) {
                fragment.setInitialSavedState(savedState);
            }
        }

        // Pads with nulls so set(position) works beyond the current size. For example, size 1 and
        // position 3 adds three nulls.
        while (this.fragments.size() <= position) {
            this.fragments.add(null);
        }
        // New pages start hidden from the menu and from the user, and setPrimaryItem turns both on
        // for the current page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        this.fragments.set(position, fragment);

        // Replace any fragment already registered under this tag
        if (existingFragment != null) {
            this.currentTransaction.remove(existingFragment);
        }

        // container.getId() must be a real view id, because the fragment's view is placed in that
        // container.
        this.currentTransaction.add(container.getId(), fragment, tag);

        return fragment;
    }

    /**
     * Remove a Fragment at the specified position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object must be the fragment that instantiateItem returned for this position.
        Fragment fragment = (Fragment) object;

        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }

        // Save the fragment's state and rip it out of its existing fragment slot.
        while (this.savedStates.size() <= position) {
            this.savedStates.add(null);
        }
        // Only an added fragment has state to save. Otherwise the slot keeps whatever it held
        // before.
        if (fragment.isAdded() && !stateSavingDisabled) {
            this.savedStates.set(position, this.fragmentManager.saveFragmentInstanceState(fragment));
        }
        // Clearing the slot makes instantiateItem build a fresh fragment for this position next
        // time.
        this.fragments.set(position, null);

        this.currentTransaction.remove(fragment);
    }

    /**
     * Set the fragment at the specified position as the app's primary item.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Repeat calls with the same fragment do nothing, so the callbacks fire only when the
        // primary page changes. The old page is told its data is cleared and is then hidden, and
        // the new page is shown and then told to refresh.
        if (fragment != this.currentPrimaryFragment) {
            if ((this.currentPrimaryFragment != null) && (this.currentPrimaryFragment instanceof ListFragmentCallbacks)) {
                ((ListFragmentCallbacks) this.currentPrimaryFragment).onDataCleared();
            }
            if (this.currentPrimaryFragment != null) {
                this.currentPrimaryFragment.setMenuVisibility(false);
                this.currentPrimaryFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.currentPrimaryFragment = fragment;
            if ((this.currentPrimaryFragment != null) && (this.currentPrimaryFragment instanceof ListFragmentCallbacks)) {
                ((ListFragmentCallbacks) this.currentPrimaryFragment).onDataRefreshed();
            }
        }
    }

    /**
     * Commit the adapter's most recent set of changes to the FragmentManager
     */
    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.currentTransaction != null) {
            // commitAllowingStateLoss lets the commit go ahead even after the activity has saved
            // its state, though such a change may not be kept. executePendingTransactions then
            // runs it at once, so the fragments are attached before this returns.
            this.currentTransaction.commitAllowingStateLoss();
            this.currentTransaction = null;
            this.fragmentManager.executePendingTransactions();
        }

    }

    /**
     * Return true if the view was created by its associated Fragment.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a pager view to its page by identity with the fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    /**
     * Passes a null container, which neither destroyItem nor finishUpdate reads. Saved states are
     * recorded just as in normal paging.
     */
    public void destroyAllItems() {
        // Remove each Fragment, one at a time
        for (int i = 0; i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            if (f != null) {
                destroyItem(null, i, f);
            }
        }
        // Execute all commits in the queue.
        finishUpdate(null);
    }

    @Override
    public Parcelable saveState() {
        // The bundle holds the saved states as a parcelable array under "states", plus each live
        // fragment as a reference under "f" followed by its position, for example "f2". When there
        // is nothing to save, null is returned.
        if (!stateSavingDisabled) {
            Bundle state = null;
            if (this.savedStates.size() > 0) {
                state = new Bundle();
                Fragment.SavedState[] fss = new Fragment.SavedState[this.savedStates.size()];
                this.savedStates.toArray(fss);
                state.putParcelableArray("states", fss);
            }
            for (int i = 0; i < this.fragments.size(); i++) {
                Fragment f = this.fragments.get(i);
                if (f != null) {
                    if (state == null) {
                        state = new Bundle();
                    }
                    String key = "f" + i;
                    this.fragmentManager.putFragment(state, key, f);
                }
            }
            return state;
        } else {
            return null;
        }
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        // Rebuilds both lists from a bundle written by saveState. Every key starting with "f" is
        // parsed as a position, so the bundle must hold no other keys of that form.
        if (!stateSavingDisabled && state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader is set before reading so the saved fragment states can be
            // unparcelled.
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            this.savedStates.clear();
            this.fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    this.savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterator<String> keys = bundle.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = this.fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (this.fragments.size() <= index) {
                            this.fragments.add(null);
                        }
                        // Restored fragments are hidden from the menu until setPrimaryItem picks
                        // one of them.
                        f.setMenuVisibility(false);
                        this.fragments.set(index, f);
                    }
                }
            }
        }
    }
}
