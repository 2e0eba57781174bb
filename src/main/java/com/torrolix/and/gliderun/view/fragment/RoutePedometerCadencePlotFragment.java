/*
 * Plots step cadence from the pedometer over a track by giving the base chart fragment its metric,
 * a per-point value and a label in the bpm rate unit.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.RateUnit;

public class RoutePedometerCadencePlotFragment extends RoutePlotFragment {
  protected static final String PEDOMETER_CADENCE_TAG =
      "RoutePedometerCadencePlotFragment";

  @Override
  public final Metric getMetric() {
    return Metric.PEDOMETER_CADENCE;
  }

  @Override
  public final float getValue(final TrackPoint point, final SessionMetrics statistics) {
    // Points without pedometer cadence return the Float.MIN_VALUE marker, so the plotter skips
    // them.
    return point.isPedometerCadenceSet() ? (float) point.pedometerCadence : Float.MIN_VALUE;
  }

  @Override
  protected final String formatValue(final float value) {
    // The value is truncated to a whole number before it is formatted in the bpm rate unit.
    return RateUnit.formatWithUnit((int) value, RateUnit.bpm);
  }

  @Override
  public final boolean isZeroOnGap() {
    // Returning true drops the line to zero before each restart or new period.
    return true;
  }
}
