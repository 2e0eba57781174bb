/*
 * Shows session hydration intake against the daily target from the personal profile, as text of
 * the form intake/target, and fills a bar with the percentage reached. Session data arrives
 * through onSessionLoaded. The profile is then loaded on a background task, and the text and bar
 * are updated on the main thread. While the indicator is visible, the inherited refresh receiver
 * listens for the local nutrition-added broadcast, and a tap opens the hydration target dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.ActivityStatsMetricsHydrationTargetFragment;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.view.util.ViewUtils;

public final class HydrationTargetIndicator extends SessionAwareIndicator {
  private ViewGroup plotContainer;

  /**
   * Rebuilt in onCreateView and drawn against a fixed total of 100, so its segment value is a
   * percentage.
   */
  StackedBarView plotView;

  @Override
  public final int getLayoutResId() {
    return R.layout.view_indicator_generic_single_value_progress_plot;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, Bundle savedInstanceState, Context context) {
    View view = super.onCreateView(inflater, savedInstanceState, context);

    plotContainer = (ViewGroup) view.findViewById(R.id.indicator_value_plot);

    if (plotView != null) {
      plotContainer.removeView(plotView);
    }
    plotView = new StackedBarView(getViewContext());
    plotView.backgroundColor = getViewContext().getResources().getColor(getColorResId());

    plotContainer.addView(plotView);
    return view;
  }

  @Override
  public final void refresh() {
    if (grid != null) {
      new ActivityStatsMetricsHydrationTargetFragment().show(grid.activity.getSupportFragmentManager(), ActivityStatsMetricsHydrationTargetFragment.TAG);
    }
  }

  @Override
  public final void onHide(final IndicatorGrid grid) {
    super.onHide(grid);
    LocalBroadcastManager.getInstance(getViewContext()).unregisterReceiver(refreshReceiver);
  }

  @Override
  public final void onShow(final IndicatorGrid grid) {
    super.onShow(grid);
    LocalBroadcastManager.getInstance(getViewContext()).registerReceiver(refreshReceiver, new IntentFilter("con.torrolix.and.gliderun.NUTRITION_ADDED"));
  }

  @Override
  public final void onSessionLoaded(SessionStats summary) {
    if (summary == null) {
      valueView.setText(R.string.general_dashes);
      return;
    }

    final double value = summary.hydrationIntake;
    // The profile is fetched again on every session update with plain execute(), not with the
    // shared thread pool.
    new AsyncTask<Void, Void, PersonalProfile>() {
      @Override
      protected PersonalProfile doInBackground(final Void... params) {
        return DataAccess.getInstance().getOrCreatePersonalProfile();
      }

      @Override
      protected final void onPostExecute(final PersonalProfile result) {
        // If the profile comes back null, reading its target throws a NullPointerException, which
        // is swallowed here and leaves the text and bar unchanged.
        try {
          StringBuilder displayedValue = new StringBuilder();

          MeasureUnit measureUnit = MeasureUnit.getPreferred();
          if (value > 0) {
            displayedValue.append(MeasureUnit.formatWithUnit(value, measureUnit, true, true));
          } else {
            displayedValue.append(getViewContext().getString(R.string.general_dashes));
          }

          // The slash is always added, so an unknown intake or target still shows dashes on its
          // own side of the slash.
          displayedValue.append("/");

          double hydrationDayTarget = result.hydrationDayTarget;

          if (hydrationDayTarget > 0) {
            displayedValue.append(MeasureUnit.formatWithUnit(hydrationDayTarget, measureUnit, true, true));
            // Progress is truncated and not capped: an intake of 750 with a target of 2000 gives
            // 37, and 3000 with 2000 gives 150.
            int progress = (int) (value * 100 / hydrationDayTarget);
            plotView.clearSegments();
            plotView.total = 100;
            plotView.addSegment(progress, ViewUtils.getBrightColor(Metric.HYDRATION));
            plotView.invalidate();
          } else {
            // With no target, only the text changes and the bar keeps whatever it last showed.
            displayedValue.append(getViewContext().getString(R.string.general_dashes));
          }

          valueView.setText(Html.fromHtml(displayedValue.toString()));
        } catch (NullPointerException e) {
          // ignored
        }
      }
    }.execute();
  }
}
