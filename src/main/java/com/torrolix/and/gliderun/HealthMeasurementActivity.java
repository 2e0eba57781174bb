/*
 * Hosts HealthMeasurementFragment under the health measurement title. It supplies the base
 * activity with the fragment class name, the argument key for a measurement date and a default
 * date argument. Discard and save both just close the screen.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.HealthMeasurementFragment;

import java.io.Serializable;
import java.util.Date;

public class HealthMeasurementActivity extends AbstractTopActivity {

	private static final String TAG = HealthMeasurementActivity.class.getSimpleName();

	public HealthMeasurementActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.health_measurement);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_health_measurement_detail, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// Both actions only call finish; after the switch the item still goes to the base
			// handler, and its result is returned.
			case R.id.action_discard:
			case R.id.action_save:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final Serializable getDefaultArgument() {
		// DateUtils.truncate clears every calendar field finer than the one given, so the default
		// is the current date with its smaller parts zeroed, and two calls moments apart can give
		// the same value.
		return org.apache.commons.lang3.time.DateUtils.truncate(new Date(), 12);
	}

	@Override
	public final String getFragmentClassName() {
		return HealthMeasurementFragment.class.getName();
	}

	@Override
	public final String getArgumentKey() {
		return "com.torrolix.and.gliderun.health_measurement_date";
	}

}
