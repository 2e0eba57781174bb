/*
 * Loads a track's points on a background thread into the fragment's TrackPlotter, then animates
 * the chart on the main thread. It reads and writes fragment fields directly: the bound service,
 * the cached track, the plotter and the loading flag. It clears the loading flag on both return
 * paths so that the next load can start.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;

import com.github.mikephil.charting.charts.Chart;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.view.util.ChartHelper;

final class TrackDataLoader extends AsyncTask<Void, Void, Void> {
  final RoutePlotFragment fragment;

  final boolean markDirty;

  TrackDataLoader(final RoutePlotFragment fragment) {
    this.fragment = fragment;
    // Always true in this constructor, so every load marks the plotter dirty.
    this.markDirty = true;
  }

  @Override
  protected final Void doInBackground(final Void... params) {
    return loadTrackData();
  }

  @Override
  protected final void onPostExecute(final Void aVoid) {
    super.onPostExecute(aVoid);

    ChartHelper.animateChart((Chart) fragment.chart);
  }

  private Void loadTrackData() {
    TrackService trackService = fragment.trackServiceBinder.service;
    // If the service has disconnected before the task runs, nothing loads, but onPostExecute still
    // animates the existing chart.
    if (trackService == null) {
      fragment.loading.set(false);
      return null;
    }
    if (fragment.track == null) {
      fragment.track = DataAccess.getInstance().getTrackActivityById(fragment.trackId);
    }

    if (fragment.track != null) {
      if (fragment.trackPlotter == null) {
        fragment.trackPlotter =
            fragment.new TrackPlotter(trackService.createSessionTracker(fragment.track));
      }
      // Because this forces the flag, onFinish rebuilds the chart data even when no new point
      // yields a value.
      if (markDirty) {
        fragment.trackPlotter.dirty = true;
      }
      // Continues after the last point already plotted, or from id 0 when the plotter has not seen
      // any point yet.
      int fromTrackPointId =
          fragment.trackPlotter.previousPoint != null ? fragment.trackPlotter.previousPoint.id : 0;

      DataAccess.getInstance()
          .iterateTrackPoints(fragment.track.id, null, fromTrackPointId, null, null, false,
              fragment.trackPlotter);
    }
    fragment.loading.set(false);

    return null;
  }
}
