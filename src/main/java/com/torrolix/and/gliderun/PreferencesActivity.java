/*
 * A preferences screen whose content is a new PreferencesFragment from createFragment; onResume
 * only defers to the base class and sets no title of its own.
 */
package com.torrolix.and.gliderun;

import android.support.v4.app.Fragment;

import com.torrolix.and.gliderun.view.AbstractPreferencesActivity;
import com.torrolix.and.gliderun.view.fragment.PreferencesFragment;

public class PreferencesActivity extends AbstractPreferencesActivity {

	@Override
	public final Fragment createFragment() {
		return new PreferencesFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
