/*
 * Shows per-period health and activity totals as a selectable bar chart: active time, sleep,
 * steps, calories burned, weight, calories taken in and hydration, each as its own series.
 * Subclasses decide how a summary is loaded, which date each offset maps to, how to reload and
 * which span the menus use. onCreateView builds the chart, onResume creates a session-service
 * binder whose bound callback starts the first load, and refreshData hands work to an AsyncTask
 * that fills the series and axes off the UI thread, then repaints in onPostExecute. The shared
 * loading flag lets only one load start at a time, and a change to the plot or grouping preference
 * rebuilds the chart and loads again. Menu items step between periods or open list screens for the
 * shown period, and tapping a bar opens a detail screen for that bar's date.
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

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.ActivityStatsDayPlotActivity;
import com.torrolix.and.gliderun.ActivityStatsMonthActivity;
import com.torrolix.and.gliderun.ActivityStatsWeekActivity;
import com.torrolix.and.gliderun.HealthMeasurementListActivity;
import com.torrolix.and.gliderun.NutritionListActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionsActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.SummaryType;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.fragment.dialog.StatsPeriodPlotConfigDialogFragment;
import com.torrolix.and.gliderun.view.fragment.dialog.TimePeriodGroupConfigDialogFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.Toaster;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.SelectableBarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public abstract class ActivityStatsPeriodPlotFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, SwipeRefreshLayout.OnRefreshListener, ListFragmentCallbacks {
    /**
     * Read by createDateFormat, the bar-tap handler and the active/sleep y-axis floor; the menu
     * handlers take their span from getPeriod() instead, so the two are separate sources of the
     * period.
     */
    public PeriodSpan period = PeriodSpan.day;

    protected static final String TAG = ActivityStatsPeriodPlotFragment.class.getSimpleName();
    /**
     * Set by refreshData when a load starts and also held true while onSharedPreferenceChanged
     * rebuilds the chart.
     */
    protected AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Replaced by a new holder on each onResume and unbound in onPause; its service field is
     * checked for null before loading or stepping between periods.
     */
    protected ServiceBinder<SessionService> sessionServiceHolder;

    /**
     * Recomputed by setupChart from the plot config string and read by the background load to
     * decide which series to fill.
     */
    private boolean activeEnabled = true;
    private boolean sleepEnabled = true;
    private boolean stepsEnabled = true;
    private boolean weightEnabled = true;
    private boolean caloriesEnabled = true;
    private boolean caloriesInEnabled = true;
    private boolean hydrationEnabled = true;

    /**
     * Renderer slot of each enabled series, given in the fixed order active, sleep, calories,
     * steps, weight, calories in, hydration; a slot means something only while its flag is true.
     * With only sleep and steps enabled, sleep gets 0 and steps gets 1.
     */
    private int activeSeriesIndex;
    private int sleepSeriesIndex;
    private int stepsSeriesIndex;
    private int weightSeriesIndex;
    private int caloriesSeriesIndex;
    private int caloriesInSeriesIndex;
    private int hydrationSeriesIndex;

    /**
     * Session count of the last summary passed to applyStats; it stays 0 until the first load
     * finishes.
     */
    private int sessionCount;
    /**
     * Most recently started load, kept so onPause can cancel it.
     */
    private AsyncTask<Date, Integer, PeriodSummary> loadTask;
    GraphicalView chartView;
    /**
     * Each series is created by setupChart and kept in its field even after a later config
     * disables it; refreshData clears every non-null one.
     */
    private XYSeries activeSeries;
    private XYSeries sleepSeries;
    private XYSeries stepsSeries;
    private XYSeries weightSeries;
    private XYSeries caloriesSeries;
    private XYSeries caloriesInSeries;
    private XYSeries hydrationSeries;

    private FrameLayout plotContainer;
    /**
     * Rebuilt by setupChart, then changed from the background thread during a load (text labels
     * and axis ranges).
     */
    private XYMultipleSeriesRenderer plotRenderer;

    private PersonalProfile userProfile;
    /**
     * Last stats_id argument seen, compared in onDataRefreshed to tell whether the shown period
     * changed.
     */
    protected Long statsId;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onRefresh() {
        // The swipe gesture leaves the work to the subclass's reload.
        reload();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stats_period_plot_config: {
                StatsPeriodPlotConfigDialogFragment fragmento = new StatsPeriodPlotConfigDialogFragment();
                fragmento.show(getActivity().getSupportFragmentManager(), StatsPeriodPlotConfigDialogFragment.TAG);
                return true;
            }
            case R.id.action_stats_period_time_group_config: {
                TimePeriodGroupConfigDialogFragment fragmento = new TimePeriodGroupConfigDialogFragment();
                // This is one of the two keys onSharedPreferenceChanged reacts to, so a value
                // stored under it rebuilds the chart and loads again.
                fragmento.groupPrefKey = "stats_period_time_period_group";
                fragmento.show(getActivity().getSupportFragmentManager(), TimePeriodGroupConfigDialogFragment.logTag);
                return true;
            }
            case R.id.action_stats_refresh: {
                // Shows the spinner right away, before the subclass's reload runs.
                swipeRefresh.setRefreshing(true);
                reload();
                return true;
            }
            case R.id.action_stats_next: {
                // Stores the start of the next period as stats_id on the host activity.
                // refreshData runs in either case, and startLoading reads stats_id again through
                // ArgumentReader before working out the load date. With no service, refreshData
                // returns early as well.
                if (getActivity() instanceof PropertyStore && sessionServiceHolder.service != null) {
                    Date periodStart = periodDateAt(1);
                    PropertyStore ps = (PropertyStore) getActivity();
                    ps.setValue("com.torrolix.and.gliderun.stats_id", periodStart.getTime());
                }
                refreshData();
                return true;
            }
            case R.id.action_stats_prev: {
                if (getActivity() instanceof PropertyStore && sessionServiceHolder.service != null) {
                    Date periodStart = periodDateAt(-1);
                    PropertyStore ps = (PropertyStore) getActivity();
                    ps.setValue("com.torrolix.and.gliderun.stats_id", periodStart.getTime());
                }
                refreshData();
                return true;
            }
            case R.id.action_sessions_period: {
                // A count of zero, which also holds before any load has finished, shows the empty
                // toast instead of opening the session list.
                if (sessionCount == 0) {
                    Toaster.showToast(R.string.general_empty);
                } else {
                    // The range runs from the start given by periodDateAt(0) to
                    // TimeFormat.endOfPeriod for getPeriod(), and it is passed as two Date extras;
                    // the two list screens below get the same range without the empty check.
                    Date periodStart = periodDateAt(0);
                    Date periodEnd = TimeFormat.endOfPeriod(periodStart.getTime(), getPeriod());
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SessionsActivity.class);
                    intent.putExtra("com.torrolix.and.gliderun.period_start", periodStart);
                    intent.putExtra("com.torrolix.and.gliderun.period_end", periodEnd);
                    startActivity(intent);
                }
                return true;
            }
            case R.id.action_health_measurements: {
                Date periodStart = periodDateAt(0);
                Date periodEnd = TimeFormat.endOfPeriod(periodStart.getTime(), getPeriod());
                Intent intent = new Intent();
                intent.setClass(getActivity(), HealthMeasurementListActivity.class);
                intent.putExtra("com.torrolix.and.gliderun.period_start", periodStart);
                intent.putExtra("com.torrolix.and.gliderun.period_end", periodEnd);
                startActivity(intent);
                return true;
            }
            case R.id.action_nutrition_hydrations: {
                Date periodStart = periodDateAt(0);
                Date periodEnd = TimeFormat.endOfPeriod(periodStart.getTime(), getPeriod());
                Intent intent = new Intent();
                intent.setClass(getActivity(), NutritionListActivity.class);
                intent.putExtra("com.torrolix.and.gliderun.period_start", periodStart);
                intent.putExtra("com.torrolix.and.gliderun.period_end", periodEnd);
                startActivity(intent);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Builds the bar label pattern for the current period: week number, abbreviated month name,
     * four-digit year, or day/month for day and any other span. A new instance is returned on each
     * call, and this matters because the background load formats with it and SimpleDateFormat is
     * not thread-safe.
     */
    public SimpleDateFormat createDateFormat() {
        switch (period) {
            case week: {
                return new SimpleDateFormat("ww", Locale.getDefault());
            }
            case month: {
                return new SimpleDateFormat("MMM", Locale.getDefault());
            }
            case year: {
                return new SimpleDateFormat("yyyy", Locale.getDefault());
            }
            default: {
                return new SimpleDateFormat("dd/MM", Locale.getDefault());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        // The layout must provide swiperefresh and plot_container, and plotContainer has to be set
        // before setupChart adds the chart view to it.
        View view = inflater.inflate(R.layout.fragment_activity_stats_period_plot, container, false);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(this);
        plotContainer = (FrameLayout) view.findViewById(R.id.plot_container);
        // Reading the argument here gives onDataRefreshed a value to compare against.
        statsId = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);

        setupChart();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling with interrupt means AsyncTask will not call onPostExecute for that task, so
        // the loading flag is released here instead; without this the next refreshData after
        // resume would find the flag set and skip loading.
        swipeRefresh.setRefreshing(false);
        AppSettings.unregisterListener(this);
        if (loadTask != null) {
            loadTask.cancel(true);
            loading.set(false);
        }
        // onResume creates a new holder, so each resume is matched by one unbind here.
        sessionServiceHolder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.registerListener(this);
        // The profile is read again on every resume; the background load uses it to gate the
        // weight series and in stats.recalculate.
        userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
        sessionServiceHolder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceConnected(SessionService service) {
                super.onServiceConnected(service);
            }

            @Override
            public void onServiceBound(SessionService service) {
                refreshData();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the plot-series config and the time grouping keys matter here; the chart is rebuilt
        // because the set of series and their renderer slots depend on the config.
        if ("stats_period_plot_config".equals(key) || "stats_period_time_period_group".equals(key)) {
            loading.set(true);
            setupChart();
            loading.set(false);
            refreshData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupChart() {
        // Counts the enabled series so the renderer can be sized to match.
        int series = 0;
        // Each rebuild makes a new dataset, renderer and view, so the previous view is removed
        // from the container first.
        if (chartView != null) {
            plotContainer.removeView(chartView);
        }
        XYMultipleSeriesDataset chartDataset = new XYMultipleSeriesDataset();

        // A series is enabled when the config string contains its SummaryType name, so the
        // string's format and order don't matter.
        String plotConfig = AppSettings.getPreferences().getString("stats_period_plot_config", AppSettings.DEFAULT_STATS_PERIOD_PLOT_CONFIG);
        activeEnabled = plotConfig.contains(SummaryType.activity_state_active.toString());
        sleepEnabled = plotConfig.contains(SummaryType.activity_state_sleep.toString());
        caloriesEnabled = plotConfig.contains(SummaryType.calories.toString());
        stepsEnabled = plotConfig.contains(SummaryType.pedometer_step.toString());
        weightEnabled = plotConfig.contains(SummaryType.weight.toString());
        caloriesInEnabled = plotConfig.contains(SummaryType.calories_in.toString());
        hydrationEnabled = plotConfig.contains(SummaryType.hydration_in.toString());


        if (activeEnabled) {
            activeSeriesIndex = series;
            series++;
        }
        if (sleepEnabled) {
            sleepSeriesIndex = series;
            series++;
        }
        if (caloriesEnabled) {
            caloriesSeriesIndex = series;
            series++;
        }
        if (stepsEnabled) {
            stepsSeriesIndex = series;
            series++;
        }
        if (weightEnabled) {
            weightSeriesIndex = series;
            series++;
        }
        if (caloriesInEnabled) {
            caloriesInSeriesIndex = series;
            series++;
        }
        if (hydrationEnabled) {
            hydrationSeriesIndex = series;
            series++;
        }
        // setXLabels(0) turns off numeric x labels, leaving only the text labels that the
        // background load adds at each entry time.
        plotRenderer = new XYMultipleSeriesRenderer(series);
        ChartStyles.applyBaseStyle(plotRenderer, getActivity());
        ChartStyles.applyChartDefaults(plotRenderer, getActivity());
        ChartStyles.applyScrolling(plotRenderer, true, getActivity());
        plotRenderer.setXLabels(0);
        plotRenderer.setXLabelFormat(TimeFormat.timeFormat("dd/MM"));
        plotRenderer.setBarSpacing(0.2);
        plotRenderer.setShowGridX(true);
        plotRenderer.setShowGridY(true);
        plotRenderer.setPointSize(1f);
        plotRenderer.setPanEnabled(true);
        plotRenderer.setClickEnabled(true);
        plotRenderer.setZoomEnabled(true);

        SelectableBarChart chartView2 = new SelectableBarChart(chartDataset, plotRenderer, BarChart.Type.DEFAULT, -1);
        chartView = new GraphicalView(getActivity(), chartView2) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return super.onTouchEvent(event);
            }
        };
        // The view has to be in the container before any load repaints it.
        plotContainer.addView(chartView);

        // Right-axis and left-axis series are offset separately by their order on each axis
        int index = 0;
        int leftIndex = 0;

        if (activeEnabled) {
            // Active goes on the right axis with offset 0 and sleep on the left with offset 0.
            // Each later right-axis series gets index * -50, so with active, calories and weight
            // enabled they get 0, -50 and -100.
            activeSeries = ChartStyles.createValueSeries(activeSeriesIndex, SummaryType.activity_state_active.key, true, Paint.Align.RIGHT, 0, TimeFormat.formatDurationOrTime(false), chartDataset, plotRenderer, getActivity());
            index++;
        }
        if (sleepEnabled) {
            sleepSeries = ChartStyles.createValueSeries(sleepSeriesIndex, SummaryType.activity_state_sleep.key, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(false), chartDataset, plotRenderer, getActivity());
            leftIndex++;
        }
        if (caloriesEnabled) {
            caloriesSeries = ChartStyles.createValueSeries(caloriesSeriesIndex, SummaryType.calories.key, true, Paint.Align.RIGHT, index * -50, null, chartDataset, plotRenderer, getActivity());
            index++;
        }
        if (stepsEnabled) {
            stepsSeries = ChartStyles.createValueSeries(stepsSeriesIndex, SummaryType.pedometer_step.key, true, Paint.Align.LEFT, leftIndex * -50, null, chartDataset, plotRenderer, getActivity());
        }
        if (weightEnabled) {
            weightSeries = ChartStyles.createValueSeries(weightSeriesIndex, SummaryType.weight.key, true, Paint.Align.RIGHT, index * -50, WeightFormat.numberFormat(WeightFormat.getPreferred(), true), chartDataset, plotRenderer, getActivity());
            index++;
        }
        if (caloriesInEnabled) {
            caloriesInSeries = ChartStyles.createValueSeries(caloriesInSeriesIndex, SummaryType.calories_in.key, true, Paint.Align.RIGHT, index * -50, null, chartDataset, plotRenderer, getActivity());
            index++;
        }
        if (hydrationEnabled) {
            hydrationSeries = ChartStyles.createValueSeries(hydrationSeriesIndex, SummaryType.hydration_in.key, true, Paint.Align.RIGHT, index * -50, MeasureUnit.numberFormat(MeasureUnit.getPreferred()), chartDataset, plotRenderer, getActivity());
        }

        // A tap that hits no bar gives a null selection and is ignored.
        chartView2.onPointSelectedListener = new SelectableBarChart.OnPointSelectedListener() {
            @Override
            public void onPointSelected(SeriesSelection selection, int pointIndex) {
                if (selection == null) {
                    return;
                }

                if (selection != null) {
                    ActivityStatsPeriodPlotFragment fragmento = ActivityStatsPeriodPlotFragment.this;
                    // A bar's x value is the millisecond entry time from getEntryTime, so it can
                    // be passed straight on as stats_id of the detail screen.
                    Date date = new Date((long) selection.getXValue());
                    Intent intent = new Intent();
                    switch (fragmento.period) {
                        case day: {
                            intent.setClass(fragmento.getActivity(), ActivityStatsDayPlotActivity.class);
                            ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", date.getTime());
                            fragmento.startActivity(intent);
                            break;
                        }
                        case week: {
                            intent.setClass(fragmento.getActivity(), ActivityStatsWeekActivity.class);
                            ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", date.getTime());
                            fragmento.startActivity(intent);
                            break;
                        }
                        case month: {
                            intent.setClass(fragmento.getActivity(), ActivityStatsMonthActivity.class);
                            ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", date.getTime());
                            fragmento.startActivity(intent);
                            break;
                        }
                        // Year and any other span open nothing on tap.
                        default:
                            break;
                    }
                } else {
                }
            }
        };
    }

    /**
     * Does nothing while the fragment is detached or the service is not yet bound; the binder's
     * bound callback calls this again once it is.
     */
    public final void refreshData() {
        if (!isAdded()) {
            return;
        }
        final SessionService sessionService = sessionServiceHolder.service;
        if (sessionService == null) {
            return;
        }
        // Only one load runs at a time: a call made while another load is in progress is dropped,
        // not queued, and the flag is released by the finished task in onPostExecute, or by onPause
        // for a cancelled one.
        if (loading.compareAndSet(false, true)) {
            swipeRefresh.setRefreshing(true);

            // The series are cleared before each load because the background loop adds each new
            // value to any y value already at the same x.
            if (activeSeries != null) {
                activeSeries.clear();
            }
            if (sleepSeries != null) {
                sleepSeries.clear();
            }
            if (sleepSeries != null) {
                sleepSeries.clear();
            }
            if (stepsSeries != null) {
                stepsSeries.clear();
            }
            if (weightSeries != null) {
                weightSeries.clear();
            }
            if (caloriesSeries != null) {
                caloriesSeries.clear();
            }
            if (caloriesInSeries != null) {
                caloriesInSeries.clear();
            }
            if (hydrationSeries != null) {
                hydrationSeries.clear();
            }

            // Runs only in the call that won the compareAndSet.
            startLoading(sessionService);
        }
    }

    @Override
    public final void onDataRefreshed() {
        if (!isAdded()) {
            return;
        }
        Long sid = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);
        if (sid != null && !sid.equals(statsId)) {
            statsId = sid;
            refreshData();
        }

    }

    @Override
    public final void onDataCleared() {

    }

    /**
     * Called from doInBackground, so implementations run off the UI thread and must not touch
     * views.
     */
    public abstract PeriodSummary loadStats(SessionService sessionService, Date date);

    /**
     * Runs on the UI thread from onPostExecute; an override should call this so the session count
     * that the Sessions menu checks stays current.
     */
    public void applyStats(PeriodSummary stats) {
        if (!isAdded()) {
            return;
        }
        sessionCount = stats.getSessionCount();
    }

    /**
     * Gives the x position of a day's bar, by default the day's start. An override may map several
     * days to one time, and the loop then adds their values into one bar; for example, two days
     * mapped to the same week start with 30 and 45 active minutes become one 75-minute bar.
     */
    public long getEntryTime(Calendar calendar, DaySummary s) {
      return s.dayStart;
    }

    private void startLoading(final SessionService sessionService) {
        // The stats_id argument is read again so prev/next navigation and argument changes pick
        // the right period, then periodDateAt(0) fixes the date passed to the task.
        statsId = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);
        Date date = periodDateAt(0);
        loadTask = new AsyncTask<Date, Integer, PeriodSummary>() {
            @Override
            protected PeriodSummary doInBackground(Date... params) {
                PeriodSummary stats = loadStats(sessionService, params[0]);

                // Labels from the previous load are dropped before this load's entry times are
                // labelled.
                plotRenderer.clearXTextLabels();
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = createDateFormat();

                for (DaySummary ds : stats.days) {
                   // The same Calendar instance is passed for every day of this load.
                   long time = getEntryTime(calendar, ds);
                    plotRenderer.addXTextLabel(time, sdf.format(time));

                    if (activeEnabled) {
                        long durationActive = ds.activeTime;
                        // getYAt returns null when no point exists at this x yet, so the first day
                        // at a time adds a point and each later one adds to it.
                        Double v = activeSeries.getYAt(time);
                        if (v == null) {
                            activeSeries.add(time, durationActive);
                        } else {
                            activeSeries.setYAt(time, durationActive + v);
                        }

                        // Every enabled series gets the same x range, the summary's start and end
                        // day, so all bars line up.
                        plotRenderer.setXAxisMin(stats.startDay, activeSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, activeSeriesIndex);

                    }
                    if (sleepEnabled) {
                        // Sleep is the sum of light and deep sleep time.
                        long durationSleep = ds.lightSleepTime + ds.deepSleepTime;
                        Double v = sleepSeries.getYAt(time);
                        if (v == null) {
                            sleepSeries.add(time, durationSleep);
                        } else {
                            sleepSeries.setYAt(time, durationSleep + v);
                        }

                        plotRenderer.setXAxisMin(stats.startDay, sleepSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, sleepSeriesIndex);
                    }
                    if (stepsEnabled) {
                        long steps = ds.totalSteps();
                        Double v = stepsSeries.getYAt(time);
                        if (v == null) {
                            stepsSeries.add(time, steps);
                            // The steps axis never tops out below 5000 and grows with the largest
                            // bar: with bars of 3200 and 7400 steps the max ends at 7400, and with
                            // only 3200 it stays 5000.
                            plotRenderer.setYAxisMax(Math.max(5000, Math.max(plotRenderer.getYAxisMax(stepsSeriesIndex), steps)), stepsSeriesIndex);
                        } else {
                            stepsSeries.setYAt(time, steps + v);
                            plotRenderer.setYAxisMax(Math.max(5000, Math.max(plotRenderer.getYAxisMax(stepsSeriesIndex), steps + v)), stepsSeriesIndex);
                        }
                        plotRenderer.setXAxisMin(stats.startDay, stepsSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, stepsSeriesIndex);
                    }
                    if (caloriesEnabled) {
                        double calories = ds.calories;
                        Double v = caloriesSeries.getYAt(time);
                        if (v == null) {
                            caloriesSeries.add(time, calories);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(caloriesSeriesIndex), calories), caloriesSeriesIndex);
                        } else {
                            caloriesSeries.setYAt(time, calories + v);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(caloriesSeriesIndex), calories + v), caloriesSeriesIndex);
                        }
                        plotRenderer.setXAxisMin(stats.startDay, caloriesSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, caloriesSeriesIndex);
                    }
                    // Weight is plotted only when a profile loaded, and only the first value at a
                    // given x is kept; later days mapped to the same x leave it unchanged. The
                    // axis max never goes below 200000.
                    if (weightEnabled && userProfile != null) {
                        double weight = ds.weight;
                        Double v = weightSeries.getYAt(time);
                        if (v == null) {
                            weightSeries.add(time, weight);
                            plotRenderer.setYAxisMax(Math.max(200000, Math.max(plotRenderer.getYAxisMax(weightSeriesIndex), weight)), weightSeriesIndex);
                        }
                        plotRenderer.setXAxisMin(stats.startDay, weightSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, weightSeriesIndex);
                    }
                    if (caloriesInEnabled) {
                        double calories = ds.caloriesIntake;
                        Double v = caloriesInSeries.getYAt(time);
                        if (v == null) {
                            caloriesInSeries.add(time, calories);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(caloriesInSeriesIndex), calories), caloriesInSeriesIndex);
                        } else {
                            caloriesInSeries.setYAt(time, calories + v);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(caloriesInSeriesIndex), calories + v), caloriesInSeriesIndex);
                        }
                        plotRenderer.setXAxisMin(stats.startDay, caloriesInSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, caloriesInSeriesIndex);
                    }
                    if (hydrationEnabled) {
                        double value = ds.hydrationIntake;
                        Double v = hydrationSeries.getYAt(time);
                        if (v == null) {
                            hydrationSeries.add(time, value);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(hydrationSeriesIndex), value), hydrationSeriesIndex);
                        } else {
                            hydrationSeries.setYAt(time, value + v);
                            plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(hydrationSeriesIndex), value + v), hydrationSeriesIndex);
                        }
                        plotRenderer.setXAxisMin(stats.startDay, hydrationSeriesIndex);
                        plotRenderer.setXAxisMax(stats.endDay, hydrationSeriesIndex);
                    }
                }
                if (activeEnabled) {
                    // The active and sleep axes reach at least one full period length in
                    // milliseconds, so a bar's height shows its share of the period.
                    plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(activeSeriesIndex), period.durationMillis), activeSeriesIndex);
                }
                if (sleepEnabled) {
                    plotRenderer.setYAxisMax(Math.max(plotRenderer.getYAxisMax(sleepSeriesIndex), period.durationMillis), sleepSeriesIndex);
                }
                // The summary's totals are recalculated with the current profile on the background
                // thread before applyStats receives it on the UI thread.
                stats.recalculate(userProfile);

                return stats;
            }

            @Override
            protected void onPostExecute(PeriodSummary stats) {
                if (!isAdded()) {
                    return;
                }
                try {
                    applyStats(stats);
                    // The series and renderer were changed in the background, so the view is
                    // repainted to show them.
                    chartView.repaint();
                    swipeRefresh.setRefreshing(false);
                } catch (IllegalStateException ex) {
                    // fragment state changed while the chart was being updated
                } finally {
                    // The flag is released whether the update succeeded or threw, so the next
                    // refreshData can start a load.
                    loading.set(false);
                }
            }
        }.executeOnExecutor(AppUtils.serialExecutorF, date);
    }

    /**
     * Callers treat the result as the start of a period: 0 for the one shown, 1 for the next and
     * -1 for the previous.
     */
    public abstract Date periodDateAt(int offset);

    /**
     * Called from the swipe gesture and the refresh menu item.
     */
    public abstract void reload();

    /**
     * Used with TimeFormat.endOfPeriod to set the end of the range the list screens get.
     */
    public abstract PeriodSpan getPeriod();
}
