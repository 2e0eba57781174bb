/*
 * Sets its title from R.string.personal_profile_targets after super.onCreate has laid out the view
 * and added the fragment.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;

import com.torrolix.and.gliderun.view.fragment.UserProfileTargetsListFragment;

/**
 * Single-fragment screen hosting UserProfileTargetsListFragment. It takes no argument key.
 */
public class UserProfileTargetsListActivity extends AbstractTopActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.personal_profile_targets);
    }

    @Override
    public final String getArgumentKey() {
        // Null makes initArguments store nothing, so extras holds only values that the fragment
        // sets through setValue.
        return null;
    }

    @Override
    public final String getFragmentClassName() {
        return UserProfileTargetsListFragment.class.getName();
    }
}
