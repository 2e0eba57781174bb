/*
 * Plots heart rate over a track by giving the base chart fragment its metric, a per-point value
 * read from the track point, and a heart rate label.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.HeartRateUnit;

public class RouteHeartRatePlotFragment extends RoutePlotFragment {
  protected static final String HEART_RATE_TAG = "RouteHeartRatePlotFragment";

  @Override
  public final Metric getMetric() {
    return Metric.HEART_RATE;
  }

  @Override
  public final float getValue(final TrackPoint point, final SessionMetrics statistics) {
    // Points without heart rate return the Float.MIN_VALUE marker, so the plotter skips them.
    return point.isHeartRateSet() ? point.heartRate : Float.MIN_VALUE;
  }

  @Override
  protected final String formatValue(final float value) {
    // The value is truncated to an int before formatting.
    return HeartRateUnit.formatWithUnit((int) value, true, true, null);
  }

  @Override
  public final boolean isZeroOnGap() {
    // Returning false adds no zero entry at gaps, so the line joins readings across a pause.
    return false;
  }
}
