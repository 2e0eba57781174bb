/*
 * Shows the session's hydration intake in the preferred measure unit, or dashes when there is no
 * session or no intake. While the indicator is shown, the inherited refresh receiver is registered
 * for the local nutrition-added broadcast. A tap opens the hydration stats dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsActivityHydrationFragment;

public final class HydrationStatsIndicator extends SessionAwareIndicator {
  @Override
  public final int getLayoutResId() {
    return R.layout.view_indicator_generic_single_value;
  }

  @Override
  public final void refresh() {
    // Without a grid there is no activity to host the dialog, so a tap does nothing.
    if (grid != null) {
      new ActivityStatsMetricsActivityHydrationFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsActivityHydrationFragment.TAG);
    }
  }

  @Override
  public final void onHide(final IndicatorGrid grid) {
    super.onHide(grid);
    // This pairs with the registration in onShow, so the receiver is only registered while the
    // indicator is visible.
    LocalBroadcastManager.getInstance(getViewContext()).unregisterReceiver(refreshReceiver);
  }

  @Override
  public final void onShow(final IndicatorGrid grid) {
    super.onShow(grid);
    LocalBroadcastManager.getInstance(getViewContext())
        .registerReceiver(refreshReceiver, new IntentFilter("con.torrolix.and.gliderun.NUTRITION_ADDED"));
  }

  @Override
  public final void onSessionLoaded(SessionStats summary) {
    if (summary == null) {
      valueView.setText(R.string.general_dashes);
      return;
    }

    double value = summary.hydrationIntake;

    StringBuilder displayedValue = new StringBuilder();
    // Zero and negative intake both show dashes rather than a zero amount.
    if (value > 0) {
      displayedValue.append(MeasureUnit.formatWithUnit(value, MeasureUnit.getPreferred(), true, true));
    } else {
      displayedValue.append(getViewContext().getString(R.string.general_dashes));
    }

    // The text goes through Html.fromHtml, so any markup from the unit formatter is rendered
    // instead of shown literally.
    valueView.setText(Html.fromHtml(displayedValue.toString()));
  }
}
