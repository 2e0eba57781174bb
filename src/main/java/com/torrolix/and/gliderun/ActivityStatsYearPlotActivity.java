/*
 * Hosts the year plot fragment under the year title. Unlike the week and month plot screens, it
 * inflates a year-specific plot menu. The year stats screen opens it with the stats id under the
 * key returned here.
 */
package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsYearPlotFragment;

public class ActivityStatsYearPlotActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsYearPlotActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.general_period_year);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_period_year_plot, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsYearPlotFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
