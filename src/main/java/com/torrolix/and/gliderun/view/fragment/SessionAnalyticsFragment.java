/*
 * Shows, for one recorded or live session, how long was spent at each whole-number value of the
 * chosen sensor metrics as bar charts, with median labels on four of them and an indicator grid
 * for the live case. Binding the track service in onResume leads to refreshData, which runs an
 * AsyncTask that feeds track points into a SessionStatsCollector; the collector's onFinish then
 * posts the bucket totals to the chart on the main thread. A busy flag allows one load at a time,
 * and rebuildPending holds preference changes that arrive during a load until onPostExecute. The
 * collector is kept between loads so later reads add only newer points, and a chart rebuild drops
 * it so the next read starts over.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.dialog.SessionPlotConfigDialogFragment;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Besides the lifecycle methods, it receives preference changes and track-service callbacks, and
 * each of these ends in refreshData.
 */
public class SessionAnalyticsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TrackService.StatsListener, TrackService.TrackPeriodListener {
    protected static final String TAG = "SessionAnalyticsFragment";
    /**
     * Series of the current chart, replaced by each buildChart; a series is only assigned and used
     * while its show flag is true.
     */
    private XYSeries pedometerCadenceSeries;
    private XYSeries crankCadenceSeries;
    private XYSeries wheelCadenceSeries;
    private XYSeries powerSeries;
    private XYSeries heartRateSeries;
    private XYSeries verticalOscillationSeries;
    private XYSeries groundContactSeries;
    /**
     * Scale and series positions in the renderer, packed from 0 in a fixed order over the shown
     * metrics only, so a value is stale whenever its show flag is false.
     */
    private int pedometerCadenceIndex;
    private int crankCadenceIndex;
    private int wheelCadenceIndex;
    private int powerIndex;
    private int heartRateIndex;
    private int verticalOscillationIndex;
    private int groundContactIndex;
    private AsyncTask<Void, Void, Void> dataTask;
    private FrameLayout plotContainer;
    private View plotProgress;
    /**
     * Set while a load or a chart rebuild runs; it is tested and set from the preference listener
     * as well as from refreshData.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Marks a chart rebuild asked for while busy; only applyPendingRebuild clears it, after a load
     * has completed.
     */
    private boolean rebuildPending;
    /**
     * The session id argument; when it is null, the live session from the track service is shown
     * instead.
     */
    private Integer activityId;
    private GraphicalView chart;
    /**
     * Loaded once by the first load and then reused by every later refresh of this fragment.
     */
    private TrackActivity activity;
    /**
     * Derived from activityId on each resume: true selects the live session and shows the
     * indicator grid.
     */
    private boolean useTrackService;
    /**
     * Makes sure the spinner is shown only for the first load after each resume; later loads
     * update the chart without it.
     */
    private boolean progressShown;
    private ServiceBinder<TrackService> serviceBinder;
    /**
     * Kept across loads for incremental reads; set to null after a rebuild or a new service
     * binding, so the next load starts a fresh collector that reads from id 0.
     */
    private SessionStatsCollector statsCollector;
    private ViewGroup indicatorContainer;
    private IndicatorGrid indicatorGrid;
    private XYMultipleSeriesRenderer renderer;
    /**
     * Defaults only; buildChart overwrites all seven flags from the stored config before they are
     * used.
     */
    private boolean showPedometerCadence = true;
    private boolean showVerticalOscillation = false;
    private boolean showGroundContact = false;
    private boolean showWheelCadence = true;
    private boolean showCrankCadence = true;
    private boolean showHeartRate = true;
    private boolean showPower = true;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item
                .getItemId()) {
            case R.id.action_session_settings_analytics_plot:
                // The dialog is given the same preference key that buildChart reads and
                // onSharedPreferenceChanged watches, so saving it triggers a rebuild.
                SessionPlotConfigDialogFragment.newInstance("session_plot_frequency_config", MetricType.graphMetrics, false, true).show(getActivity().getSupportFragmentManager(), SessionPlotConfigDialogFragment.TAG + "Freq");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View layout = inflater.inflate(R.layout.fragment_session_analytics, container, false);
        plotContainer = (FrameLayout) layout.findViewById(R.id.plot_container);
        plotProgress = layout.findViewById(R.id.plot_progress);
        indicatorContainer = (ViewGroup) layout.findViewById(R.id.indicator_grid);
        // The grid is set up here and again on each live resume; it is driven by onStart, onStop,
        // onPause and onResume.
        indicatorGrid = new IndicatorGrid(indicatorContainer, "indicator_controller_type_lap", getActivity());
        indicatorGrid.init();
        // The chart has to exist before onResume, which attaches a click listener to it.
        buildChart();
        activityId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);
        return layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSettings.unregisterListener(this);
        serviceBinder.unbind(getActivity());
        indicatorGrid.pause();
        if (dataTask != null) {
            // Cancelling with interruption leads to onCancelled, which clears busy and hides the
            // spinner so that a later resume can load again.
            dataTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets the first load after this resume show the spinner again.
        progressShown = false;
        AppSettings.registerListener(this);
        // With no id argument the fragment follows the live session, and only then is the
        // indicator grid visible.
        useTrackService = activityId == null;
        if (useTrackService) {
            indicatorGrid.init();
            indicatorGrid.container.setVisibility(View.VISIBLE);
        } else {
            indicatorGrid.container.setVisibility(View.GONE);
        }
        // A new binder is made on each resume; nothing is loaded until the service is bound,
        // because refreshData returns while the binder holds no service.
        serviceBinder = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public void onServiceConnected(TrackService service) {
                super.onServiceConnected(service);
                if (service != null) {
                    service.addTrackPeriodListener(SessionAnalyticsFragment.this);
                    service.addStatsListener(SessionAnalyticsFragment.this);
                }
            }

            @Override
            public void onServiceBound(TrackService service) {
                // Dropping the collector makes this bound load read every point again instead of
                // continuing from a previous binding.
                statsCollector = null;
                refreshData();
            }

            @Override
            public void onServiceUnbound(TrackService service) {
                service.removeTrackPeriodListener(SessionAnalyticsFragment.this);
                service.removeStatsListener(SessionAnalyticsFragment.this);
            }
        };
        // Shows a toast with the series index, point index and values of the element under the
        // tap, or a notice when nothing is there.
        chart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
                if (seriesSelection == null) {
                    Toast.makeText(getActivity(), "No chart element", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Chart element in series index " + seriesSelection.getSeriesIndex() + " data point index " + seriesSelection.getPointIndex() + " was clicked" + " closest point value X=" + seriesSelection.getXValue() + ", Y=" + seriesSelection.getValue(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        indicatorGrid.resume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // Moving-only changes which points the collector counts, so the chart is rebuilt and the
        // collector dropped to recount everything; this branch also skips the work when no chart
        // exists yet.
        if ("session_frequency_moving_only".equals(key)) {
            if (chart == null) return;
            synchronized (this) {
                // When a load is running, the rebuild is only flagged, and the completed load
                // performs it through applyPendingRebuild.
                if (!busy.compareAndSet(false, true)) {
                    rebuildPending = true;
                    return;
                }
                buildChart();
                statsCollector = null;
                // busy must be cleared before refreshData, whose own compareAndSet would otherwise
                // fail and drop the reload.
                busy.set(false);
                refreshData();
            }
        } else if ("session_plot_frequency_config".equals(key)) {
            if (!busy.compareAndSet(false, true)) {
                rebuildPending = true;
                return;
            }
            buildChart();
            statsCollector = null;
            busy.set(false);
            refreshData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        indicatorGrid.attachCells();
    }

    @Override
    public void onStop() {
        super.onStop();
        indicatorGrid.refresh();
    }

    @Override
    public final void onTrackPeriodUpdated(TrackSegment periodSegment) {
        // The segment is not used; the refresh reads whatever newer points the reused collector
        // has not seen.
        refreshData();
    }

    @Override
    public final void onTrackUpdated(SessionTotals totals, SessionMetrics trackMetrics) {
        // The totals passed in are not used; the chart is rebuilt only from stored track points.
        refreshData();
    }

    private void buildChart() {
        // Removing the old view keeps one chart in the container across rebuilds.
        if (chart != null) {
            plotContainer.removeView(chart);
        }
        String graphOptions = AppSettings.getPreferences().getString("session_plot_frequency_config", AppSettings.DEFAULT_FREQUENCY_CONFIG);
        // Each flag is a substring test on the stored config string, so a metric is shown when its
        // enum name appears anywhere in it.
        showPedometerCadence = graphOptions.contains(MetricType.pedometer_cadence.toString());
        showVerticalOscillation = graphOptions.contains(MetricType.pedometer_vertical_oscillation.toString());
        showGroundContact = graphOptions.contains(MetricType.pedometer_ground_contact_time.toString());
        showCrankCadence = graphOptions.contains(MetricType.crank_cadence.toString());
        showWheelCadence = graphOptions.contains(MetricType.wheel_cadence.toString());
        showHeartRate = graphOptions.contains(MetricType.heart_rate.toString());
        showPower = graphOptions.contains(MetricType.power.toString());
        // Indices are handed out in a fixed order over the shown metrics; for example, with only
        // pedometer cadence, heart rate and power selected, they get 0, 1 and 2, and index ends at
        // 3.
        int index = 0;
        if (showPedometerCadence) {
            pedometerCadenceIndex = index;
            index++;
        }
        if (showVerticalOscillation) {
            verticalOscillationIndex = index;
            index++;
        }
        if (showGroundContact) {
            groundContactIndex = index;
            index++;
        }
        if (showCrankCadence) {
            crankCadenceIndex = index;
            index++;
        }
        if (showWheelCadence) {
            wheelCadenceIndex = index;
            index++;
        }
        if (showHeartRate) {
            heartRateIndex = index;
            index++;
        }
        if (showPower) {
            powerIndex = index;
            index++;
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // One scale per shown series, so the renderer's scale count matches the indices assigned
        // above.
        renderer = new XYMultipleSeriesRenderer(index);
        renderer.setAntialiasing(true);
        ChartStyles.applyBaseStyle(renderer, getActivity());
        ChartStyles.applyChartDefaults(renderer, getActivity());
        ChartStyles.applyScrolling(renderer, true, getActivity());
        renderer.setShowGridX(true);
        renderer.setShowGridY(false);
        // Initial pan limits keep the view at non-negative x and y; onFinish narrows the x range
        // once data is in.
        renderer.setPanLimits(new double[]{0, Double.MAX_VALUE, 0.0d, Double.MAX_VALUE});
        renderer.setPanEnabled(true);
        renderer.setZoomEnabled(true);
        renderer.setClickEnabled(true);
        renderer.setBarSpacing(0.2d);
        renderer.setBarWidth(ViewUtils.dpToPx(4.0F, getActivity()));
        BarChart result = new BarChart(dataset, renderer, BarChart.Type.DEFAULT);
        // The BarChart and this view share the dataset and renderer objects that the series calls
        // below fill in.
        chart = new GraphicalView(getActivity(), result) {};
        plotContainer.addView(chart);
        // Series are added to the dataset in the same order as their indices, so each series sits
        // at its own scale.
        if (showPedometerCadence) {
            pedometerCadenceSeries = ChartStyles.createValueSeries(pedometerCadenceIndex, Metric.PEDOMETER_CADENCE, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showVerticalOscillation) {
            verticalOscillationSeries = ChartStyles.createValueSeries(verticalOscillationIndex, Metric.PEDOMETER_VERTICAL_OSCILLATION, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showGroundContact) {
            groundContactSeries = ChartStyles.createValueSeries(groundContactIndex, Metric.PEDOMETER_GROUND_CONTACT_TIME, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showCrankCadence) {
            crankCadenceSeries = ChartStyles.createValueSeries(crankCadenceIndex, Metric.CRANK_CADENCE, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showWheelCadence) {
            wheelCadenceSeries = ChartStyles.createValueSeries(wheelCadenceIndex, Metric.WHEEL_CADENCE, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showHeartRate) {
            // Heart rate is the only series with its axis aligned to the right; all the others use
            // the left side.
            heartRateSeries = ChartStyles.createValueSeries(heartRateIndex, Metric.HEART_RATE, true, Paint.Align.RIGHT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
        if (showPower) {
            powerSeries = ChartStyles.createValueSeries(powerIndex, Metric.POWER, true, Paint.Align.LEFT, 0, TimeFormat.formatDurationOrTime(true), dataset, renderer, getActivity());
        }
    }

    private void applyPendingRebuild() {
        // Runs from onPostExecute after busy is cleared, so the reload it starts can take the busy
        // flag itself; a rebuild flagged during a cancelled load waits until a later load
        // completes.
        if (rebuildPending) {
            rebuildPending = false;
            buildChart();
            statsCollector = null;
            refreshData();
        }
    }

    private void refreshData() {
        if (!isAdded()) {
            return;
        }
        // The service must be bound even for a stored session, because a missing service ends the
        // refresh here before anything is read.
        final TrackService trackService = serviceBinder.service;
        if (trackService == null) {
            return;
        }
        // Only one load runs at a time. A refresh that arrives while busy is dropped, not queued,
        // and busy is cleared again in onPostExecute or onCancelled.
        if (busy.compareAndSet(false, true)) {
            // The progress view is made visible through the main thread, because refreshData is
            // also called from service listener callbacks.
            if (!progressShown) {
                ViewUtils.setVisibleOnMainThread(plotProgress, true);
                progressShown = true;
            }
            dataTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Cleared before the pending rebuild, which needs the flag to be free to start
                    // its own load.
                    busy.set(false);
                    ViewUtils.setViewVisible(plotProgress, false);
                    applyPendingRebuild();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    // A cancelled load hides the spinner but does not apply a pending rebuild.
                    busy.set(false);
                    ViewUtils.setViewVisible(plotProgress, false);
                }

                @Override
                protected Void doInBackground(Void[] params) {
                    // The session is looked up only while the field is still null; a live session
                    // also registers this fragment as a listener at that point.
                    if (activity == null) {
                        if (useTrackService) {
                            activity = trackService.getSession();
                            trackService.addTrackPeriodListener(SessionAnalyticsFragment.this);
                            trackService.addStatsListener(SessionAnalyticsFragment.this);
                        } else {
                            activity = DataAccess.getInstance().getTrackActivityById(activityId);
                        }
                    }
                    if (activity != null) {
                        if (statsCollector == null) {
                            statsCollector = new SessionStatsCollector();
                        }
                        // For a local global provider, points are read only up to the start of
                        // today, since DateUtils.truncate with Calendar.DATE cuts the current time
                        // down to midnight; any other provider passes null.
                        Date maxDate = TrackDataProvider.local_global.equals(activity.dataProvider) ? org.apache.commons.lang3.time.DateUtils.truncate(new Date(), java.util.Calendar.DATE) : null;
                        // A reused collector passes the id of the last point it saw, and a fresh
                        // one passes 0, so repeated refreshes hand over only the id of the newest
                        // point handled so far.
                        int minId = statsCollector.lastPoint != null ? statsCollector.lastPoint.id : 0;
                        DataAccess.getInstance().iterateTrackPoints(activity.id, null, minId, maxDate, null, false, statsCollector);
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * This collector accumulates, for each shown metric, the total timeDelta per integer value,
     * plus duration-weighted samples; onFinish pushes those totals into the chart series.
     */
    final class SessionStatsCollector implements Callback<TrackPoint> {
        /**
         * Copied from the preferences in onStart and not changed by anything else in this class.
         */
        public boolean movingOnly;
        TreeMap<Integer, Double> cadenceTimes = new TreeMap<>();
        DescriptiveStatistics cadenceStats = new DescriptiveStatistics();
        private TreeMap<Integer, Double> verticalTimes = new TreeMap<>();
        private DescriptiveStatistics verticalStats = new DescriptiveStatistics();
        private TreeMap<Integer, Double> groundTimes = new TreeMap<>();
        private DescriptiveStatistics groundStats = new DescriptiveStatistics();
        TreeMap<Integer, Double> crankTimes = new TreeMap<>();
        DescriptiveStatistics crankStats = new DescriptiveStatistics();
        TreeMap<Integer, Double> wheelTimes = new TreeMap<>();
        DescriptiveStatistics wheelStats = new DescriptiveStatistics();
        private TreeMap<Integer, Double> heartTimes = new TreeMap<>();
        private DescriptiveStatistics heartStats = new DescriptiveStatistics();
        TreeMap<Integer, Double> powerTimes = new TreeMap<>();
        DescriptiveStatistics powerStats = new DescriptiveStatistics();
        private boolean moving;
        /**
         * Set by accept for every point it returns true on, including skipped non-moving ones, and
         * read by the next load as its minimum id.
         */
        TrackPoint lastPoint;
        /**
         * Neither value is changed in this class, so each x axis spans -1 to 221 after onFinish.
         */
        int minTime = 0;
        int maxTime = 220;

        @Override
        public final void onFinish() {
            // The results are collected off the main thread, so all series, renderer and repaint
            // calls are posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
            if (showPedometerCadence) {
                pedometerCadenceSeries.clear();
                for (Map.Entry<Integer, Double> e : cadenceTimes.entrySet()) {
                    pedometerCadenceSeries.setYAt(e.getKey(), e.getValue());
                    // Each scale's y maximum only grows toward the largest bucket total; it is
                    // reset only when buildChart creates a new renderer.
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(pedometerCadenceIndex), e.getValue()), pedometerCadenceIndex);
                }
                // The one-unit margin on both sides keeps the bars at minTime and maxTime fully
                // inside the plot.
                renderer.setXAxisMin(minTime - 1, pedometerCadenceIndex);
                renderer.setXAxisMax(maxTime + 1, pedometerCadenceIndex);
            }
            if (showVerticalOscillation) {
                verticalOscillationSeries.clear();
                for (Map.Entry<Integer, Double> e : verticalTimes.entrySet()) {
                    verticalOscillationSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(verticalOscillationIndex), e.getValue()), verticalOscillationIndex);
                }
                renderer.setXAxisMin(minTime - 1, verticalOscillationIndex);
                renderer.setXAxisMax(maxTime + 1, verticalOscillationIndex);
            }
            if (showGroundContact) {
                groundContactSeries.clear();
                for (Map.Entry<Integer, Double> e : groundTimes.entrySet()) {
                    groundContactSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(groundContactIndex), e.getValue()), groundContactIndex);
                }
                renderer.setXAxisMin(minTime - 1, groundContactIndex);
                renderer.setXAxisMax(maxTime + 1, groundContactIndex);
            }
            if (showCrankCadence) {
                crankCadenceSeries.clear();
                for (Map.Entry<Integer, Double> e : crankTimes.entrySet()) {
                    crankCadenceSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(crankCadenceIndex), e.getValue()), crankCadenceIndex);
                }
                renderer.setXAxisMin(minTime - 1, crankCadenceIndex);
                renderer.setXAxisMax(maxTime + 1, crankCadenceIndex);
            }
            if (showWheelCadence) {
                wheelCadenceSeries.clear();
                for (Map.Entry<Integer, Double> e : wheelTimes.entrySet()) {
                    wheelCadenceSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(wheelCadenceIndex), e.getValue()), wheelCadenceIndex);
                }
                renderer.setXAxisMin(minTime - 1, wheelCadenceIndex);
                renderer.setXAxisMax(maxTime + 1, wheelCadenceIndex);
            }
            if (showPower) {
                powerSeries.clear();
                for (Map.Entry<Integer, Double> e : powerTimes.entrySet()) {
                    powerSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(powerIndex), e.getValue()), powerIndex);
                }
                renderer.setXAxisMin(minTime - 1, powerIndex);
                renderer.setXAxisMax(maxTime + 1, powerIndex);
            }
            if (showHeartRate) {
                heartRateSeries.clear();
                for (Map.Entry<Integer, Double> e : heartTimes.entrySet()) {
                    heartRateSeries.setYAt(e.getKey(), e.getValue());
                    renderer.setYAxisMax(Math.max(renderer.getYAxisMax(heartRateIndex), e.getValue()), heartRateIndex);
                }
                renderer.setXAxisMin(minTime - 1, heartRateIndex);
                renderer.setXAxisMax(maxTime + 1, heartRateIndex);
            }
            // After the first data arrives, panning is held to the same x range as the axes.
            renderer.setPanLimits(new double[]{minTime - 1, maxTime + 1, 0.0d, Double.MAX_VALUE});
            chart.repaint();
            // The labels are added on the main thread, right after chart.repaint() has been called.
            new Runnable() {
                @Override
                public void run() {
                    // Median labels are added for pedometer cadence, crank cadence, power and
                    // wheel cadence; heart rate, vertical oscillation and ground contact get none.
                    if (!cadenceTimes.isEmpty() && cadenceStats.getN() > 0) {
                        // The value from getPercentile(50d), cast to int, is used as an exact key into the
                        // time map. When no bucket has that key, the label falls back to y 0, and
                        // it is always drawn 20 above the bucket height.
                        int median = (int) cadenceStats.getPercentile(50d);
                        Double v = cadenceTimes.get(median);
                        double value = v != null ? v : 0.0d;
                        pedometerCadenceSeries.addAnnotation("MED " + median, median, value + 20);
                    }
                    if (!crankTimes.isEmpty() && crankStats.getN() > 0) {
                        int median = (int) crankStats.getPercentile(50d);
                        Double v = crankTimes.get(median);
                        double value = v != null ? v : 0.0d;
                        crankCadenceSeries.addAnnotation("MED " + median, median, value + 20);
                    }
                    if (!powerTimes.isEmpty() && powerStats.getN() > 0) {
                        int median = (int) powerStats.getPercentile(50d);
                        Double v = powerTimes.get(median);
                        double value = v != null ? v : 0.0d;
                        powerSeries.addAnnotation("MED " + median, median, value + 20);
                    }
                    if (!wheelTimes.isEmpty() && wheelStats.getN() > 0) {
                        int median = (int) wheelStats.getPercentile(50d);
                        Double v = wheelTimes.get(median);
                        double value = v != null ? v : 0.0d;
                        wheelCadenceSeries.addAnnotation("MED " + median, median, value + 20);
                    }
                }
            }.run();
                }
            });
        }

        @Override
        public final boolean accept(TrackPoint point) {
            try {
                long timeDelta = point.timeDelta;
                // Holds the moving flag of the most recent point only and is not read elsewhere in
                // this class.
                moving = point.moving;
                // With moving-only set, a stationary point adds to no statistics and no buckets,
                // but it still advances lastPoint so that it is not read again.
                if (movingOnly) {
                    if (!moving) {
                        lastPoint = point;
                        return true;
                    }
                }
                if (point.timeDelta > 0) {
                    // Samples are weighted by duration in whole steps of 500 through integer
                    // division: a timeDelta of 1250 adds each value twice, and a timeDelta below
                    // 500 adds nothing to the statistics, although it still counts in the bucket
                    // maps below.
                    for (int i = 0; i < point.timeDelta / 500; i++) {
                        if (point.isPedometerCadenceSet() && point.pedometerCadence > 0) {
                            cadenceStats.addValue(point.pedometerCadence);
                        }
                        // These two metrics are marked as unset with the MIN_VALUE of their type
                        // instead of an is-set check; note that Double.MIN_VALUE is the smallest
                        // positive double, not a negative value.
                        if (point.pedometerVerticalOscillation != Double.MIN_VALUE) {
                            verticalStats.addValue(point.pedometerVerticalOscillation);
                        }
                        if (point.pedometerGroundContactTime != Integer.MIN_VALUE) {
                            groundStats.addValue(point.pedometerGroundContactTime);
                        }
                        if (point.isCrankCadenceSet() && point.crankCadence > 0) {
                            crankStats.addValue(point.crankCadence);
                        }
                        if (point.isWheelCadenceSet() && point.wheelCadence > 0) {
                            wheelStats.addValue(point.wheelCadence);
                        }
                        if (point.isPowerSet() && point.power > 0) {
                            powerStats.addValue(point.power);
                        }
                        if (point.isHeartRateSet()) {
                            heartStats.addValue(point.heartRate);
                        }
                    }
                }
                // Buckets are keyed by the value truncated to an int; for example, cadence 170.6
                // for timeDelta 1000 and cadence 170.2 for timeDelta 500 leave bucket 170 at 1500.
                if (showPedometerCadence && point.isPedometerCadenceSet()) {
                    int cadence = (int) point.pedometerCadence;
                    Double lastTime = cadenceTimes.get(cadence);
                    // In moving-only mode, zero readings are kept out of the cadence, wheel, power
                    // and crank buckets; heart rate, oscillation and ground contact have no such
                    // filter.
                    if (movingOnly) {
                        if (point.pedometerCadence > 0) {
                            cadenceTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                        }
                    } else {
                        cadenceTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                    }
                }
                if (showVerticalOscillation && point.pedometerVerticalOscillation != Double.MIN_VALUE) {
                    // Oscillation is scaled by 1000 before truncation, so 0.0825 falls into bucket
                    // 82.
                    int os = (int) (point.pedometerVerticalOscillation * 1000);
                    Double lastTime = verticalTimes.get(os);
                    verticalTimes.put(os, lastTime == null ? timeDelta : timeDelta + lastTime);
                }
                if (showGroundContact && point.pedometerGroundContactTime != Integer.MIN_VALUE) {
                    int gc = point.pedometerGroundContactTime;
                    Double lastTime = groundTimes.get(gc);
                    groundTimes.put(gc, lastTime == null ? timeDelta : timeDelta + lastTime);
                }
                if (showWheelCadence && point.isWheelCadenceSet()) {
                    int cadence = (int) point.wheelCadence;
                    Double lastTime = wheelTimes.get(cadence);
                    if (movingOnly) {
                        if (point.wheelCadence > 0) {
                            wheelTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                        }
                    } else {
                        wheelTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                    }
                }
                if (showPower && point.isPowerSet()) {
                    int power = (int) point.power;
                    Double lastTime = powerTimes.get(power);
                    if (movingOnly) {
                        if (point.power > 0) {
                            powerTimes.put(power, lastTime == null ? timeDelta : timeDelta + lastTime);
                        }
                    } else {
                        powerTimes.put(power, lastTime == null ? timeDelta : timeDelta + lastTime);
                    }
                }
                if (showCrankCadence && point.isCrankCadenceSet()) {
                    int cadence = (int) point.crankCadence;
                    Double lastTime = crankTimes.get(cadence);
                    if (movingOnly) {
                        if (point.crankCadence > 0) {
                            crankTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                        }
                    } else {
                        crankTimes.put(cadence, lastTime == null ? timeDelta : timeDelta + lastTime);
                    }
                }
                if (showHeartRate && point.isHeartRateSet()) {
                    int hrBpm = point.heartRate;
                    Double lastTime = heartTimes.get(hrBpm);
                    heartTimes.put(hrBpm, lastTime == null ? timeDelta : timeDelta + lastTime);
                }
                // Recorded only after every metric has been counted, so a point that throws part
                // way through is not marked as seen.
                lastPoint = point;
                return true;
            } catch (NullPointerException e) {
                // Incomplete point: reported as not accepted
            }
            return false;
        }

        @Override
        public final void onStart() {
            // A fresh collector with no lastPoint clears every bucket map and every stats object;
            // incremental reads keep the accumulated totals.
            if (lastPoint == null) {
            cadenceTimes.clear();
            groundTimes.clear();
            verticalTimes.clear();
            crankTimes.clear();
            wheelTimes.clear();
            heartTimes.clear();
            powerTimes.clear();
            cadenceStats.clear();
            groundStats.clear();
            verticalStats.clear();
            crankStats.clear();
            wheelStats.clear();
            heartStats.clear();
            powerStats.clear();
            }
            // movingOnly is only refreshed here, before each read.
            movingOnly = AppSettings.getPreferences().getBoolean("session_frequency_moving_only", false);
        }
    }
}
