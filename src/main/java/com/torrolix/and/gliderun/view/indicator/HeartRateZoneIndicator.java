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
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.util.HeartRateZone;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.widget.StackedBarView;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

/**
 * Shows the current heart-rate zone label with the bpm value, and a bar of the rate against the
 * profile's maximum.
 */
public final class HeartRateZoneIndicator extends BaseIndicatorView {

  private AsyncTask<Void, Void, PersonalProfile> loadTask;
  /**
   * This is filled by the first load and reused by every later task.
   */
  protected PersonalProfile profile;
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
    plotView = new StackedBarView(getViewContext());
    plotView.backgroundColor = getViewContext().getResources().getColor(getColorResId());

    plotContainer.addView(plotView);
    return view;
  }

  @Override
  public final void showDashes(TextView header) {
    header.setText(R.string.general_click);
  }

  @Override
  public final void attachTo(final SensorService sensor) {
    super.attachTo(sensor);
  }

  @Override
  public final void refresh() {
    loadTask = new AsyncTask<Void, Void, PersonalProfile>() {

      @Override
      protected PersonalProfile doInBackground(final Void... params) {
        // The profile is loaded only once, on the background executor.
        if (profile == null) {
          profile = DataAccess.getInstance().getOrCreatePersonalProfile();
        }
        return profile;
      }

      @Override
      protected final void onPostExecute(final PersonalProfile result) {
        try {
          int hrMax = result != null ? result.getHeartRateMax() : -1;
          // A maximum of 30 or less, or a missing profile (-1), counts as not set. The user is
          // then sent to the personal profile screen.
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
  public final void onHide(final IndicatorGrid grid) {
    super.onHide(grid);
    if (loadTask != null) {
      loadTask.cancel(true);
    }
  }

  @Override
  public final int getLayoutResId() {
    return R.layout.view_indicator_generic_single_value_progress_plot;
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
        int hrMax = result != null ? result.getHeartRateMax() : -1;

        if (hrMax <= 30) {

          // Without a usable maximum, show the "unknown, calculate" hint and an empty bar. The
          // zone lookup below is never reached.
          valueView.setText(Html.fromHtml("<small><small>" + getViewContext().getString(R.string.general_unknown_calculate) + "</small></small>"));
          plotView.clearSegments();
          plotView.invalidate();
          return;
        }

        // The zone gives both the label shown as text and the range label drawn on the bar
        // segment.
        HeartRateZone hrZone = HeartRateZone.zoneFor(heartRate, hrMax);
        valueView.setText(Html.fromHtml(getViewContext().getString(hrZone.labelRes) + " <small>" + HeartRateUnit.formatWithUnit(heartRate, true, true, null) + "</small>"));
        plotView.clearSegments();
        // The bar scale is the maximum heart rate, so a rate at the maximum fills the bar.
        plotView.total = hrMax;
        plotView.addSegment(heartRate, ViewUtils.getBrightColor(hrZone.range));
        plotView.invalidate();
      }
    }.executeOnExecutor(AppUtils.threadPool);
  }
}
