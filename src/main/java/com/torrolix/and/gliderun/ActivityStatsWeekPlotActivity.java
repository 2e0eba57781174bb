/*
 * Hosts the week plot fragment under the week title, using the same period-plot menu as the month
 * plot screen. The week stats screen opens it with the stats id stored under the key returned
 * here.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsWeekPlotFragment;

public class ActivityStatsWeekPlotActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsWeekPlotActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.general_period_week);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_period_plot, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsWeekPlotFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
