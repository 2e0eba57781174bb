/*
 * Hosts NutritionListFragment for a period given by two dates, a start and an end. initArguments
 * reads both from the saved state or the launching intent. getValue serves them by key and
 * onSaveInstanceState stores them so they last across a restart.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.view.fragment.NutritionListFragment;

import java.io.Serializable;
import java.util.Date;

public class NutritionListActivity extends AbstractTopActivity {
	private static final String TAG = NutritionListActivity.class.getSimpleName();

	private Date periodStart;

	private Date periodEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.general_nutritionhydration);
	}

	@Override
	public final void initArguments(Bundle savedInstanceState) {
		super.initArguments(savedInstanceState);
		// Each bound comes from ArgumentReader, which is given the saved state and the intent;
		// either may be unset, which the save method allows for.
		periodStart = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_start", savedInstanceState, getIntent());
		periodEnd = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_end", savedInstanceState, getIntent());
	}

	@Override
	public final Serializable getValue(String key) {
		// The two period keys are answered from the fields, and any other key falls through to the
		// base class.
		if ("com.torrolix.and.gliderun.period_start".equals(key)) {
			return periodStart;
		}
		if ("com.torrolix.and.gliderun.period_end".equals(key)) {
			return periodEnd;
		}

		return super.getValue(key);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pair is written only when the start is set, so an end date alone is not saved by
		// this method.
		if (periodStart != null) {
			outState.putSerializable("com.torrolix.and.gliderun.period_start", periodStart);
			outState.putSerializable("com.torrolix.and.gliderun.period_end", periodEnd);
		}
	}

	@Override
	public final String getFragmentClassName() {
		return NutritionListFragment.class.getName();
	}

	@Override
	public final String getArgumentKey() {
		// Null means there is no single argument key; the period is supplied through getValue
		// instead.
		return null;
	}

}
