/*
 * Draws one metric of a recorded track as a filled line chart against elapsed seconds. Subclasses
 * supply the metric, the per-point value, the label and the gap handling. On resume the fragment
 * binds to the track service. When the service connects, it discards any previous plotter and
 * starts a TrackDataLoader on the serial executor; the loading flag keeps two loads from running
 * at once. The loader feeds track points to the inner TrackPlotter, which collects chart entries
 * and hands the finished data set to the chart in onFinish. The binder is unbound in onPause, so
 * that call depends on onResume having created it.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.fragment.util.ChartMarkerView;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class RoutePlotFragment extends Fragment implements View.OnClickListener {
  protected static final String TAG = "RoutePlotFragment";

  LineChart chart;

  Integer trackId;

  ServiceBinder<TrackService> trackServiceBinder;

  /**
   * Set by compareAndSet when a load starts and cleared by TrackDataLoader when it ends, so a
   * second connection during a load starts no new task.
   */
  AtomicBoolean loading = new AtomicBoolean(false);

  /**
   * Looked up once by TrackDataLoader using trackId, then reused on later loads.
   */
  TrackActivity track;

  /**
   * Cleared on every service connection. Its previousPoint tells the loader where to resume
   * reading points.
   */
  TrackPlotter trackPlotter;

  public RoutePlotFragment() {
  }

  @Override
  public void onClick(final View view) {
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
      final Bundle savedInstanceState) {
    // The track id comes from the fragment arguments, and the loader later looks the track up by
    // it.
    trackId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

    super.onCreateView(inflater, container, savedInstanceState);

    setHasOptionsMenu(true);

    View view = inflater.inflate(R.layout.fragment_route_plot, container, false);

    chart = (LineChart) view.findViewById(R.id.plot);
    ChartHelper.styleLineChart(chart, new ChartHelper.MinutesFormatter());

    // The tooltip's x value is elapsed seconds, turned into milliseconds for the time label; for
    // example, x = 90 becomes 90000 ms. The y value is formatted by the subclass.
    ChartMarkerView marker = new ChartMarkerView(getActivity()) {
      @Override
      public final Spanned formatEntry(final Entry e) {
        return Html.fromHtml("<small>" + TimeFormat.formatMinutesSeconds((long) (e.getX() * 1000), false)
            + "</small>" + "<br/>" + "<center>" + formatValue(e.getY()) + "</center>");
      }
    };
    marker.setChartView(chart);
    chart.setMarker(marker);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    trackServiceBinder.unbind(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    trackServiceBinder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
      @Override
      public final void onServiceDisconnected(final TrackService trackService) {
        super.onServiceDisconnected(trackService);
      }

      @Override
      public final void onServiceConnected(final TrackService trackService) {
        // With the plotter cleared, the loader builds a new one starting from point id 0, so
        // entries from an earlier connection are not appended twice.
        trackPlotter = null;
        // isAdded skips loading once the fragment has left its activity; compareAndSet lets only
        // the first caller start a loader.
        if (isAdded() && loading.compareAndSet(false, true)) {
          new TrackDataLoader(RoutePlotFragment.this).executeOnExecutor(
              AppUtils.serialExecutor);
        }
      }
    };
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  protected abstract String formatValue(float value);

  public abstract Metric getMetric();

  public abstract float getValue(TrackPoint point, SessionMetrics statistics);

  public abstract boolean isZeroOnGap();

  /**
   * Callback that receives track points, adds each one to the session statistics and turns it into
   * chart entries. onStart creates the entry list, so it must run before accept.
   */
  final class TrackPlotter implements Callback {
    /**
     * Set when a point yields an entry or when the loader marks it. onFinish rebuilds the chart
     * data only while it is set, and then clears it.
     */
    public boolean dirty;

    /**
     * Last point accepted. It is used for time deltas and period changes, and as the resume
     * position for the next load.
     */
    TrackPoint previousPoint;

    private long elapsedSeconds;

    private ArrayList<Entry> entries;

    /**
     * Starts as true so that a moving first point is not treated as a restart after a pause.
     */
    private boolean previousMoving = true;

    private SessionMetrics statistics;

    public TrackPlotter(final SessionMetrics statistics) {
      this.statistics = statistics;
    }

    @Override
    public final boolean accept(final Object object) {
      TrackPoint trackPoint = (TrackPoint) object;

      return addPoint(trackPoint);
    }

    @Override
    public final void onStart() {
      entries = new ArrayList<>();
    }

    private boolean addPoint(final TrackPoint trackPoint) {
      // A change of trackPeriod between two points in a row starts a new period, so the location
      // state of the statistics is reset before the new sample is added.
      boolean newTrackPeriod = previousPoint != null && !previousPoint.trackPeriod.equals(trackPoint.trackPeriod);
      if (newTrackPeriod) {
        statistics.resetLocation();
      }

      statistics.addSample(trackPoint);

      try {
        // Whole seconds between this point and the previous one, or 0 for the first point. For
        // example, points 2500 ms apart add 2 s and drop the extra 500 ms.
        long newSeconds =
            (previousPoint != null ? (trackPoint.date.getTime() - previousPoint.date.getTime()) : 0) /
                1000;
        elapsedSeconds += newSeconds;
        // At a new period, or when moving resumes after a stop, opted-in subclasses get a zero
        // entry one second earlier; for example, at 120 s this adds (119, 0).
        if (newTrackPeriod || trackPoint.moving && !previousMoving) {
          if (isZeroOnGap()) {
            entries.add(new Entry(elapsedSeconds - 1, 0));
          }
        }
        previousMoving = trackPoint.moving;
        float value = getValue(trackPoint, statistics);
        // A point holding the Float.MIN_VALUE marker gets no entry, but it still moves elapsed
        // time and previousPoint forward.
        if (value != Float.MIN_VALUE) {
          entries.add(new Entry(elapsedSeconds, value));
          dirty = true;
        }
        previousPoint = trackPoint;

        return true;
      } catch (NullPointerException e) {
        return false;
      }
    }

    @Override
    public final void onFinish() {
      if (dirty) {
        dirty = false;

        // All entries go into one data set. Its color is chosen by metric, and it is filled below
        // the line. Value labels are hidden, and highlighting lets a tap show the marker.
        LineDataSet lineDataSet = ChartHelper.createLineDataSet(entries, getMetric(), 0);
        lineDataSet.setFillColor(ViewUtils.getBrightColor(getMetric()));
        lineDataSet.setDrawFilled(true);

        LineData lineData = new LineData(lineDataSet);
        lineData.setDrawValues(false);
        lineData.setHighlightEnabled(true);

        chart.setData(lineData);
      }
    }
  }
}
