/*
 * Plots speed over a track by giving the base chart fragment its metric, a speed value taken from
 * the session statistics and a speed label.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.SpeedUnit;

public class RouteSpeedPlotFragment extends RoutePlotFragment {
  protected static final String SPEED_TAG = "RouteSpeedPlotFragment";

  @Override
  public final Metric getMetric() {
    return Metric.SPEED;
  }

  @Override
  public final float getValue(final TrackPoint point, final SessionMetrics statistics) {
    // Speed is read from the statistics that have just received this point, not from the point
    // itself. A Double.MIN_VALUE there becomes the float no-value marker.
    double speed1 = statistics.getSpeed();

    return speed1 == Double.MIN_VALUE ? Float.MIN_VALUE : (float) speed1;
  }

  @Override
  protected final String formatValue(final float value) {
    // The value is truncated to a whole number before it is formatted.
    return SpeedUnit.formatDefaultSpeed((int) value);
  }

  @Override
  public final boolean isZeroOnGap() {
    // Returning true drops the line to zero before each restart or new period.
    return true;
  }
}
