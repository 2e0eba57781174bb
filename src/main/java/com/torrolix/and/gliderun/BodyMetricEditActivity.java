/*
 * Hosts the body-metric edit fragment for one measurement date under the measurement menu. The
 * date defaults to the start of the current day.
 */
package com.torrolix.and.gliderun;

import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.view.fragment.BodyMetricEditFragment;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class BodyMetricEditActivity extends AbstractTopActivity {
  private static final String TAG = "BodyMetricEditActivity";

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_personal_profile_measurement, menu);

    return super.onCreateOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_discard:
      case R.id.action_save:
        // Save and discard both only close the screen here; the break still lets the item reach
        // the superclass call after the switch.
        finish();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public final Serializable getDefaultArgument() {
    // Truncating to DAY_OF_MONTH zeroes the hour, minute, second and millisecond, so 14:35:10 on a
    // given day becomes 00:00:00.000 of that same day.
    return org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH);
  }

  @Override public final String getFragmentClassName() {
    return BodyMetricEditFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.personal_measurement_date";
  }
}
