/*
 * Shows today's sleep as a dialog or embedded fragment: a two-series line chart of light and deep
 * sleep, plus total sleep time, deep share and sleep start and stop times. onResume binds to
 * SessionService, and the binding's onServiceBound callback calls loadStats. loadStats fetches the
 * day's stats on a background executor, fills the chart series and axis ranges there, and then
 * writes the text fields and repaints in onPostExecute. The loading flag lets one load run at a
 * time and is cleared by onPostExecute or onCancelled. onPause cancels the running task and
 * unbinds, and the refresh menu item invalidates today's stats before loading again.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.ActivityStatsDayPlotActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Dialog fragment that charts today's sleep levels as two series and fills the sleep time, deep
 * percentage, start and stop fields. The details button opens ActivityStatsDayPlotActivity.
 */
public class ActivityStatsMetricsSleepOverviewFragmentOld extends DialogFragment implements View.OnClickListener {
  public static final String TAG = ActivityStatsMetricsSleepOverviewFragmentOld.class.getSimpleName();
  /**
   * Read from DataAccess during the first background load and reused after that; it is passed to
   * formatSpan for the sleep time text.
   */
  private PersonalProfile userProfile;
  private TextView sleepTimeView;
  private TextView deepPercentageView;
  private TextView sleepStartTimeView;
  private TextView sleepStopTimeView;

  private GraphicalView chartView;
  private ViewGroup chartContainer;
  private XYMultipleSeriesRenderer renderer;
  private XYSeries lightSeries;
  private XYSeries deepSeries;
  /**
   * Renderer indices of the two series, set to 0 and 1 in onCreateView; the Y and X axis ranges
   * are set separately for each index.
   */
  private int lightSeriesIndex;
  private int deepSeriesIndex;
  private FloatingActionButton detailsButton;
  /**
   * A new binder is made in each onResume and unbound in onPause; its service field is null until
   * the binding completes.
   */
  private ServiceBinder<SessionService> sessionBinder;

  private ProgressBar progressBar;
  /**
   * Kept so that onPause can cancel the running load.
   */
  private AsyncTask<Date, Void, SessionStats> loadTask;
  /**
   * True while a load is in flight; loadStats starts a task only when it can flip this from false
   * to true.
   */
  private AtomicBoolean loading = new AtomicBoolean(false);


  public ActivityStatsMetricsSleepOverviewFragmentOld() {
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // Sets the enter and exit animation style of the dialog window.
    dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // A dialog exists only when the fragment is shown as one, and the no-title feature has to be
    // requested before the window gets its content.
    if (getDialog() != null) {
      getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }
    // Lets onOptionsItemSelected receive the refresh action.
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.fragment_activity_stats_metric_sleep_overview, container, false);

    progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);


    detailsButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button_details);
    detailsButton.setOnClickListener(this);

    sleepStartTimeView = (TextView) view.findViewById(R.id.stats_sleep_start_time);
    ViewUtils.setDrawable(sleepStartTimeView, Metric.SLEEP_BEGIN_TIME);
    sleepStopTimeView = (TextView) view.findViewById(R.id.stats_sleep_stop_time);
    ViewUtils.setDrawable(sleepStopTimeView, Metric.SLEEP_FINISH_TIME);

    sleepTimeView = (TextView) view.findViewById(R.id.stats_sleep_time);
    ViewUtils.setDrawable(sleepTimeView, Metric.SLEEP_TIME);
    deepPercentageView = (TextView) view.findViewById(R.id.stats_sleep_deep_percentage);
    ViewUtils.setDrawable(deepPercentageView, Metric.SLEEP_DEEP_PERCENTAGE);

    // The chart goes into the layout's root. When the view is recreated, the previous chart is
    // removed before the new one is added, so charts do not pile up in the container.
    chartContainer = (ViewGroup) view;
    if (chartView != null) {
      chartContainer.removeView(chartView);
    }


    lightSeriesIndex = 0;
    deepSeriesIndex = 1;

    // Creates the renderer for two series, matching the indices 0 and 1 that the two
    // createPointSeries calls below pass together with the dataset and renderer.
    renderer = ChartStyles.createChart(2, getActivity());

    renderer.setXLabelsAngle(45);
    ChartStyles.applyScrolling(renderer, true, getContext());

    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();


    // The chart is built over this dataset and renderer, so later loads only refill the series and
    // axes and call repaint instead of building a new chart.
    chartView = new GraphicalView(getActivity(), new LineChart(dataset, renderer));
    chartContainer.addView(chartView);


    lightSeries = ChartStyles.createPointSeries(lightSeriesIndex, Metric.SLEEP_LIGHT_TIME, false, Paint.Align.RIGHT, 0, null, dataset, renderer, getActivity(), true);
    deepSeries = ChartStyles.createPointSeries(deepSeriesIndex, Metric.SLEEP_DEEP_TIME, false, Paint.Align.RIGHT, 0, null, dataset, renderer, getActivity(), true);
    // The spinner stays indeterminate until a load succeeds.
    progressBar.setIndeterminate(true);
    return view;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {


    // Refresh marks today's stats stale in the service and reloads. Nothing happens if the service
    // is not bound yet, and if a load is already running, loadStats starts no second one.
    if (item.getItemId() == R.id.action_stats_refresh) {
      SessionService sessionService = sessionBinder.service;
      if (sessionService != null) {
        progressBar.setIndeterminate(true);
        sessionService.invalidateStats(getTodayStart(), true, false, false, false);

        loadStats();
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // A cancelled task gets onCancelled instead of onPostExecute, and onCancelled clears the
    // loading flag.
    if (loadTask != null) loadTask.cancel(true);

    // Pairs with the new binder that each onResume creates.
    sessionBinder.unbind(getActivity());

  }

  @Override
  public void onResume() {
    super.onResume();

    // Loads start from onServiceBound, not from onServiceConnected.
    sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
      @Override
      public final void onServiceConnected(SessionService sessionService) {
        super.onServiceConnected(sessionService);

      }

      @Override
      public final void onServiceBound(SessionService sessionService) {
        loadStats();
      }


    };

  }

  /**
   * Start of the current local day, used both as the load argument and for invalidateStats.
   */
  private static Date getTodayStart() {
    return DaySummary.startOfDay(new Date()).getTime();
  }

  public void loadStats() {
    // Returns without doing anything while the fragment is detached or the service is unbound;
    // onServiceBound calls again once binding completes.
    if (!isAdded()) return;

    SessionService sessionService = sessionBinder.service;

    if (sessionService == null) {
      return;
    }


    if (loading.compareAndSet(false, true)) {

      // Old points and X labels are cleared before the new pass, so the results of repeated
      // refreshes do not pile up.
      if (lightSeries != null) lightSeries.clear();
      if (deepSeries != null) deepSeries.clear();
      if (renderer != null) renderer.clearXTextLabels();

      Date date = getTodayStart();

      // The day start is passed as the only task argument and is read as date[0].
      loadTask = new AsyncTask<Date, Void, SessionStats>() {
        protected SessionStats doInBackground(Date... dates) {
          return loadStatsInBackground(dates);
        }

        protected void onPostExecute(SessionStats stats) {


          // A null comes from a fragment detached during the background pass or from a failed
          // load, and then the views are left as they are.
          // IllegalStateException is swallowed, and the finally block clears the loading flag
          // either way.
          try {
            if (!isAdded() || stats == null) return;

            ViewUtils.setFormattedText(sleepTimeView, Metric.SLEEP_TIME, stats.formatSpan(userProfile));
            ViewUtils.setFormattedText(deepPercentageView, Metric.SLEEP_DEEP_PERCENTAGE, stats.formatEfficiency());

            // A sleepStart or sleepEnd of zero or less means no sleep time is known, and the field
            // then shows three dashes.
            ViewUtils.setFormattedText(sleepStartTimeView, Metric.SLEEP_BEGIN_TIME, stats.sleepStart>0? TimeFormat.formatTime(new Date(stats.sleepStart)): "---");
            ViewUtils.setFormattedText(sleepStopTimeView, Metric.SLEEP_FINISH_TIME, stats.sleepEnd>0? TimeFormat.formatTime(new Date(stats.sleepEnd)):"---");


            // Redraws the chart with the series and axes that were filled in the background pass.
            chartView.repaint();


            progressBar.setIndeterminate(false);
          } catch (IllegalStateException e) {
            // ignored
          } finally {
            loading.set(false);
          }
        }


        // Runs instead of onPostExecute after cancel, so the flag has to be cleared here too, or
        // no later load could start.
        @Override
        protected void onCancelled(SessionStats stats) {
          loading.set(false);
        }

        // Runs on the worker thread and writes points, X labels and axis ranges straight into the
        // chart's series and renderer.
        private SessionStats loadStatsInBackground(Date... date) {
          if (!isAdded()) return null;

          // Read once from DataAccess on the background thread and kept for later loads.
          if (userProfile == null) {
            userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
          }

          try {

            SessionStats stats = sessionService.getDayStats(date[0], true);



            DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());


            // min starts at Double.MAX_VALUE and max at 0, so the first key with a positive level
            // sets both. When a sleep span is known, they start from sleepStart and sleepEnd and
            // can only widen.
            double min = Double.MAX_VALUE;
            double max = 0;

            if (stats.sleepStart > 0) {
              min = stats.sleepStart;
              max = stats.sleepEnd;
            }

            boolean active = false;


            // Each entry maps a time to a level. Only light-zone entries inside the day become
            // points, and any other entry ends a run; the first such entry after a run gets an
            // HH:mm X label. For example, light entries at 01:00 and 01:05 followed by another
            // entry at 01:10 give a label at 01:10 and none at the light times.
            for (Map.Entry<Long, Integer> time : stats.levels.entrySet()) {

              Integer level = time.getValue();

              if (HeartRateZones.isLightZone(level) && stats.isInDay(time.getKey())) {

                double key = time.getKey();
                // Level 50 is plotted on the deep series and level 100 on the light series. The
                // other series, or both series for any other level, gets Double.MAX_VALUE at that
                // time, far above the Y maximum of 110, so at most one series shows a point at
                // each time.
                if (level == 50) {
                  deepSeries.add(key, Math.max(0, level - 0));


                  lightSeries.add(key, Double.MAX_VALUE);
                } else if (level == 100) {
                  lightSeries.add(key, Math.max(0, level - 0));

                  deepSeries.add(key, Double.MAX_VALUE);
                } else {

                  deepSeries.add(key, Double.MAX_VALUE);
                  lightSeries.add(key, Double.MAX_VALUE);
                }

                // Only positive levels widen the X range.
                if (level > 0) {
                  min = Math.min(min, key);
                  max = Math.max(max, key);
                  active = true;
                }
              } else {
                if (active) renderer.addXTextLabel(time.getKey(), timeFormatter.format(time.getKey()));

                active = false;


              }
            }

            // Both series share a fixed Y range of 0 to 110, which leaves room above the highest
            // plotted level of 100.
            renderer.setYAxisMin(0, lightSeriesIndex);
            renderer.setYAxisMax(110, lightSeriesIndex);
            renderer.setYAxisMin(0, deepSeriesIndex);
            renderer.setYAxisMax(110, deepSeriesIndex);

            // With a sleep span, the X axis runs from min to max. For example, sleepStart 23:00,
            // sleepEnd 07:00 and a positive light-zone point at 07:20 give 23:00 to 07:20, with
            // labels at 23:00 and 07:00. Without a sleep span, the axis covers the whole day from
            // dayStart to dayEnd.
            if (stats.sleepStart > 0) {
              renderer.setXAxisMin(min, lightSeriesIndex);
              renderer.setXAxisMax(max, lightSeriesIndex);
              renderer.setXAxisMin(min, deepSeriesIndex);
              renderer.setXAxisMax(max, deepSeriesIndex);

              renderer.addXTextLabel(stats.sleepStart, timeFormatter.format(stats.sleepStart));
              renderer.addXTextLabel(stats.sleepEnd, timeFormatter.format(stats.sleepEnd));


            } else {

              renderer.setXAxisMin(stats.dayStart, lightSeriesIndex);
              renderer.setXAxisMax(stats.dayEnd, lightSeriesIndex);
              renderer.setXAxisMin(stats.dayStart, deepSeriesIndex);
              renderer.setXAxisMax(stats.dayEnd, deepSeriesIndex);
            }

            return stats;
          } catch (Exception e) {
            // Failures are logged and null is returned, so onPostExecute leaves the views as they
            // are.
            Logs.logFormattedError(TAG, "Stats projection failed ", e);
            return null;
          }


        }
      }.executeOnExecutor(AppUtils.serialExecutor, date);
    }
  }

  /**
   * Opens the day plot activity with no extras; clicks on any other view id are ignored.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.floating_action_button_details:
        Intent intent = new Intent();
        intent.setClass(getActivity(), ActivityStatsDayPlotActivity.class);
        startActivity(intent);
        break;
    }
  }

}
