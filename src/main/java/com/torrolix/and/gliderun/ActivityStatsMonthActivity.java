/*
 * Hosts the month statistics fragment under the month title with the period-stats menu that the
 * week and year screens also use. Picking the plot item opens the month plot screen and passes it
 * the stats id held under this activity's argument key, which the plot screen reads under the same
 * key.
 */
package com.torrolix.and.gliderun;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMonthStatsFragment;

public class ActivityStatsMonthActivity extends AbstractTopActivity {
  private static final String TAG = "ActivityStatsMonthActivity";

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.general_period_month);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_stats_period_stats, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public final String getFragmentClassName() {
    return ActivityStatsMonthStatsFragment.class.getName();
  }

  /**
   * Selector de items en base al menu (clic del usuario)
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Only the plot item is consumed here; any other item goes to the superclass, and its result
    // is returned.
    if (item.getItemId() != R.id.action_stats_plot) { return super.onOptionsItemSelected(item); }
    Intent intent = new Intent();
    intent.setClass(this, ActivityStatsMonthPlotActivity.class);
    // The value is cast to Long to fit putLongExtra, and the key matches the one the month plot
    // activity returns as its argument key.
    ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", (Long) getValue("com.torrolix.and.gliderun.stats_id"));
    startActivity(intent);
    return true;
  }

  @Override public final String getArgumentKey() {
    return "com.torrolix.and.gliderun.stats_id";
  }
}
