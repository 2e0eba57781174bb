/*
 * Shows the synchronization settings screen by inflating its preference hierarchy from an XML
 * resource when the fragment is created.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.torrolix.and.gliderun.R;

public class PreferencesSynchronizationFragment extends PreferenceFragment {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_synchronization);
    }
}
