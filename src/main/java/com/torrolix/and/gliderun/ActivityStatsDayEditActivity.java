/*
 * Hosts the day-stats edit fragment under the day title. The day-edit menu is inflated before the
 * base menu handling runs, and the argument key returned is the stats id key shared by every stats
 * screen.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsDayEditFragment;

public class ActivityStatsDayEditActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsDayEditActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.general_period_day);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_day_edit, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsDayEditFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
