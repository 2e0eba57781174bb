/*
 * Hosts HealthMeasurementListFragment for a period given by a start date and an end date. Both
 * dates are read from the saved state or the launching intent in initArguments. They are served by
 * key through getValue and written back in onSaveInstanceState.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.view.fragment.HealthMeasurementListFragment;

import java.io.Serializable;
import java.util.Date;

public class HealthMeasurementListActivity extends AbstractTopActivity {
	private static final String TAG = HealthMeasurementListActivity.class.getSimpleName();

	private Date periodStart;

	private Date periodEnd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.health_measurement);
	}

	@Override
	public final void initArguments(Bundle savedInstanceState) {
		super.initArguments(savedInstanceState);
		// ArgumentReader is given both the saved state and the launching intent for each bound;
		// either bound may be unset, which onSaveInstanceState allows for.
		periodStart = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_start", savedInstanceState, getIntent());
		periodEnd = ArgumentReader.getDateExtra("com.torrolix.and.gliderun.period_end", savedInstanceState, getIntent());
	}

	@Override
	public final Serializable getValue(String key) {
		// Answers the two period keys from the fields and passes every other key to the base
		// class, so the base's own values still resolve.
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
		// Both bounds are saved only when the start is set; an end with no start is not written by
		// this method.
		if (periodStart != null) {
			outState.putSerializable("com.torrolix.and.gliderun.period_start", periodStart);
			outState.putSerializable("com.torrolix.and.gliderun.period_end", periodEnd);
		}
	}

	@Override
	public final String getFragmentClassName() {
		return HealthMeasurementListFragment.class.getName();
	}

	@Override
	public final String getArgumentKey() {
		// Returns null, so this screen names no single argument key; its inputs are the two period
		// dates served by getValue.
		return null;
	}

}
