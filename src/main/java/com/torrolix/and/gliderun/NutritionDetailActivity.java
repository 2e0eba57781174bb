/*
 * Hosts NutritionDetailFragment under the nutrition and hydration title, with a generic edit menu.
 * It names the nutrition id as the argument key the base activity works with. Only save closes the
 * screen.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.NutritionDetailFragment;

public class NutritionDetailActivity extends AbstractTopActivity {

	private static final String TAG = NutritionDetailActivity.class.getSimpleName();

	public NutritionDetailActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.general_nutritionhydration);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_generic_edit_full, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final String getFragmentClassName() {
		return NutritionDetailFragment.class.getName();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			// Discard does nothing here, while save calls finish; both then reach the base
			// handler, whose result is returned.
			case R.id.action_discard:
				break;
			case R.id.action_save:
				finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public final String getArgumentKey() {
		// This key tells the base activity which argument names the nutrition entry to show.
		return "com.torrolix.and.gliderun.nutrition_id";
	}

}
