/*
 * Plots altitude over a track by giving the base chart fragment its metric, a per-point altitude
 * and a distance-formatted label.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.DistanceUnit;

public class RouteElevationPlotFragment extends RoutePlotFragment {
  protected static final String ELEVATION_TAG = "RouteElevationPlotFragment";

  @Override
  public final Metric getMetric() {
    return Metric.ALTITUDE;
  }

  @Override
  public final float getValue(final TrackPoint trackPoint, final SessionMetrics statistics) {
    // Points without altitude return the Float.MIN_VALUE marker, so the plotter skips them.
    return trackPoint.isAltitudeSet() ? (float) trackPoint.getAltitude() : Float.MIN_VALUE;
  }

  @Override
  protected final String formatValue(final float value) {
    return DistanceUnit.formatDistanceAuto(value, true, true);
  }

  @Override
  public final boolean isZeroOnGap() {
    // Returning false adds no zero entry at gaps, so the line joins the altitudes on either side
    // of a pause.
    return false;
  }
}
