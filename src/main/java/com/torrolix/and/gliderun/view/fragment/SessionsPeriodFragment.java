/*
 * Shows a bar chart of session time per period, with a summary of one selected period below it.
 * The period length comes from the track_period_group_config setting, which buildChart reads when
 * it rebuilds the chart and its series. After onResume the SessionService binder connects, and
 * loadStatistics then runs a background task that empties the shared PeriodStats and chart series
 * and hands PeriodStats to DataAccess, whose accept puts each activity into its period and whose
 * onFinish sets the axes, after which onPostExecute calls updateSummary. Taps on bars and the next
 * and previous buttons change stats.selectedTime, and updateSummary re-centres the chart on that
 * period. Scrolling the page shrinks the plot.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.LongSparseArray;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionsActivity;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.ui.ScrollFixableView;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.SelectableBarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Listens to setting changes (to regroup by period), to clicks on the period navigation buttons
 * and to page scrolls (to shrink the plot).
 */
public class SessionsPeriodFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, ScrollFixableView.OnScrollListener {

  private static final String TAG = SessionsPeriodFragment.class.getSimpleName();
  /**
   * Set from the stored setting on every buildChart, so the day default only holds until the first
   * view is created.
   */
  public PeriodSpan period = PeriodSpan.day;
  /**
   * buildChart sets showTimeTotal to true and showDistance to false on every call; the four
   * per-type flags stay true in this class.
   */
  private boolean showTimeTotal = false;
  private boolean showRunning = true;
  private boolean showWalking = true;
  private boolean showCycling = true;
  private boolean showOther = true;
  private boolean showDistance = false;
  /**
   * Null until a load creates it; cleared when the service binds and when the period setting
   * changes, so updateSummary shows the empty state until data arrive.
   */
  protected PeriodStats stats;
  /**
   * A new binder is made on each onResume and unbound in onPause, so onPause relies on a prior
   * onResume.
   */
  private ServiceBinder<SessionService> sessionServiceHolder;
  private ScrollFixableView scrollView;
  private FrameLayout plotContainer;
  private View progressView;
  private XYSeries timeTotalSeries;
  private XYSeries runningSeries;
  private XYSeries walkingSeries;
  private XYSeries cyclingSeries;
  private XYSeries otherSeries;
  /**
   * Scale indexes in the renderer, assigned by buildChart in the order time total, walking,
   * running, cycling, other.
   */
  private int walkingIndex;
  private int runningIndex;
  private int cyclingIndex;
  private int otherIndex;
  private int distanceIndex;
  private GraphicalView chartView;
  private XYMultipleSeriesRenderer renderer;
  private XYSeries distanceSeries;
  private ImageButton nextButton;
  private ImageButton previousButton;
  private Button periodButton;
  private TextView timeTextView;
  private TextView distanceTextView;
  /**
   * Full plot height in pixels, the baseline onScroll scales against.
   */
  private int plotHeight;
  private TextView cyclingTextView;
  private TextView runningTextView;
  private TextView walkingTextView;
  private TextView otherTextView;
  /**
   * Start in epoch millis of the period shown in the summary; set by updateSummary and read by
   * openSessions.
   */
  private Long selectedPeriod;
  private AsyncTask<Void, Void, Void> loadTask;
  /**
   * True while a load is in progress; guards loadStatistics against a second concurrent task.
   */
  private AtomicBoolean loading = new AtomicBoolean();
  private int timeTotalIndex;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onClick(View v) {
    // Next and previous wrap around, once a load has made stats. If selectedTime is not in the
    // list, indexOf gives -1, so next jumps to the first period and previous to the last.
    if (nextButton.equals(v)) {
      if (stats != null && !stats.timeList.isEmpty()) {
        int selectedIndex = stats.timeList.indexOf(stats.selectedTime);
        // With periods [a, b, c] and c selected, index 2 equals size minus one, so next goes to a.
        if (selectedIndex >= (stats.timeList.size() - 1)) {
          stats.selectedTime = stats.timeList.get(0);
        } else {
          stats.selectedTime = stats.timeList.get(selectedIndex + 1);
        }
        updateSummary();
      }
    } else if (previousButton.equals(v)) {
      if (stats != null && !stats.timeList.isEmpty()) {
        int selectedIndex = stats.timeList.indexOf(stats.selectedTime);
        if (selectedIndex <= 0) {
          stats.selectedTime = stats.timeList.get(stats.timeList.size() - 1);
        } else {
          stats.selectedTime = stats.timeList.get(selectedIndex - 1);
        }
        updateSummary();
      }
    } else if (periodButton.equals(v)) {
      openSessions();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The menu action opens the same session list as the period button, and the item still goes to
    // super.
    if (item.getItemId() == R.id.action_sessions_period) {
      openSessions();
    }

    return super.onOptionsItemSelected(item);
  }

  private void openSessions() {
    // Both stay null until updateSummary has shown a period, so a tap before the first load does
    // nothing.
    if (selectedPeriod == null || period == null) {
      return;
    }

    Date periodStart = TimeFormat.startOfPeriod(selectedPeriod, period);
    Date periodEnd = TimeFormat.endOfPeriod(selectedPeriod, period);

    Intent intent = new Intent();
    intent.setClass(getActivity(), SessionsActivity.class);
    // Both bounds are computed from the same selected period start, so the list shows only that
    // period's sessions.
    intent.putExtra("com.torrolix.and.gliderun.period_start", periodStart);
    intent.putExtra("com.torrolix.and.gliderun.period_end", periodEnd);
    startActivity(intent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Read first because onScroll needs it and the chart is built before this method returns.
    plotHeight = getResources().getDimensionPixelSize(R.dimen.plot_height);

    super.onCreateView(inflater, container, savedInstanceState);
    setHasOptionsMenu(true);

    // The layout root must be a ScrollFixableView; the cast fails on any other root.
    ScrollFixableView rootView = (ScrollFixableView) inflater.inflate(R.layout.fragment_sessions_period, container, false);

    scrollView = rootView;
    // Page scrolling drives onScroll, which shrinks and moves the plot container.
    scrollView.setOnScrollListener(this);

    plotContainer = (FrameLayout) rootView.findViewById(R.id.plot_container);
    progressView = rootView.findViewById(R.id.plot_progress);

    periodButton = (Button) rootView.findViewById(R.id.sessions_period);
    periodButton.setOnClickListener(this);
    distanceTextView = (TextView) rootView.findViewById(R.id.sessions_distance_total);
    ViewUtils.setDrawable(distanceTextView, Metric.DISTANCE);

    timeTextView = (TextView) rootView.findViewById(R.id.sessions_time_total);
    ViewUtils.setDrawable(timeTextView, Metric.TIME_TOTAL);

    nextButton = (ImageButton) rootView.findViewById(R.id.sessions_period_next);
    previousButton = (ImageButton) rootView.findViewById(R.id.sessions_period_previous);

    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);

    cyclingTextView = (TextView) rootView.findViewById(R.id.stats_session_cycling);
    ViewUtils.setDrawable(cyclingTextView, Metric.SESSION_TYPE_CYCLING);

    runningTextView = (TextView) rootView.findViewById(R.id.stats_session_running);
    ViewUtils.setDrawable(runningTextView, Metric.SESSION_TYPE_RUNNING);

    walkingTextView = (TextView) rootView.findViewById(R.id.stats_session_walking);
    ViewUtils.setDrawable(walkingTextView, Metric.SESSION_TYPE_WALKING);

    otherTextView = (TextView) rootView.findViewById(R.id.stats_session_other);
    ViewUtils.setDrawable(otherTextView, Metric.SESSION_TYPE_OTHER);

    // Must follow the lookups above, since buildChart uses plotContainer and the touch handler
    // uses scrollView.
    buildChart();

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    super.onPause();

    // A load still running in the background ends cancelled, so its flag is cleared here and
    // the load at the next resume is not dropped.
    if (loadTask != null) {
      loadTask.cancel(true);
      loading.set(false);
    }

    AppSettings.unregisterListener(this);
    // Unbinding drops the service, so loadStatistics returns early until the next bind.
    sessionServiceHolder.unbind(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();

    AppSettings.registerListener(this);
    // Binding is asynchronous; loading starts only from onServiceBound, when
    // sessionServiceHolder.service can be read.
    sessionServiceHolder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
      @Override
      public void onServiceConnected(SessionService service) {
        super.onServiceConnected(service);
      }

      @Override
      public void onServiceBound(SessionService service) {
        // Once bound the summary is shown empty first, then a reload is requested. The reload
        // returns early while the binder has no service.
        stats = null;
        SessionsPeriodFragment.this.updateSummary();
        loadStatistics();
      }
    };
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only the period grouping key matters here; other keys are ignored.
    if ("track_period_group_config".equals(key)) {
      // buildChart replaces all series, so old stats are dropped; the flag is cleared before the
      // reload so loadStatistics can start even if an earlier load still held it.
      loading.set(true);
      stats = null;
      buildChart();
      loading.set(false);
      loadStatistics();
    }
  }

  private void buildChart() {

    // Removes the previous chart so a rebuild after a setting change does not stack a second view.
    if (chartView != null) {
      plotContainer.removeView(chartView);
    }

    // The stored value is an index into PeriodSpan.values(); a value outside that range throws.
    period = PeriodSpan.values()[AppSettings.readInt("track_period_group_config", 0)];

    showTimeTotal = true;
    showDistance = false;

    // Counts the series and gives each one its index. With all five shown, time total gets 0,
    // walking 1, running 2, cycling 3 and other 4, and the renderer is made with five scales.
    int renders = 0;

    if (showTimeTotal) {
      timeTotalIndex = renders++;
    }

    if (showWalking) {
      walkingIndex = renders++;
    }

    if (showRunning) {
      runningIndex = renders++;
    }

    if (showCycling) {
      cyclingIndex = renders++;
    }

    if (showOther) {
      otherIndex = renders++;
    }

    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
    renderer = new XYMultipleSeriesRenderer(renders);
    ChartStyles.applyBaseStyle(renderer, getActivity());
    ChartStyles.applyChartDefaults(renderer, getActivity());

    ChartStyles.applyScrolling(renderer, true, getActivity());

    // No numeric x labels; add puts a text label at each period start instead.
    renderer.setXLabels(0);
    renderer.setShowGridY(true);
    renderer.setPointSize(1.0F);
    renderer.setPanEnabled(true);
    renderer.setClickEnabled(true);
    renderer.setZoomEnabled(true);

    renderer.setShowGridX(true);
    renderer.setBarSpacing(0.4);
    renderer.setBarWidth(ViewUtils.dpToPx(10.0F, getActivity()));

    int color = getResources().getColor(R.color.yellow_700);
    // The chart gets the dataset and renderer the series below are added to, plus a colour from
    // resources.
    final SelectableBarChart chart = new SelectableBarChart(dataset, renderer, BarChart.Type.DEFAULT, color);

    // While a finger is down or moving, the page scroll is turned off so drags pan the chart; any
    // other action turns it back on.
    chartView = new GraphicalView(getActivity(), chart) {
      @Override
      public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
          scrollView.setScrollingEnabled(false);
        } else {
          scrollView.setScrollingEnabled(true);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
          // a short press selects the touched point
          if ((event.getEventTime() - event.getDownTime()) < 100L) {

            SelectableBarChart chartRef = chart;
            GraphicalView plotView = chartView;

            // Null when no bar lies under the touch; the chart's selection then stays as it was,
            // and the listener, which ignores null, is still called.
            SeriesSelection currentSeriesAndPoint = plotView.getCurrentSeriesAndPoint();
            if (currentSeriesAndPoint != null) {
              chartRef.selectedSeriesIndex = currentSeriesAndPoint.getSeriesIndex();
              // Finds the point's position in its series by the bar's x value, the period start.
              chartRef.selectedPointIndex = chartRef.getDataset().getSeriesAt(chartRef.selectedSeriesIndex).getIndexForKey(currentSeriesAndPoint.getXValue());
            }

            if (chartRef.onPointSelectedListener != null) {
              chartRef.onPointSelectedListener.onPointSelected(currentSeriesAndPoint, chartRef.selectedPointIndex);
            }

            plotView.repaint();
          }
        }

        // Passing the event on keeps the chart's own pan and zoom handling.
        return super.onTouchEvent(event);
      }
    };
    plotContainer.addView(chartView);

    // Each series is created with the index reserved above, so its place in the dataset matches
    // its renderer scale.
    if (showTimeTotal) {
      timeTotalSeries = ChartStyles.createValueSeries(timeTotalIndex, Metric.TIME_TOTAL, false, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
    }

    if (showWalking) {
      walkingSeries = ChartStyles.createValueSeries(walkingIndex, Metric.SESSION_TYPE_WALKING, false, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
    }

    if (showRunning) {
      runningSeries = ChartStyles.createValueSeries(runningIndex, Metric.SESSION_TYPE_RUNNING, false, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
    }

    if (showCycling) {
      cyclingSeries = ChartStyles.createValueSeries(cyclingIndex, Metric.SESSION_TYPE_CYCLING, false, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
    }

    if (showOther) {
      otherSeries = ChartStyles.createValueSeries(otherIndex, Metric.SESSION_TYPE_OTHER, false, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
    }

    if (showDistance) {
      distanceSeries = ChartStyles.createLabelSeries(distanceIndex, "distance", Paint.Align.LEFT, dataset, renderer, getActivity());
    }

    // A tapped bar's x value is a period start, so it becomes the selected period and the summary
    // follows it.
    getChart().onPointSelectedListener = new SelectableBarChart.OnPointSelectedListener() {
      @Override
      public void onPointSelected(SeriesSelection selection, int index) {
        if (selection == null) {
          return;
        } else if (selection != null) {
          stats.selectedTime = (long) selection.getXValue();
        }

        updateSummary();
      }
    };
  }

  private SelectableBarChart getChart() {
    return (SelectableBarChart) chartView.getChart();
  }

  public void updateSummary() {
    // Called from async and binder callbacks, so it does nothing once the fragment is detached.
    if (isAdded()) {
      // Without data the button shows the empty string and totals show zero; the per-type rows
      // keep their old text.
      if (stats == null || stats.sessionTimes.isEmpty()) {
        periodButton.setText(R.string.general_empty);

        distanceTextView.setText(Html.fromHtml(DistanceUnit.formatDistance(0.0, true)));
        timeTextView.setText(Html.fromHtml(TimeFormat.formatHmsFromMillis(0L, false, true)));

        return;
      }

      int selectedIndex;

      // A selectedTime of -1 picks the last index; timeList is copied from the sorted set, so that
      // is the latest period.
      if (stats.selectedTime >= 0) {
        selectedIndex = stats.timeList.indexOf(stats.selectedTime);
      } else {
        selectedIndex = stats.sessionTimes.size() - 1;
      }

      // Re-centres the chart on the chosen bar before the texts are updated.
      focusSession(selectedIndex);

      selectedPeriod = stats.timeList.get(selectedIndex);

      periodButton.setText(getString(period.resourceId) + " " + TimeFormat.formatForPeriod(new Date(selectedPeriod), period));

      // Total time here is the sum of the four per-type times; for example 30 minutes walking and
      // 45 running show 75 minutes. Sessions whose type has no parent among these four are not
      // counted.
      long time = 0;

      Double distance = stats.distances.get(selectedPeriod);
      ViewUtils.setFormattedText(distanceTextView, Metric.DISTANCE, DistanceUnit.formatWith(distance, true, true, DistanceUnit.defaultUnit(), null, null));
      Long walkingTime = stats.walkingTimes.get(selectedPeriod);
      if (walkingTime != null) {
        time += walkingTime;
        // A type with time gets its formatted value and a line break; a type absent in this period
        // shows dashes.
        ViewUtils.setFormattedText(walkingTextView, Metric.SESSION_TYPE_WALKING, TimeFormat.formatHoursMinutes(walkingTime, false, true) + "<br>");
      } else {
        ViewUtils.setFormattedText(walkingTextView, Metric.SESSION_TYPE_WALKING, getString(R.string.general_dashes));
      }
      Long runningTime = stats.runningTimes.get(selectedPeriod);
      if (runningTime != null) {
        time += runningTime;
        ViewUtils.setFormattedText(runningTextView, Metric.SESSION_TYPE_RUNNING, TimeFormat.formatHoursMinutes(runningTime, false, true) + "<br>");
      } else {
        ViewUtils.setFormattedText(runningTextView, Metric.SESSION_TYPE_RUNNING, getString(R.string.general_dashes));
      }
      Long cyclingTime = stats.cyclingTimes.get(selectedPeriod);
      if (cyclingTime != null) {
        time += cyclingTime;
        ViewUtils.setFormattedText(cyclingTextView, Metric.SESSION_TYPE_CYCLING, TimeFormat.formatHoursMinutes(cyclingTime, false, true) + "<br>");
      } else {
        ViewUtils.setFormattedText(cyclingTextView, Metric.SESSION_TYPE_CYCLING, getString(R.string.general_dashes));
      }
      Long otherTime = stats.otherTimes.get(selectedPeriod);
      if (otherTime != null) {
        time += otherTime;
        ViewUtils.setFormattedText(otherTextView, Metric.SESSION_TYPE_OTHER, TimeFormat.formatHoursMinutes(otherTime, false, true) + "<br>");
      } else {
        ViewUtils.setFormattedText(otherTextView, Metric.SESSION_TYPE_OTHER, getString(R.string.general_dashes));
      }

      ViewUtils.setFormattedText(timeTextView, Metric.TIME_TOTAL, TimeFormat.formatHmsFromMillis(time, false, true));
    }
  }

  private int focusSession(int selectedIndex) {
    Long sessionTime = stats.timeList.get(selectedIndex);

    // For a period of length D starting at t, the range runs from t minus 3.5 D to t plus 3.5 D,
    // so the bar at t sits in the middle.
    long centerOffset = period.durationMillis / 2;
    // Every scale gets the same range so all series stay aligned on the x axis.
    for (int i = 0; i < renderer.getScalesCount(); i++) {
      // seven periods wide horizontal range, centered on the selected one
      renderer.setXAxisMin(sessionTime - (3 * period.durationMillis) - centerOffset, i);
      renderer.setXAxisMax(sessionTime + (3 * period.durationMillis) + centerOffset, i);
    }

    chartView.repaint();

    // Returns its argument unchanged; updateSummary ignores the value.
    return selectedIndex;
  }

  private void loadStatistics() {
    if (!isAdded()) {
      return;
    }

    // Null until the binder connects. The service is only checked here; the data themselves come
    // from DataAccess.
    SessionService service = sessionServiceHolder.service;
    if (service == null) {
      return;
    }

    // Only one load runs at a time. A call made while loading is dropped, not queued. The flag is
    // cleared at the end of doInBackground, before onPostExecute runs, in onCancelled or at pause.
    if (loading.compareAndSet(false, true)) {
      loadTask = new AsyncTask<Void, Void, Void>() {
        @Override protected Void doInBackground(Void... params) {
          // Existing stats are reused. Every map and series is emptied first, so the results of
          // collectStatistics replace the old ones rather than adding to them. They are held in a
          // local, because a resume nulls the field while a load cancelled at pause may still run.
          PeriodStats stats = SessionsPeriodFragment.this.stats;
          if (stats == null) {
            stats = SessionsPeriodFragment.this.stats = new PeriodStats();
          }

          stats.sessionTimes.clear();

          stats.distances.clear();
          stats.walkingTimes.clear();
          stats.runningTimes.clear();
          stats.cyclingTimes.clear();
          stats.otherTimes.clear();

          if (showTimeTotal) {
            timeTotalSeries.clear();
          }

          if (showWalking) {
            walkingSeries.clear();
          }

          if (showRunning) {
            runningSeries.clear();
          }
          if (showCycling) {
            cyclingSeries.clear();
          }
          if (showOther) {
            otherSeries.clear();
          }

          if (showDistance) {
            timeTotalSeries.clear();
          }

          // Passes stats as the Callback whose accept puts each activity into its period and whose
          // onFinish sets the axes.
          DataAccess.getInstance().iterateActivities(null, null, null, null, null, null, stats);

          loading.set(false);
          return null;
        }

        @Override protected void onPreExecute() {
          // The progress view covers the plot until onPostExecute hides it.
          ViewUtils.setViewVisible(progressView, true);
        }

        @Override protected void onPostExecute(Void aVoid) {
          super.onPostExecute(aVoid);

          ViewUtils.setViewVisible(progressView, false);

          updateSummary();
        }

        // A load cancelled at pause before it started never reaches the end of doInBackground.
        @Override protected void onCancelled() {
          loading.set(false);
        }
      }.executeOnExecutor(AppUtils.serialExecutor);
    }
  }

  @Override public void onScroll(int delta) {

    // The plot never shrinks below a quarter of its height. With a 400 px plot: delta 100 gives
    // 300 px, delta 500 gives 100 px.
    double dsY = Math.max(plotHeight * 0.25, plotHeight - delta);

    // Target divided by source plotView height
    double y = dsY / plotHeight;

    float scaleY = (float) y;

    // Pixels the plot has lost; with a 400 px plot and scale 0.75 this is 100.
    float ts = plotHeight - (plotHeight * scaleY);
    // Between 2 and 4 pixels nothing changes, so small scroll jitter does not flip the labels on
    // and off repeatedly.
    if (ts <= 2) {
      if (!renderer.isShowLegend()) {
        renderer.setShowLabels(true);
        ChartStyles.applyScrolling(renderer, true, getContext());
        renderer.setXLabelsColor(getResources().getColor(R.color.black));
        chartView.invalidate();
      }
    } else if (ts > 4) {
      if (renderer.isShowLegend()) {
        renderer.setShowLabels(false);
        ChartStyles.applyScrolling(renderer, false, getContext());
        renderer.setXLabelsColor(getResources().getColor(R.color.transparent));
        chartView.invalidate();
      }
    }

    // nineoldandroids needs a proxy on platforms where views lack a scale property.
    if (com.nineoldandroids.view.animation.AnimatorProxy.NEEDS_PROXY) {
      com.nineoldandroids.view.animation.AnimatorProxy.wrap(plotContainer).setScaleY(scaleY);
    } else {
      plotContainer.setScaleY(scaleY);
    }
    // Moves the scaled container down by half the lost height; 100 lost pixels give a y of 50.
    com.nineoldandroids.view.ViewHelper.setY(plotContainer, ts / 2);
  }

  /**
   * Holds per-period totals, each keyed by the start of its period in epoch millis, local time
   * zone. sessionTimes keeps the keys sorted and unique. timeList is an indexable copy of them,
   * filled in onFinish. A selectedTime of -1 means no period has been chosen yet.
   */
  final class PeriodStats implements Callback {

    /**
     * Kept across reloads because the stats object is reused, so the selection survives a refresh.
     */
    protected long selectedTime = -1;
    /**
     * One Calendar reused for every activity; add resets all its time fields each time.
     */
    private Calendar calendar = Calendar.getInstance();
    public TreeSet<Long> sessionTimes = new TreeSet<Long>();
    public List<Long> timeList = new ArrayList<Long>();

    public Map<Long, Double> distances = new HashMap<Long, Double>();

    /**
     * LongSparseArray.get returns null for a missing key, as the maps do, so the summing code
     * reads the same for all four.
     */
    public LongSparseArray<Long> walkingTimes = new LongSparseArray<>();
    public Map<Long, Long> runningTimes = new HashMap<Long, Long>();
    public Map<Long, Long> cyclingTimes = new HashMap<Long, Long>();
    public Map<Long, Long> otherTimes = new HashMap<Long, Long>();

    /**
     * Items must be TrackActivity; any other type throws ClassCastException. The result is add's.
     */
    @Override public boolean accept(Object item) {
      return add((TrackActivity) item);
    }

    /**
     * Sums into the bar at x pk: with no value there a new point is added, otherwise the time is
     * added to it. Two sessions of 1800 and 2400 on one key make one bar of 4200.
     */
    private void addValue(long pk, long pv, XYSeries series) {
      Double time = series.getYAt(pk);
      if (time == null) {
        series.add(pk, pv);
      } else {
        series.setYAt(pk, pv + time);
      }
    }

    private boolean add(TrackActivity pv) {
      try {
        // Cuts the start date to local midnight, then moves it to the period start. Week goes to
        // the Monday of its week, which starts on Monday whatever the locale (as DaySummary's), so a
        // Sunday maps back to the Monday before it. Month goes to day 1 and year to January 1. Day
        // keeps midnight.
        calendar.setTime(pv.dateStart);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        switch (period) {
          case week:
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            break;
          case month:
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            break;
          case year:
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            break;
          default:
            break;
        }

        long pk = calendar.getTimeInMillis();
        // The set keeps each period start once, however many activities fall in it.
        sessionTimes.add(pk);

        // Each activity adds a label at its period start, so a period with several activities gets
        // the same label more than once.
        renderer.addXTextLabel(pk, TimeFormat.formatForPeriod(new Date(pk), period));

        Double distance = distances.get(pk);
        // Distance is summed per period, starting from 0 for the first activity.
        distances.put(pk, pv.statDistance + (distance != null ? distance : 0.0));

        long timeTotal = pv.statTimeTotal;
        if (showTimeTotal) {
          addValue(pk, timeTotal, timeTotalSeries);
        }

        // Matching is by parent type; an activity with no session type counts only in the total
        // series and the distance.
        if (pv.sessionType != null && SessionType.walking.equals(pv.sessionType.getParentType())) {
          if (showWalking) {
            addValue(pk, timeTotal, walkingSeries);
          }
          Long time = walkingTimes.get(pk);
          walkingTimes.put(pk, timeTotal + (time != null ? time : 0));
        }

        if (pv.sessionType != null && SessionType.running.equals(pv.sessionType.getParentType())) {
          if (showRunning) {
            addValue(pk, timeTotal, runningSeries);
          }
          Long time = runningTimes.get(pk);
          runningTimes.put(pk, timeTotal + (time != null ? time : 0));
        }

        if (pv.sessionType != null && SessionType.cycling.equals(pv.sessionType.getParentType())) {
          if (showCycling) {
            addValue(pk, timeTotal, cyclingSeries);
          }
          Long time = cyclingTimes.get(pk);
          cyclingTimes.put(pk, timeTotal + (time != null ? time : 0));
        }

        if (pv.sessionType != null && SessionType.other.equals(pv.sessionType.getParentType())) {
          if (showOther) {
            addValue(pk, timeTotal, otherSeries);
          }
          Long time = otherTimes.get(pk);
          otherTimes.put(pk, timeTotal + (time != null ? time : 0));
        }
      } catch (NullPointerException ex) {
        return false;
      }

      return true;
    }

    @Override public void onFinish() {
      timeList.clear();
      // Sorted ascending, since it is copied from the TreeSet; the index-based navigation relies
      // on this order.
      timeList.addAll(sessionTimes);

      double maxValue = 0;
      // The y axis tops out at the tallest bar across every series, usually the total time.
      XYSeries[] series = ((SelectableBarChart) chartView.getChart()).getDataset().getSeries();
      for (XYSeries ms : series) {
        maxValue = Math.max(maxValue, ms.getMaxY());
      }

      for (int i = 0; i < renderer.getScalesCount(); i++) {
        renderer.setYAxisMax(maxValue, i);
      }

      if (!sessionTimes.isEmpty()) {
        Long first = sessionTimes.first();
        Long last = sessionTimes.last();

        long centerOffset = period.durationMillis / 2;
        // Only the time total scale gets this range: from last minus 7.5 periods to last plus half
        // a period, eight bars wide with the latest at the right edge.
        renderer.setXAxisMin(last - (7 * period.durationMillis) - centerOffset, timeTotalIndex);
        renderer.setXAxisMax(last + centerOffset, timeTotalIndex);

        long l = 5 * period.durationMillis;
        // Panning may go five periods past the first and last bars; the y limits run from 0 to the
        // largest double.
        renderer.setPanLimits(new double[] {first - l, last + l, 0, Double.MAX_VALUE});
      }

      chartView.repaint();
    }

    @Override public void onStart() {

    }
  }
}
