/*
 * A preferences screen that shows a new PreferencesAudioMediaFragment and sets the audio and media
 * title on every resume, after the base class has run.
 */
package com.torrolix.and.gliderun;

import android.support.v4.app.Fragment;

import com.torrolix.and.gliderun.view.AbstractPreferencesActivity;
import com.torrolix.and.gliderun.view.fragment.PreferencesAudioMediaFragment;

public class PreferencesAudioMediaActivity extends AbstractPreferencesActivity {

	@Override
	public final Fragment createFragment() {
		return new PreferencesAudioMediaFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.preferences_audio_media);
	}
}
