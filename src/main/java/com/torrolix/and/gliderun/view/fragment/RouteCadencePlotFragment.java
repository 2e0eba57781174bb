/*
 * Plots crank cadence over a track by giving the base chart fragment its metric, a per-point value
 * read from the track point, and an rpm label.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.RateUnit;

public class RouteCadencePlotFragment extends RoutePlotFragment {
  protected static final String CADENCE_TAG = "RouteCadencePlotFragment";

  @Override
  protected final String formatValue(final float value) {
    // The value is truncated to a whole number before formatting, so 87.9 is shown as 87.
    return RateUnit.formatWithUnit((int) value, RateUnit.rpm);
  }

  @Override
  public final Metric getMetric() {
    return Metric.CRANK_CADENCE;
  }

  @Override
  public final float getValue(final TrackPoint point, final SessionMetrics statistics) {
    // Float.MIN_VALUE marks a point without cadence, and the plotter adds no entry for such a
    // point.
    return point.isCrankCadenceSet() ? (float) point.crankCadence : Float.MIN_VALUE;
  }

  @Override
  public final boolean isZeroOnGap() {
    // Returning true drops the line to zero before each restart or new period.
    return true;
  }
}
