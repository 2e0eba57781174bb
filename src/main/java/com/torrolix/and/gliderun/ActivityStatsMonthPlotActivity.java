/*
 * Hosts the month plot fragment under the month title, using the period-plot menu it shares with
 * the week plot screen. Its argument key is the stats id key that the month stats screen fills
 * when it opens this activity.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsMonthPlotFragment;

public class ActivityStatsMonthPlotActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsMonthPlotActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(R.string.general_period_month);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_period_plot, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsMonthPlotFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
