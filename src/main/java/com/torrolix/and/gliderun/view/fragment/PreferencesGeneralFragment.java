/*
 * Shows the general settings screen and, while the fragment is resumed, listens for preference
 * changes so that the forced-English switch changes the app language and rebuilds the host
 * activity. The listener is registered in onResume and removed in onPause, so changes made while
 * the fragment is paused are not acted on here.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.locale.LocaleHelper;

public class PreferencesGeneralFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String LOG_TAG = "PreferencesGeneralFragment";

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_general);
  }

  @Override
  public void onPause() {
    super.onPause();
    AppSettings.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    AppSettings.getPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
      final String key) {
    // Only the forced-English key is handled; when it is turned off, the language is reset rather
    // than being set to another fixed value.
    if ("locale_force_english".equals(key)) {
      if (sharedPreferences.getBoolean(key, false)) {
        LocaleHelper.setLanguage("en");
      } else {
        LocaleHelper.resetLanguage();
      }

      // Recreating the activity makes its screens load again under the language just chosen.
      getActivity().recreate();
    }
  }
}
