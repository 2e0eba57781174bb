package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.torrolix.and.gliderun.R;

/**
 * The root of the preferences: each entry opens one of the Preferences*Activity screens.
 */
public class PreferencesFragment extends PreferenceFragment {

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
