/*
 * Hosts the day plot fragment under the day title with its own day-plot menu. Its argument key is
 * the same stats id key that the day edit screen and the other stats screens return.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsDayPlotFragment;

public class ActivityStatsDayPlotActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsDayPlotActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.general_period_day);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_day_plot, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsDayPlotFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
