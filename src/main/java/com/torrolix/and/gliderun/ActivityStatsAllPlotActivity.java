package com.torrolix.and.gliderun;

import android.os.Bundle;
import android.view.Menu;

import com.torrolix.and.gliderun.view.fragment.ActivityStatsAllPlotFragment;

/**
 * All-time plot screen, opened from the all stats page. Its fragment is a year plot, so it shares
 * the year plot menu.
 */
public class ActivityStatsAllPlotActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsAllPlotActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.stats_all);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_period_year_plot, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsAllPlotFragment.class.getName();
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
