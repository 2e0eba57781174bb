/*
 * A preferences screen built around a new PreferencesAdminFragment; the admin title is set again
 * on every resume, after the base class has run.
 */
package com.torrolix.and.gliderun;

import android.support.v4.app.Fragment;

import com.torrolix.and.gliderun.view.AbstractPreferencesActivity;
import com.torrolix.and.gliderun.view.fragment.PreferencesAdminFragment;

public class PreferencesAdminActivity extends AbstractPreferencesActivity {

	@Override
	public final Fragment createFragment() {
		return new PreferencesAdminFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.preferences_admin);
	}
}
