/*
 * Shows one day of activity and health statistics as a multi-axis line chart, with one series per
 * statistic type chosen in the "stats_day_plot_config" preference. buildChart reads that setting,
 * gives each enabled type a consecutive renderer index, and creates the chart, its series and
 * their Y axes. refreshPlot clears every series and runs a background task. That task fills the
 * series from the bound SessionService's day stats and from Nutrition rows for the same day, then
 * retitles the host and repaints. The day is held as milliseconds in dateMs, taken from the
 * fragment argument, and menu actions move it or open related screens. Loads wait until the
 * service is bound in onResume, and onPause cancels any load still running.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.ActivityStatsDayEditActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionsActivity;
import com.torrolix.and.gliderun.TrackSegmentDetailActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.Nutrition;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.StatType;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.fragment.dialog.StatsDayPlotConfigDialogFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.Toaster;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Displays per day activity statistics as a plot.
 */
public class ActivityStatsDayPlotFragment extends Fragment implements
    SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, ListFragmentCallbacks {
  protected static final String TAG = ActivityStatsDayPlotFragment.class.getSimpleName();

  private GraphicalView chartView;

  private XYMultipleSeriesRenderer renderer;

  private ServiceBinder<SessionService> sessionServiceHolder;

  private SwipeRefreshLayout refreshLayout;

  private AsyncTask<Date, Void, SessionStats> loadTask;

  /**
   * Milliseconds of the shown day, read from the fragment argument; null means dateAtDayOffset
   * falls back to the current time.
   */
  private Long dateMs;

  /**
   * Guard that lets only one load run at a time; refreshPlot sets it and onPostExecute or onPause
   * clears it.
   */
  private AtomicBoolean loading = new AtomicBoolean(false);

  /**
   * Number of records in the last loaded day stats; the sessions menu item shows an empty toast
   * instead of opening the list when it is zero.
   */
  private int recordCount;

  private FrameLayout plotContainer;

  /**
   * Loaded lazily on the first background load and then kept for the fragment's lifetime.
   */
  private PersonalProfile userProfile;

  /**
   * The initial values of these flags are overwritten by buildChart, which runs in onCreateView
   * before any load.
   */
  private boolean showIntensity;

  private boolean showActive = true;

  private boolean showSedentary = true;

  private boolean showSleep;

  private boolean showTracked = true;

  private boolean showSteps = true;

  private boolean showHeartRate = true;

  private boolean showHydration = true;

  private boolean showCalories = true;

  private boolean showGlucose;

  private boolean showTemperature;

  private boolean showSystolic;

  private boolean showDiastolic;

  /**
   * Series created by buildChart for enabled types only; a type that was never enabled stays null,
   * so refreshPlot checks each one before clearing.
   */
  private XYSeries intensitySeries;

  private XYSeries diastolicSeries;

  private XYSeries systolicSeries;

  private XYSeries temperatureSeries;

  private XYSeries glucoseSeries;

  private XYSeries caloriesSeries;

  private XYSeries hydrationSeries;

  private XYSeries stepsSeries;

  private XYSeries heartRateSeries;

  private XYSeries trackedSeries;

  private XYSeries sleepSeries;

  private XYSeries sedentarySeries;

  private XYSeries activeSeries;

  /**
   * Renderer slot of each series, numbered 0, 1, 2 ... over the enabled types only; the value for
   * a disabled type is stale and is read only behind its show flag.
   */
  private int intensityIndex;

  private int diastolicIndex;

  private int systolicIndex;

  private int temperatureIndex;

  private int glucoseIndex;

  private int caloriesIndex;

  private int hydrationIndex;

  private int stepsIndex;

  private int heartRateIndex;

  private int trackedIndex;

  private int sleepIndex;

  private int sedentaryIndex;

  private int activeIndex;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Lets this fragment contribute items such as refresh, previous and next day to the options
    // menu handled below.
    setHasOptionsMenu(true);

    View rootView =
        inflater.inflate(R.layout.fragment_activity_stats_day_plot, container, false);

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
    refreshLayout.setOnRefreshListener(this);

    plotContainer = (FrameLayout) rootView.findViewById(R.id.plot_container);

    // Must follow the plotContainer lookup, because buildChart adds the new chart view into that
    // container.
    buildChart();

    // Reads the day once here; refreshPlot and onDataRefreshed read the same argument again later.
    dateMs = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);

    return rootView;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case R.id.action_stats_refresh: {
      // Shows the spinner at once, before reloadSessions, which does nothing if the service is not
      // yet bound.
      refreshLayout.setRefreshing(true);
      reloadSessions();

      return true;
    }
    case R.id.action_track_points_period: {
      // Looks up the track segment that covers the start of the shown day and opens its detail
      // screen; nothing opens if there is no segment for that day.
      TrackActivity activity = DataAccess.getInstance().getOrCreateGlobalActivity();
      TrackSegment track = DataAccess.getSegmentForDate(activity, dateAtDayOffset(0));
      if (track != null) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), TrackSegmentDetailActivity.class);
        ArgumentReader.putIntegerExtra(intent, "com.torrolix.and.gliderun.track_segment_id", track.id);
        startActivity(intent);
      }
      return true;
    }
    case R.id.action_sessions_period: {
      // Uses the count from the most recent successful load, so before any load finishes it is
      // zero and only the toast appears.
      if (recordCount == 0) {
        Toaster.showToast(R.string.general_empty);
      } else {
        Date startOfDay = dateAtDayOffset(0);

        // Passes both bounds as Date extras, so the sessions screen lists the range from midnight
        // to the end of that same day.
        Date endOfDay =
            TimeFormat.endOfPeriod(startOfDay.getTime(), PeriodSpan.day);
        Intent intent = new Intent();
        intent.setClass(getActivity(), SessionsActivity.class);
        intent.putExtra("com.torrolix.and.gliderun.period_start", startOfDay);
        intent.putExtra("com.torrolix.and.gliderun.period_end", endOfDay);
        startActivity(intent);
      }
      return true;
    }

    case R.id.action_stats_day_edit: {
      Intent intent = new Intent();
      intent.setClass(getActivity(), ActivityStatsDayEditActivity.class);
      // Takes the stats id from the host activity through PropertyStore rather than from dateMs,
      // so the host must implement that interface for this item.
      ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", (Long) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.stats_id"));
      startActivity(intent);
      return true;
    }
    case R.id.action_stats_prev: {
      // Stores the previous day in the host's property store only when the host supports it and
      // the service is bound; refreshPlot is called in any case.
      if (getActivity() instanceof PropertyStore) {
        SessionService sessionService = sessionServiceHolder.service;
        if (sessionService != null) {
          Date date = dateAtDayOffset(-1);
          ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.stats_id", Long.valueOf(date.getTime()));
        }
      }
      // refreshPlot re-reads dateMs from the fragment argument, so the day shown after this step
      // follows that argument, not the value just stored.
      refreshPlot();
      return true;
    }
    case R.id.action_stats_next: {
      if (getActivity() instanceof PropertyStore) {
        SessionService sessionService = sessionServiceHolder.service;
        if (sessionService != null) {
          Date date = dateAtDayOffset(1);
          ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.stats_id", Long.valueOf(date.getTime()));
        }
      }
      refreshPlot();
      return true;
    }
    case R.id.action_stats_day_plot_config: {
      // The dialog edits the plot configuration preference; saving it reaches
      // onSharedPreferenceChanged, which rebuilds the chart.
      final StatsDayPlotConfigDialogFragment dialog = new StatsDayPlotConfigDialogFragment();
      dialog.show(getActivity().getSupportFragmentManager(), StatsDayPlotConfigDialogFragment.TAG);

      return true;
    }

    default:
      break;
    }

    return super.onOptionsItemSelected(item);

  }

  /**
   * Asks the service to drop its cached stats for the shown day before reloading, so the swipe
   * refresh and the refresh menu item fetch fresh numbers; without a bound service it does
   * nothing.
   */
  private void reloadSessions() {
    SessionService sessionService = sessionServiceHolder.service;
    if (sessionService != null) {
      Date day = dateAtDayOffset(0);
      sessionService.invalidateStats(day, true, false, false, false);
      refreshPlot();
    }
  }

  private void buildChart() {
    // Removes the previous chart so that a rebuild after a configuration change does not stack two
    // charts in the container.
    if (chartView != null) {
      plotContainer.removeView(chartView);
    }

    // The configuration is one string; each type is enabled when its StatType name occurs anywhere
    // in it, found by substring match.
    String plotConfiguration =
        AppSettings.getPreferences().getString("stats_day_plot_config",
            AppSettings.DEFAULT_STATS_DAY_PLOT_CONFIG);

    showIntensity = plotConfiguration.contains(StatType.activity_intensity.toString());
    showSleep = plotConfiguration.contains(StatType.activity_state_sleep.toString());
    showSedentary = plotConfiguration.contains(StatType.activity_state_sedentary.toString());
    showActive = plotConfiguration.contains(StatType.activity_state_active.toString());
    showTracked = plotConfiguration.contains(StatType.activity_tracked.toString());
    showHeartRate = plotConfiguration.contains(StatType.heart_rate.toString());
    showSteps = plotConfiguration.contains(StatType.pedometer_step.toString());
    showHydration = plotConfiguration.contains(StatType.hydration_in.toString());
    showCalories = plotConfiguration.contains(StatType.calories_in.toString());
    showGlucose = plotConfiguration.contains(StatType.glucose.toString());
    showTemperature = plotConfiguration.contains(StatType.temperature.toString());
    showDiastolic = plotConfiguration.contains(StatType.blood_pressure_diastolic.toString());
    showSystolic = plotConfiguration.contains(StatType.blood_pressure_systolic.toString());

    // Gives enabled types consecutive slots in a fixed order; for example, with only sedentary,
    // tracked and steps enabled they get 0, 1 and 2, and index ends at 3, the number of series.
    int index = 0;
    if (showActive) {
      activeIndex = index;
      index++;
    }
    if (showSedentary) {
      sedentaryIndex = index;
      index++;
    }
    if (showSleep) {
      sleepIndex = index;
      index++;
    }
    if (showTracked) {
      trackedIndex = index;
      index++;
    }
    if (showHeartRate) {
      heartRateIndex = index;
      index++;
    }
    if (showSteps) {
      stepsIndex = index;
      index++;
    }
    if (showHydration) {
      hydrationIndex = index;
      index++;
    }
    if (showCalories) {
      caloriesIndex = index;
      index++;
    }
    if (showGlucose) {
      glucoseIndex = index;
      index++;
    }
    if (showTemperature) {
      temperatureIndex = index;
      index++;
    }
    if (showDiastolic) {
      diastolicIndex = index;
      index++;
    }
    if (showSystolic) {
      systolicIndex = index;
      index++;
    }
    if (showIntensity) {
      intensityIndex = index;
      index++;
    }

    // Number of left side axes placed so far; each further one is shifted by 50
    int pointIndex = 1;
    XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

    // The renderer is sized by the number of enabled series, so each index assigned above must
    // stay below index.
    renderer = new XYMultipleSeriesRenderer(index);
    ChartStyles.applyBaseStyle(renderer, getActivity());
    ChartStyles.applyChartDefaults(renderer, getActivity());
    ChartStyles.applyScrolling(renderer, true, getActivity());

    renderer.setXLabelFormat(TimeFormat.timeOfDayFormat());
    renderer.setShowGridY(true);
    renderer.setPointSize(1);
    renderer.setPanEnabled(true);

    renderer.setClickEnabled(true);
    renderer.setZoomButtonsVisible(false);
    renderer.setInScroll(true);
    renderer.setZoomEnabled(true);

    LineChart chart = new LineChart(dataset, renderer);

    // Subclasses GraphicalView only to override touch handling, which passes every event straight
    // to the default behavior.
    chartView = new GraphicalView(getActivity(), chart) {
      @Override
      public final boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
      }
    };

    // The view is added before the series are created, and the series fill the same dataset and
    // renderer the chart already holds.
    plotContainer.addView(chartView);

    // The four state and tracked series are point series with right-aligned axes at offset 0; the
    // remaining value series below share the left side.
    if (showActive) {
      activeSeries =
          ChartStyles.createPointSeries(activeIndex, StatType.activity_state_active.key, false, Paint.Align.RIGHT, 0, null, dataset, renderer,
              getActivity(), false);
    }

    if (showSedentary) {
      sedentarySeries =
          ChartStyles.createPointSeries(sedentaryIndex, StatType.activity_state_sedentary.key, false, Paint.Align.RIGHT, 0, null, dataset, renderer, getActivity(), false);
    }
    if (showSleep) {
      sleepSeries =
          ChartStyles.createPointSeries(sleepIndex, StatType.activity_state_sleep.key, false, Paint.Align.RIGHT, 0, null, dataset, renderer, getActivity(), false);
    }
    if (showTracked) {
      trackedSeries =
          ChartStyles.createPointSeries(trackedIndex, StatType.activity_tracked.key, false, Paint.Align.RIGHT, 0, null, dataset, renderer, getActivity(), false);
    }
    if (showHeartRate) {
      heartRateSeries =
          ChartStyles.createStyledSeries(heartRateIndex, StatType.heart_rate.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.DIAMOND);
      // Heart rate, when shown, takes the left axis at offset 0, and pointIndex starts at 1 so the
      // next left axis is shifted.
      renderer.setYAxisOffset(0, heartRateIndex);
    } else {
      // Without heart rate, the first left axis among steps through systolic takes offset 0
      // instead; for example, steps then gets 0 and hydration gets -50, instead of -50 and -100.
      pointIndex = 0;
    }
    if (showSteps) {
      stepsSeries =
          ChartStyles.createStyledSeries(stepsIndex, StatType.pedometer_step.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.CIRCLE);
      // Each left axis is shifted 50 further out than the previous one, so with heart rate, steps
      // and calories shown the offsets are 0, -50 and -100.
      renderer.setYAxisOffset(-50 * pointIndex, stepsIndex);
      pointIndex++;
    }
    if (showHydration) {
      hydrationSeries =
          ChartStyles.createStyledSeries(hydrationIndex, StatType.hydration_in.key, Paint.Align.LEFT, MeasureUnit.numberFormat(MeasureUnit.getPreferred()), dataset, renderer, getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, hydrationIndex);
      pointIndex++;
    }
    if (showCalories) {
      caloriesSeries =
          ChartStyles.createStyledSeries(caloriesIndex, StatType.calories_in.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, caloriesIndex);
      pointIndex++;
    }
    if (showGlucose) {
      glucoseSeries =
          ChartStyles.createStyledSeries(glucoseIndex, StatType.glucose.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, glucoseIndex);
      pointIndex++;
    }
    if (showTemperature) {
      temperatureSeries =
          ChartStyles.createStyledSeries(temperatureIndex, StatType.temperature.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, temperatureIndex);
      pointIndex++;
    }
    if (showDiastolic) {
      diastolicSeries =
          ChartStyles.createStyledSeries(diastolicIndex, StatType.blood_pressure_diastolic.key, Paint.Align.LEFT, null, dataset, renderer,
              getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, diastolicIndex);
      pointIndex++;
    }
    if (showSystolic) {
      systolicSeries =
          ChartStyles.createStyledSeries(systolicIndex, StatType.blood_pressure_systolic.key, Paint.Align.LEFT, null, dataset, renderer, getActivity(), PointStyle.CIRCLE);
      renderer.setYAxisOffset(-50 * pointIndex, systolicIndex);
      pointIndex++;
    }

    // Intensity gets a left axis placed after all other left axes, at -50 times the number already
    // placed.
    if (showIntensity) {
      intensitySeries =
          ChartStyles.createPointSeries(intensityIndex, StatType.activity_intensity.key, true, Paint.Align.LEFT, -50 * pointIndex, null, dataset, renderer, getActivity(), false);
    }

  }

  @Override
  public void onPause() {
    super.onPause();
    
    // AsyncTask does not call onPostExecute for a cancelled task, so the flag and spinner are
    // reset here; otherwise later refreshPlot calls would be ignored.
    if (loadTask != null) {
      loadTask.cancel(true);
      loading.set(false);
      refreshLayout.setRefreshing(false);
    }
    AppSettings.unregisterListener(this);
    // Unbinding pairs with the new binder made in each onResume; after this, refreshPlot returns
    // early because the service is no longer available.
    sessionServiceHolder.unbind(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();
    AppSettings.registerListener(this);

    // A fresh binder is created on each resume, and the first load waits for onServiceBound
    // because refreshPlot needs the service.
    sessionServiceHolder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
      @Override
      public final void onServiceConnected(SessionService service) {
        super.onServiceConnected(service);
      }

      @Override
      public final void onServiceBound(SessionService service) {
        refreshPlot();
      }
    };
  }

  @Override
  public final void onDataRefreshed() {
    // Reloads only when the fragment is attached and the argument now names a different non-null
    // day, so repeated notifications for the same day do not start extra loads.
    if (isAdded()) {
      Long ms = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);
      if (ms != null && !ms.equals(dateMs)) {
        dateMs = ms;
        refreshPlot();
      }
    }
  }

  @Override
  public final void onDataCleared() {
  }

  @Override
  public void onStart() {

    super.onStart();
  }

  @Override
  public void onStop() {

    super.onStop();
  }

  public final void refreshPlot() {
    // Returns early when detached or when the service is not bound yet; onServiceBound calls this
    // again once binding completes.
    if (!isAdded()) {
      return;
    }
    final SessionService sessionService = sessionServiceHolder.service;
    if (sessionService == null){
      return;
    }
    // Re-reads the day on every refresh, so a changed argument is picked up before dateAtDayOffset
    // is used below.
    dateMs = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);

    // Only the caller that switches the flag from false to true starts a load; a call made while a
    // load is running is dropped, not queued.
    if (loading.compareAndSet(false, true)) {
      refreshLayout.setRefreshing(true);

      // Clears the old points before the task adds new ones, so values from the previous day do
      // not remain in the chart.
      if (activeSeries != null) {
        activeSeries.clear();
      }
      if (sedentarySeries != null) {
        sedentarySeries.clear();
      }
      if (sleepSeries != null) {
        sleepSeries.clear();
      }
      if (trackedSeries != null) {
        trackedSeries.clear();
      }
      if (heartRateSeries != null) {
        heartRateSeries.clear();
      }
      if (stepsSeries != null) {
        stepsSeries.clear();
      }
      if (caloriesSeries != null) {
        caloriesSeries.clear();
      }
      if (glucoseSeries != null) {
        glucoseSeries.clear();
      }
      if (temperatureSeries != null) {
        temperatureSeries.clear();
      }
      if (diastolicSeries != null) {
        diastolicSeries.clear();
      }
      if (systolicSeries != null) {
        systolicSeries.clear();
      }
      if (hydrationSeries != null) {
        hydrationSeries.clear();
      }
      if (intensitySeries != null) {
        intensitySeries.clear();
      }

      // The start of the day is computed here on the main thread and passed to the task as
      // params[0].
      Date date = dateAtDayOffset(0);
      loadTask = new AsyncTask<Date, Void, SessionStats>() {
        @Override
        protected SessionStats doInBackground(Date... params) {
          getActivity();
          if (!isAdded()){
            return null;
          }
          // Both the profile and the stats are read on the background thread, and the day stats
          // come from the service already captured in sessionService.
          if (userProfile == null) {
            userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
          }

          SessionStats stats;
          try {
            // Passes true as the second argument to getDayStats; stats.dayStart and stats.dayEnd
            // then set the X range of every shown series.
            stats = sessionService.getDayStats(params[0], true);
            renderer.clearXTextLabels();

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(stats.dayStart);
            while (cal.getTime().before(new Date(stats.dayEnd))) {
              cal.add(Calendar.HOUR_OF_DAY, 1);
            }

            // Active, sedentary and sleep all read the same levels map and keep only entries in
            // the hard, moderate or light heart rate zone of HeartRateZones; an entry outside all
            // three zones is drawn by none of them.
            if (showActive) {
              for (Map.Entry<Long, Integer> s : stats.levels.entrySet()) {
                int value = s.getValue();
                if (HeartRateZones.isHardZone(value)) {
                  // Shift the level into a small fixed range
                  activeSeries.add(s.getKey().doubleValue(), Math.max(0, value - 200));
                }

              }

              // Each state series gets a fixed Y range of 0 to 110; for example, a level of 250
              // drawn by the active series lands at 50, and any level at or below 200 is clamped
              // to 0.
              renderer.setXAxisMin(stats.dayStart, activeIndex);
              renderer.setXAxisMax(stats.dayEnd, activeIndex);
              renderer.setYAxisMin(0, activeIndex);
              renderer.setYAxisMax(110, activeIndex);
            }

            if (showSedentary) {
              for (Map.Entry<Long, Integer> s : stats.levels.entrySet()) {
                int value = s.getValue();
                if (HeartRateZones.isModerateZone(value)) {
                  // Shift the level into a small fixed range
                  sedentarySeries.add(s.getKey().doubleValue(), Math.max(0, value - 100));
                }
              }
              renderer.setXAxisMin(stats.dayStart, sedentaryIndex);
              renderer.setXAxisMax(stats.dayEnd, sedentaryIndex);
              renderer.setYAxisMin(0, sedentaryIndex);
              renderer.setYAxisMax(110, sedentaryIndex);
            }

            if (showSleep) {
              for (Map.Entry<Long, Integer> s : stats.levels.entrySet()) {
                int value = s.getValue();
                if (HeartRateZones.isLightZone(value)) {
                  sleepSeries.add(s.getKey().doubleValue(), Math.max(0, value - 0));
                }
              }
              renderer.setXAxisMin(stats.dayStart, sleepIndex);
              renderer.setXAxisMax(stats.dayEnd, sleepIndex);
              renderer.setYAxisMin(0, sleepIndex);
              renderer.setYAxisMax(110, sleepIndex);
            }

            if (showTracked) {
              for (Map.Entry<Long, Integer> s : stats.tracks.entrySet()) {
                int value = s.getValue();
                trackedSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, trackedIndex);
              renderer.setXAxisMax(stats.dayEnd, trackedIndex);
              // Tracked and heart rate only raise their Y maximum, to at least 100 and 250; the
              // glucose, temperature and pressure blocks below do the same with 250.
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(trackedIndex), 100d), trackedIndex);
            }

            if (showHeartRate) {
              for (Map.Entry<Long, Integer> s : stats.heartRates.entrySet()) {
                int value = s.getValue();
                heartRateSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, heartRateIndex);
              renderer.setXAxisMax(stats.dayEnd, heartRateIndex);
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(heartRateIndex), 250d), heartRateIndex);
            }

            if (showGlucose) {
              for (Map.Entry<Long, Double> s : stats.glucose.entrySet()) {
                double value = s.getValue();
                glucoseSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, glucoseIndex);
              renderer.setXAxisMax(stats.dayEnd, glucoseIndex);
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(glucoseIndex), 250d), glucoseIndex);
            }
            if (showTemperature) {
              for (Map.Entry<Long, Double> s : stats.temperatures.entrySet()) {
                double value = s.getValue();
                temperatureSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, temperatureIndex);
              renderer.setXAxisMax(stats.dayEnd, temperatureIndex);
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(temperatureIndex), 250d), temperatureIndex);
            }
            if (showDiastolic) {
              for (Map.Entry<Long, Double> s : stats.bloodPressureDia.entrySet()) {
                double value = s.getValue();
                diastolicSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, diastolicIndex);
              renderer.setXAxisMax(stats.dayEnd, diastolicIndex);
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(diastolicIndex), 250d), diastolicIndex);
            }
            if (showSystolic) {
              for (Map.Entry<Long, Double> s : stats.bloodPressureSys.entrySet()) {
                double value = s.getValue();
                systolicSeries.add(s.getKey().doubleValue(), value);
              }
              renderer.setXAxisMin(stats.dayStart, systolicIndex);
              renderer.setXAxisMax(stats.dayEnd, systolicIndex);
              renderer.setYAxisMax(Math.max(renderer.getYAxisMax(systolicIndex), 250d), systolicIndex);
            }

            if (showSteps) {
              for (Map.Entry<Long, Integer> s : stats.steps.entrySet()) {
                Integer i = s.getValue();
                // Null and zero step counts are skipped, so only positive counts appear.
                if (i != null && i.intValue() > 0) {
                  stepsSeries.add(s.getKey().doubleValue(), i);
                  // The steps axis grows to the largest count seen; since the renderer is reused,
                  // the maximum is not lowered by a later day with fewer steps until buildChart
                  // makes a new renderer.
                  renderer.setYAxisMax(Math.max(renderer.getYAxisMax(stepsIndex), i), stepsIndex);
                }
              }
              renderer.setXAxisMin(stats.dayStart, stepsIndex);
              renderer.setXAxisMax(stats.dayEnd, stepsIndex);
            }

            if (showIntensity) {
              for (Map.Entry<Long, Integer> s : stats.samples.entrySet()) {
                intensitySeries.add(s.getKey().doubleValue(), s.getValue());
                // Intensity adds every sample and raises its Y maximum to the largest value in the
                // same way.
                renderer.setYAxisMax(Math.max(renderer.getYAxisMax(intensityIndex), s.getValue()), intensityIndex);
              }
              renderer.setXAxisMin(stats.dayStart, intensityIndex);
              renderer.setXAxisMax(stats.dayEnd, intensityIndex);
            }

            // Calories and hydration come from Nutrition rows, not from the session stats, so one
            // query serves both when either is shown.
            if (showCalories || showHydration) {
              try {
                RuntimeExceptionDao<Nutrition, Integer> nutritionDao = DataAccess.getInstance().database.getDao(Nutrition.class);

                // Selects rows whose "name" column lies between dayStart and dayEnd, with both
                // bounds inclusive.
                CloseableIterator<Nutrition> nutritionIterator =
                    nutritionDao.queryBuilder().where().ge("name", new Date(stats.dayStart)).and()
                        .le("name", new Date(stats.dayEnd)).iterator();

                try {
                  while (nutritionIterator.hasNext()) {
                    Nutrition nutrition = nutritionIterator.next();

                    if (showCalories && nutrition.calories > 0) {
                      caloriesSeries.add(nutrition.date.getTime(), nutrition.calories);
                      renderer.setYAxisMax(Math.max(renderer.getYAxisMax(caloriesIndex), nutrition.calories), caloriesIndex);
                    }

                    if (showHydration && nutrition.water > 0) {
                      hydrationSeries.add(nutrition.date.getTime(), nutrition.water);
                      renderer.setYAxisMax(Math.max(renderer.getYAxisMax(hydrationIndex), nutrition.water), hydrationIndex);
                    }
                  }
                } finally {
                  // Closing in finally releases the database iterator even when reading a row
                  // throws.
                  nutritionIterator.closeQuietly();
                }
              } catch (SQLException e) {
                throw new RuntimeException();
              }

              if (showCalories) {
                renderer.setXAxisMin(stats.dayStart, caloriesIndex);
                renderer.setXAxisMax(stats.dayEnd, caloriesIndex);
              }
              if (showHydration) {
                renderer.setXAxisMin(stats.dayStart, hydrationIndex);
                renderer.setXAxisMax(stats.dayEnd, hydrationIndex);
              }
            }
          } catch (IllegalStateException e) {
            // An IllegalStateException from the stats work is treated as no result; onPostExecute
            // then keeps the old title and count but still stops the spinner.
            stats = null;
          }
          return stats;
        }

        @Override
        protected void onPostExecute(SessionStats stats) {
          if (stats != null) {
            // recordCount is updated only after a successful load and is then used by the sessions
            // menu item.
            recordCount = stats.recordCount();

            // Titles the host with the loaded day; the cast requires the host activity to
            // implement NavigationHost.
            String date = TimeFormat.formatDate(new Date(stats.dayStart));
            ((NavigationHost) getActivity()).setTitle(date);

            chartView.repaint();
          }
          // Both steps run even when stats is null, so a failed load does not leave the spinner
          // showing or block later refreshes.
          refreshLayout.setRefreshing(false);
          loading.set(false);

        }

      };
      // Runs on the app's serial executor, so this load and other tasks on that executor run one
      // at a time.
      loadTask.executeOnExecutor(AppUtils.serialExecutor, date);
    }
  }

  private Date dateAtDayOffset(int shift) {
    // Normalises to the start of the day through DaySummary, then moves by whole days; for
    // example, a time in the afternoon with shift -1 gives midnight of the day before, and
    // Calendar carries the move across month and year ends.
    Date day = dateMs == null ? new Date() : new Date(dateMs.longValue());
    Calendar daycal = DaySummary.startOfDay(day);
    daycal.add(Calendar.DAY_OF_YEAR, shift);
    day = daycal.getTime();
    return day;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Reacts only to the plot configuration and the detailed time period setting; all other
    // preference changes are ignored.
    if ("stats_day_plot_config".equals(key)
        || "track_global_stats_detailed_time_period".equals(key)) {
      // Holds the load flag during the rebuild so no load starts while the series and renderer are
      // replaced.
      loading.set(true);
      buildChart();
      loading.set(false);
      // The rebuilt series start empty, so a reload is needed to show data with the new
      // configuration.
      refreshPlot();
    }
  }

  @Override
  public void onRefresh() {
    // Swipe refresh takes the same path as the refresh menu item, minus the explicit spinner call,
    // because SwipeRefreshLayout shows its spinner itself.
    reloadSessions();
  }

}
