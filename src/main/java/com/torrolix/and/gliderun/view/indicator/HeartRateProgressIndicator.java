/*
 * Shows the current heart rate as a percentage of the user's maximum heart rate, with the absolute
 * rate beside it and a bar colored by heart rate zone. Both refresh and showValue2 load the
 * personal profile on the shared thread pool, reuse the cached profile once it is loaded, and then
 * act on the main thread. A maximum of 30 or below counts as not set. onHide cancels the latest
 * load, so its result is not applied to a hidden indicator.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.NavItems;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.HeartRateZone;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

public final class HeartRateProgressIndicator extends BaseIndicatorView {
  /**
   * Holds whichever load refresh or showValue2 started last; only that one is cancelled in onHide.
   */
  private AsyncTask<Void, Void, PersonalProfile> loadTask;

  /**
   * Set by the first load that returns a profile, so later calls skip the repository.
   */
  private PersonalProfile profile;

  private ViewGroup plotContainer;

  private StackedBarView plotView;

  @Override
  public final View onCreateView(
      final LayoutInflater inflater, final Bundle savedInstanceState, final Context context
  ) {
    View view = super.onCreateView(inflater, savedInstanceState, context);

    plotContainer = (ViewGroup) view.findViewById(R.id.indicator_value_plot);

    if (plotView != null) {
      plotContainer.removeView(plotView);
    }
    // A new bar is built for every created view, with the indicator's color as its background.
    plotView = new StackedBarView(getViewContext());
    plotView.backgroundColor = getViewContext().getResources().getColor(getColorResId());

    plotContainer.addView(plotView);
    return view;
  }

  @Override
  public final void refresh() {
    super.refresh();
    loadTask = new AsyncTask<Void, Void, PersonalProfile>() {

      @Override
      protected PersonalProfile doInBackground(final Void... params) {
        if (profile == null) {
          profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        }
        return profile;
      }

      @Override
      protected final void onPostExecute(final PersonalProfile result) {
        try {
          int hrMax = result != null ? result.getHeartRateMax() : -1;
          // A maximum of 30 or below, or -1 when no profile came back, counts as unset, so the
          // personal profile screen is opened instead of the monitor dialog.
          if (hrMax <= 30) {
            if (grid != null && grid.activity instanceof NavigationHost) {
              ((NavigationHost) grid.activity)
                  .navigateTo(NavItems.findByName("NAV_ITEM_PREFIX_PERSONAL_PROFILE_MAIN"), true, null);
            }
          } else {
            openMonitorDialog();
          }
        } catch (IllegalStateException e) {
          // ignored
        }
      }
    }.executeOnExecutor(AppUtils.threadPool);
  }

  @Override
  public final void showValue2(final int heartRate) {
    loadTask = new AsyncTask<Void, Void, PersonalProfile>() {

      @Override
      protected PersonalProfile doInBackground(final Void... params) {
        if (profile == null) {
          profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        }
        return profile;
      }

      @Override
      protected final void onPostExecute(final PersonalProfile result) {
        try {

          int hrMax = result != null ? result.getHeartRateMax() : -1;

          if (hrMax <= 30) {
            valueView.setText(Html.fromHtml("<small><small>" + getViewContext().getString(R.string.general_unknown_calculate) + "</small></small>"));

            plotView.clearSegments();
            plotView.invalidate();
          } else {
            // The percentage is truncated toward zero: a rate of 150 with a maximum of 190 gives
            // 78.9, which is shown as 78%.
            valueView.setText(Html.fromHtml(TextFormat.formatWithUnitSymbol((int) ((double) heartRate / (double) hrMax * 100.0), "%") + "   <small>" + HeartRateUnit.formatWithUnit(heartRate, true, true, null) + "</small>"));

            HeartRateZone hrZone = HeartRateZone.zoneFor(heartRate, hrMax);

            plotView.clearSegments();
            // The bar's total is the maximum rate and its one segment is the current rate, so 150
            // of 190 fills about 79% of the bar in the zone's color.
            plotView.total = hrMax;

            plotView.total = hrMax;
            plotView.addSegment(heartRate, ViewUtils.getBrightColor(hrZone.range));
            plotView.invalidate();
          }
        } catch (IllegalStateException e) {
          // ignored
        }
      }
    }.executeOnExecutor(AppUtils.threadPool);
  }

  @Override
  public final void onHide(final IndicatorGrid grid) {
    super.onHide(grid);
    if (loadTask != null) {
      // cancel(true) stops onPostExecute from running, so a late profile load does not touch the
      // views of a hidden indicator.
      loadTask.cancel(true);
    }
  }

  @Override
  public final void onShow(final IndicatorGrid grid) {
    super.onShow(grid);
  }

  @Override
  public final int getLayoutResId() {
    return R.layout.view_indicator_generic_single_value_progress_plot;
  }

  @Override
  public final void showDashes(TextView header) {
    // With no value to show, the header asks for a click, and refresh answers it by opening the
    // monitor dialog or the profile screen.
    header.setText(R.string.general_click);
  }
}
