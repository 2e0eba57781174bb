/*
 * Shows a time chart of one recorded or live track session, with one series per metric enabled in
 * the "session_plot_config" preference. Binding the tracking service on resume starts a full
 * rebuild. The chart and series are created from the preferences, then a background load on a
 * serial executor streams track points into a TrackPlotListener, which appends chart points and
 * widens the axes. For a live session, stats updates from the service start further loads, each
 * passing the id of the last appended point, while period updates only toggle the stopped message.
 * An atomic flag keeps loads and rebuilds from overlapping.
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

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.TrackDataProvider;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.MetricType;
import com.torrolix.and.gliderun.util.SpeedUnit;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.ChartStyles;
import com.torrolix.and.gliderun.view.fragment.dialog.SessionPlotConfigDialogFragment;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Registered as the listener for preference changes, service stats, track periods and list refresh
 * callbacks; which of them are active depends on the resume, bind and pause state.
 */
public class SessionPlotFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener, TrackService.StatsListener, ListFragmentCallbacks, TrackService.TrackPeriodListener {

    protected static final String TAG = "SessionPlotFragment";

    private View progressView;
    private View messageView;

    /**
     * Renderer with one y scale per enabled metric; replaced by createPlot and read by
     * TrackPlotListener to grow axis limits.
     */
    private XYMultipleSeriesRenderer plot;
    private GraphicalView chartView;
    private FrameLayout plotContainer;

    /**
     * Each metric has an enabled flag read from preferences, the scale index it was given and its
     * series. Index and series are meaningful only while the flag is true, because disabled
     * metrics keep whatever values they held before.
     */
    private boolean altitudeEnabled = true;
    private int altitudeIndex;
    private XYSeries altitudePlot;
    private boolean speedEnabled = false;
    private int speedIndex;
    private XYSeries speedPlot;
    private boolean pedometerCadenceEnabled = true;
    private int pedometerCadenceIndex;
    private XYSeries pedometerCadencePlot;
    private boolean verticalOscillationEnabled = false;
    private int verticalOscillationIndex;
    private XYSeries verticalOscillationPlot;
    private boolean groundContactEnabled = false;
    private int groundContactIndex;
    private XYSeries groundContactPlot;
    private boolean wheelCadenceEnabled = true;
    private int wheelCadenceIndex;
    private XYSeries wheelCadencePlot;
    private boolean crankCadenceEnabled = true;
    private int crankCadenceIndex;
    private XYSeries crankCadencePlot;
    private boolean heartRateEnabled = true;
    private int heartRateIndex;
    private XYSeries heartRatePlot;
    private boolean powerEnabled = true;
    private int powerIndex;
    private XYSeries powerPlot;

    /**
     * Null when the fragment has no id argument, which makes the session live.
     */
    private Integer sessionId;
    /**
     * Cached session; cleared on each rebind so the next load fetches it again and, when live,
     * adds the service listeners again.
     */
    private TrackActivity session;
    private boolean live;
    /**
     * Keeps series state across incremental loads; set to null on rebuild so a new one starts from
     * the first point.
     */
    private TrackPlotListener plotListener;

    /**
     * Set and cleared only by the list refresh callbacks, and gates loads started by stats
     * updates; starts false.
     */
    private boolean resumed;
    /**
     * True once the progress view has been shown since the last resume, so later loads don't show
     * it again.
     */
    private boolean loading;
    private ServiceBinder<TrackService> serviceConnection;

    /**
     * True while a load is queued or running, and during a rebuild; whoever switches it from false
     * wins, others return or retry.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Whether live sessions show only the latest 30 minutes; read on resume and again when the
     * preference changes.
     */
    boolean autoRange;

    @Override
    public void onDataCleared() {
        resumed = false;
    }

    @Override
    public void onDataRefreshed() {
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the plot settings item is handled here; other items go to the superclass.
        if (item.getItemId() != R.id.action_session_settings_plot) {
            return super.onOptionsItemSelected(item);
        }

        // Offers every MetricType under the same preference key that createPlot reads; the live
        // flag is passed on, and the last argument is false.
        SessionPlotConfigDialogFragment.newInstance("session_plot_config", MetricType.values(), live, false).show(getActivity().getSupportFragmentManager(), SessionPlotConfigDialogFragment.TAG);

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed so onOptionsItemSelected is called for the plot settings item.
        setHasOptionsMenu(true);
        View pageView = inflater.inflate(R.layout.fragment_session_plot, container, false);

        plotContainer = (FrameLayout) pageView.findViewById(R.id.plot_container);
        progressView = pageView.findViewById(R.id.plot_progress);
        messageView = pageView.findViewById(R.id.plot_message);

        // Builds an initial chart from the current preferences; binding the service in onResume
        // rebuilds it.
        createPlot();

        // Read after the view exists; onResume treats null as a live session.
        sessionId = ArgumentReader.getIntegerArgument("com.torrolix.and.gliderun.id", this);

        return pageView;
    }

    /**
     * Reads the enabled metrics, assigns scale indices, creates a new renderer and dataset, swaps
     * the chart view in the container and creates one series per enabled metric. It adds and
     * removes views, so it runs on the main thread; callers are onCreateView and rebuildPlot.
     */
    private void createPlot() {
        // Removes the previous chart so repeated rebuilds don't stack views in the container.
        if (chartView != null) {
            plotContainer.removeView(chartView);
        }

        SharedPreferences preferences = AppSettings.getPreferences();
        // A metric counts as enabled when its name occurs anywhere in the stored string.
        String config = preferences.getString("session_plot_config", AppSettings.DEFAULT_SESSION_PLOT_CONFIG);
        pedometerCadenceEnabled = config.contains(MetricType.pedometer_cadence.toString());
        verticalOscillationEnabled = config.contains(MetricType.pedometer_vertical_oscillation.toString());
        groundContactEnabled = config.contains(MetricType.pedometer_ground_contact_time.toString());
        crankCadenceEnabled = config.contains(MetricType.crank_cadence.toString());
        wheelCadenceEnabled = config.contains(MetricType.wheel_cadence.toString());
        speedEnabled = config.contains(MetricType.speed.toString());
        altitudeEnabled = config.contains(MetricType.altitude.toString());
        heartRateEnabled = config.contains(MetricType.heart_rate.toString());
        powerEnabled = config.contains(MetricType.power.toString());

        // Each enabled metric gets the next series index
        int ps = 0;
        // Indices follow this fixed order and skip disabled metrics. For example, with only heart
        // rate and power enabled, heartRateIndex is 0, powerIndex is 1 and ps ends at 2.
        if (pedometerCadenceEnabled) {
            pedometerCadenceIndex = ps++;
        }
        if (verticalOscillationEnabled) {
            verticalOscillationIndex = ps++;
        }
        if (groundContactEnabled) {
            groundContactIndex = ps++;
        }
        if (crankCadenceEnabled) {
            crankCadenceIndex = ps++;
        }
        if (wheelCadenceEnabled) {
            wheelCadenceIndex = ps++;
        }
        if (speedEnabled) {
            speedIndex = ps++;
        }
        if (altitudeEnabled) {
            altitudeIndex = ps++;
        }
        if (heartRateEnabled) {
            heartRateIndex = ps++;
        }
        if (powerEnabled) {
            powerIndex = ps++;
        }

        // Despite its name this is the dataset that the series go into; plot is the renderer,
        // sized with ps scales so every assigned index exists.
        XYMultipleSeriesDataset renderer = new XYMultipleSeriesDataset();
        plot = new XYMultipleSeriesRenderer(ps);

        ChartStyles.applyBaseStyle(plot, getActivity());
        ChartStyles.applyChartDefaults(plot, getActivity());
        ChartStyles.applyScrolling(plot, true, getActivity());
        // X values are elapsed seconds, so labels use a duration format.
        plot.setXLabelFormat(TimeFormat.durationSecondsFormat());

        plot.setShowGridY(true);
        plot.setPointSize(1f);
        plot.setPanEnabled(true);
        plot.setClickEnabled(true);
        plot.setZoomEnabled(true);

        chartView = ChartFactory.getLineChartView(getActivity(), renderer, plot);
        plotContainer.addView(chartView);

        // Axes on the right side are offset by 50 each
        int p = 0;

        // Each enabled right-hand axis takes offset p * -50. With pedometer cadence, crank cadence
        // and speed enabled, they sit at 0, -50 and -100.
        if (pedometerCadenceEnabled) {
            boolean fillPoints = false;
            pedometerCadencePlot = ChartStyles.createPointSeries(pedometerCadenceIndex, Metric.PEDOMETER_CADENCE, true, Paint.Align.RIGHT, 0, null, renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (verticalOscillationEnabled) {
            boolean fillPoints = false;
            verticalOscillationPlot = ChartStyles.createPointSeries(verticalOscillationIndex, Metric.PEDOMETER_VERTICAL_OSCILLATION, true, Paint.Align.RIGHT, p * -50, DistanceUnit.formatter(DistanceUnit.defaultSmallUnit()), renderer, plot, getActivity(), fillPoints);
            // Starts the vertical oscillation y maximum at 0, so the running maximum in
            // appendSample grows from there.
            plot.setYAxisMax(0, verticalOscillationIndex);
            p++;
        }
        if (groundContactEnabled) {
            boolean fillPoints = false;
            groundContactPlot = ChartStyles.createPointSeries(groundContactIndex, Metric.PEDOMETER_GROUND_CONTACT_TIME, true, Paint.Align.RIGHT, p * -50, null, renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (crankCadenceEnabled) {
            boolean fillPoints = false;
            crankCadencePlot = ChartStyles.createPointSeries(crankCadenceIndex, Metric.CRANK_CADENCE, true, Paint.Align.RIGHT, p * -50, null, renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (wheelCadenceEnabled) {
            boolean fillPoints = false;
            wheelCadencePlot = ChartStyles.createPointSeries(wheelCadenceIndex, Metric.WHEEL_CADENCE, true, Paint.Align.RIGHT, p * -50, null, renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (speedEnabled) {
            boolean fillPoints = false;
            // Speed is the last right-hand axis, so p is not advanced.
            speedPlot = ChartStyles.createPointSeries(speedIndex, Metric.SPEED, true, Paint.Align.RIGHT, p * -50, SpeedUnit.createNumberFormat(SpeedUnit.getSpeedUnit()), renderer, plot, getActivity(), fillPoints);
        }
        // Axes on the left side are counted separately
        p = 0;
        // Left-hand axes start again at offset 0: altitude, then heart rate and power, each 50
        // further out among those enabled.
        if (altitudeEnabled) {
            boolean fillPoints = false;
            altitudePlot = ChartStyles.createPointSeries(altitudeIndex, Metric.ALTITUDE, true, Paint.Align.LEFT, 0, DistanceUnit.formatter(DistanceUnit.defaultShortUnit()), renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (heartRateEnabled) {
            boolean fillPoints = false;
            heartRatePlot = ChartStyles.createPointSeries(heartRateIndex, Metric.HEART_RATE, true, Paint.Align.LEFT, p * -50, null, renderer, plot, getActivity(), fillPoints);
            p++;
        }
        if (powerEnabled) {
            boolean fillPoints = false;
            powerPlot = ChartStyles.createPointSeries(powerIndex, Metric.POWER, true, Paint.Align.LEFT, p * -50, null, renderer, plot, getActivity(), fillPoints);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops preference callbacks while paused and unbinds the service connection that onResume
        // created.
        AppSettings.unregisterListener(this);
        serviceConnection.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lets the first load after this resume show the progress view again.
        loading = false;
        autoRange = AppSettings.getBoolean2("session_plot_autorange", true);

        AppSettings.registerListener(this);

        // A missing id argument means the session being recorded by the service.
        live = sessionId == null;
        // A new binder is created on each resume, and its bound callback starts the first load.
        serviceConnection = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public final void onServiceUnbound(TrackService service) {
                super.onServiceUnbound(service);
                // The listeners are removed here because loadData adds them again on the fetch
                // after each bind.
                if (service != null) {
                    service.removeTrackPeriodListener(SessionPlotFragment.this);
                    service.removeStatsListener(SessionPlotFragment.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService service) {
                // Each bind refreshes the message and rebuilds with rebind set, which clears the
                // session and forces a redraw.
                updateMessage();
                rebuildPlot(true);
            }
        };
    }

    @Override
    public void onTrackPeriodUpdated(final TrackSegment trackPeriod) {
        // The update touches views, so it is posted to the main looper whatever thread the service
        // calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateMessage();
            }
        });
    }

    /**
     * Shows the message only for a live session whose bound service reports stopped; it is hidden
     * while unbound.
     */
    public void updateMessage() {
        // Skips when the fragment is detached, since its views may be gone.
        if (!isAdded()) {
            return;
        }

        TrackService service = serviceConnection.service;
        boolean visible = live && service != null && service.isStopped();
        ViewUtils.setViewVisible(messageView, visible);
    }


    /**
     * Queues one load on the serial executor, which fetches the session if needed, creates the
     * listener and streams track points into it. It returns without work when detached, unbound or
     * while updating is held. With force true, the listener redraws even if no new point arrives.
     */
    private void loadData(final boolean force) {
        if (!isAdded()) {
            return;
        }
        final TrackService service = serviceConnection.service;
        if (service == null) {
            return;
        }
        // A load requested while busy is dropped, not queued; only rebuildPlot retries.
        if (!updating.compareAndSet(false, true)) {
            return;
        }

        if (!loading) {
            ViewUtils.setVisibleOnMainThread(progressView, true);
            loading = true;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The session is fetched on the first load after each bind. For a live session the
                // period and stats listeners are added on that fetch.
                if (session == null) {
                    if (live) {
                        session = service.getSession();
                        service.addTrackPeriodListener(SessionPlotFragment.this);
                        service.addStatsListener(SessionPlotFragment.this);
                    } else {
                        // A recorded session is read by id and gets no service listeners.
                        session = DataAccess.getInstance().getTrackActivityById(sessionId);
                    }
                }

                // If no session is found nothing is plotted, but the flag and progress view are
                // still reset below.
                if (session != null) {
                    if (plotListener == null) {
                        // The tracker from the service is fed every point and supplies the speed
                        // values.
                        plotListener = new TrackPlotListener(service.createSessionTracker(session));
                    }
                    if (force) {
                        // Makes onFinish apply axes and repaint even when this pass adds no
                        // points.
                        plotListener.dirty = true;
                    }

                    Date endTime = null;
                    // For this provider the end time passed is midnight at the start of the
                    // current day in the default time zone; other providers pass null.
                    if (TrackDataProvider.local_global.equals(session.dataProvider)) {
                        endTime = org.apache.commons.lang3.time.DateUtils.truncate(new Date(), java.util.Calendar.DATE);
                    }
                    // The listener persists between loads, so each later load passes the id of the
                    // last point it appended, or 0 before any.
                    int lastSampleId = plotListener.lastSample != null ? plotListener.lastSample.id : 0;
                    DataAccess.getInstance().iterateTrackPoints(session.id, null, lastSampleId, endTime, null, false, plotListener);
                }

                // Released before returning, so a rebuildPlot retry queued behind this task on the
                // serial executor finds the flag free.
                updating.set(false);
                ViewUtils.setVisibleOnMainThread(progressView, false);
                return null;
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    @Override
    public void onTrackUpdated(SessionTotals sessionTotals, SessionMetrics sessionMetrics) {
        if (!resumed) {
            return;
        }

        // Stats updates start an incremental, non-forced load, and only while the list data is
        // marked refreshed.
        loadData(false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // An autorange change affects only the x range, so a forced reload redraws without
        // rebuilding the chart.
        if ("session_plot_autorange".equals(key)) {
            autoRange = AppSettings.getPreferences().getBoolean("session_plot_autorange", true);
            loadData(true);

            return;
        }
        if ("session_plot_config".equals(key)) {
            // A new metric selection needs new scales and series, so the chart is rebuilt while
            // the session is kept.
            rebuildPlot(false);
        }
    }

    /**
     * Recreates the chart and listener, then loads; with rebind the session is also cleared so it
     * is fetched again. Called on the main thread by the bind callback, preference changes and its
     * own retry.
     */
    private void rebuildPlot(final boolean rebind) {
        if (!updating.compareAndSet(false, true)) {
            // A load is in flight: retry after it has run on the same executor.
            AppUtils.serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The serial executor runs this only after the load in flight has finished,
                    // and the rebuild itself is posted back to the main thread because it changes
                    // views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the fragment was detached in the meantime.
                            if (isAdded()) {
                                rebuildPlot(rebind);
                            }
                        }
                    });
                }
            });
            return;
        }
        if (rebind) {
            session = null;
        }
        // Runs while holding updating, so no background load appends to the old series during the
        // swap.
        createPlot();

        // Dropping the listener resets elapsed time, maxTime and lastSample, so the next load
        // replots from the first point into the new series.
        plotListener = null;
        // Released before loadData, which must take the flag itself.
        updating.set(false);
        // rebind also serves as force, so a bind always redraws; a config change redraws only if
        // points arrive.
        loadData(rebind);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {

    }


    /**
     * Callback passed to iterateTrackPoints that turns each track point into chart points. X is
     * built by summing whole-second gaps between consecutive points, starting at 0. onFinish
     * applies the new x range and repaints when anything changed.
     */
    final class TrackPlotListener implements Callback<TrackPoint> {

        /**
         * Last appended point; its id lets the next load continue, and its period detects segment
         * changes.
         */
        TrackPoint lastSample;
        private SessionMetrics source;
        /**
         * Largest x that received a value, used for the x axis maximum.
         */
        private long maxTime = 0;
        private long elapsed;
        private boolean started;
        /**
         * Set when a point is plotted or a load is forced; cleared in onFinish once the ranges are
         * applied.
         */
        public boolean dirty;
        private boolean wasMoving = true; // Treated as moving before the first sample

        public TrackPlotListener(SessionMetrics source) {
            this.source = source;
        }

        @Override
        public boolean accept(TrackPoint sample) {
            // Returns false when processing the point throws a NullPointerException.
            return appendSample(sample);
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
            if (dirty) {
                dirty = false;
                // Every enabled series receives the same xMin and the larger of its x axis maximum and
                // maxTime, so all series stay aligned on the time axis.
                double xMax = maxTime;
                double xMin = 0;

                // Live sessions with auto range show the last 30 minutes
                if (live && autoRange) {
                    // Example: a maxTime of 2500 s gives xMin 700, so 700 to 2500 is shown; at
                    // 1000 s, xMin stays 0.
                    xMin = Math.max(0, xMax - 30 * 60);
                }

                if (speedEnabled) {
                    // yMax holds the x axis maximum here. It never shrinks, because a current
                    // maximum above maxTime is kept.
                    double yMax = plot.getXAxisMax(speedIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, speedIndex);
                    plot.setXAxisMin(xMin, speedIndex);
                }
                if (altitudeEnabled) {
                    double yMax = plot.getXAxisMax(altitudeIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, altitudeIndex);
                    plot.setXAxisMin(xMin, altitudeIndex);
                }
                if (pedometerCadenceEnabled) {
                    double yMax = plot.getXAxisMax(pedometerCadenceIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, pedometerCadenceIndex);
                    plot.setXAxisMin(xMin, pedometerCadenceIndex);
                }
                if (verticalOscillationEnabled) {
                    double yMax = plot.getXAxisMax(verticalOscillationIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, verticalOscillationIndex);
                    plot.setXAxisMin(xMin, verticalOscillationIndex);
                }
                if (groundContactEnabled) {
                    double yMax = plot.getXAxisMax(groundContactIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, groundContactIndex);
                    plot.setXAxisMin(xMin, groundContactIndex);
                }
                if (crankCadenceEnabled) {
                    double yMax = plot.getXAxisMax(crankCadenceIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, crankCadenceIndex);
                    plot.setXAxisMin(xMin, crankCadenceIndex);
                }
                if (wheelCadenceEnabled) {
                    double yMax = plot.getXAxisMax(wheelCadenceIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, wheelCadenceIndex);
                    plot.setXAxisMin(xMin, wheelCadenceIndex);
                }
                if (heartRateEnabled) {
                    double yMax = plot.getXAxisMax(heartRateIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, heartRateIndex);
                    plot.setXAxisMin(xMin, heartRateIndex);
                }
                if (powerEnabled) {
                    double yMax = plot.getXAxisMax(powerIndex);
                    yMax = Math.max(yMax, maxTime);
                    plot.setXAxisMax(yMax, powerIndex);
                    plot.setXAxisMin(xMin, powerIndex);
                }

                chartView.repaint();
            }
        }

        private boolean appendSample(TrackPoint sample) {
            // A point starts a new segment when its track period differs from the previous
            // point's; this is never true for the first point.
            boolean newSegment = lastSample != null && !lastSample.trackPeriod.equals(sample.trackPeriod);

            if (newSegment) {
                source.resetLocation();
            }
            if (newSegment) {
                // Only once a point has been appended, so nothing is closed before the first one.
                if (started) {
                    if (speedEnabled) {
                        // A zero one second after the old segment's last x closes its line. Heart
                        // rate, power and altitude get no zeros, so their lines run straight
                        // across the gap.
                        speedPlot.add(elapsed + 1, 0);
                    }
                    if (pedometerCadenceEnabled) {
                        pedometerCadencePlot.add(elapsed + 1, 0);
                    }
                    if (verticalOscillationEnabled) {
                        verticalOscillationPlot.add(elapsed + 1, 0);
                    }
                    if (groundContactEnabled) {
                        groundContactPlot.add(elapsed + 1, 0);
                    }
                    if (crankCadenceEnabled) {
                        crankCadencePlot.add(elapsed + 1, 0);
                    }
                    if (wheelCadenceEnabled) {
                        wheelCadencePlot.add(elapsed + 1, 0);
                    }
                }
            }
            source.addSample(sample);
            try {
                // Whole seconds since the previous point, 0 for the first; a gap of 7900 ms adds
                // 7, dropping the remainder.
                long diff = (lastSample != null ? sample.date.getTime() - lastSample.date.getTime() : 0) / 1000;
                elapsed += diff;

                // Zero points break the lines at a new segment or when movement resumes
                if (newSegment || sample.moving && !wasMoving) {
                    if (speedEnabled) {
                        speedPlot.add(elapsed - 1, 0);
                    }
                    if (pedometerCadenceEnabled) {
                        pedometerCadencePlot.add(elapsed - 1, 0);
                    }
                    if (verticalOscillationEnabled) {
                        verticalOscillationPlot.add(elapsed - 1, 0);
                    }
                    if (groundContactEnabled) {
                        groundContactPlot.add(elapsed - 1, 0);
                    }
                    if (crankCadenceEnabled) {
                        crankCadencePlot.add(elapsed - 1, 0);
                    }
                    if (wheelCadenceEnabled) {
                        wheelCadencePlot.add(elapsed - 1, 0);
                    }
                }

                // Remembered so that only the switch from not moving to moving adds a break.
                wasMoving = sample.moving;

                // Each value is added only when present; its scale's y maximum grows to fit, and
                // maxTime moves up to this x.
                if (pedometerCadenceEnabled && sample.isPedometerCadenceSet()) {
                    double y = sample.pedometerCadence;
                    pedometerCadencePlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(pedometerCadenceIndex), y), pedometerCadenceIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                // Double.MIN_VALUE and Integer.MIN_VALUE mark unset values for these fields, as
                // for speed below.
                if (verticalOscillationEnabled && sample.pedometerVerticalOscillation != Double.MIN_VALUE) {
                    double y = sample.pedometerVerticalOscillation;
                    verticalOscillationPlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(verticalOscillationIndex), y), verticalOscillationIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                if (groundContactEnabled && sample.pedometerGroundContactTime != Integer.MIN_VALUE) {
                    double y = sample.pedometerGroundContactTime;
                    groundContactPlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(groundContactIndex), y), groundContactIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                if (crankCadenceEnabled && sample.isCrankCadenceSet()) {
                    double y = sample.crankCadence;
                    crankCadencePlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(crankCadenceIndex), y), crankCadenceIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }
                if (wheelCadenceEnabled && sample.isWheelCadenceSet()) {
                    double y = sample.wheelCadence;
                    wheelCadencePlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(wheelCadenceIndex), y), wheelCadenceIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                if (heartRateEnabled && sample.isHeartRateSet()) {
                    double y = sample.heartRate;
                    heartRatePlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(heartRateIndex), y), heartRateIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                if (powerEnabled && sample.isPowerSet()) {
                    double y = sample.power;
                    powerPlot.add(elapsed, y);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(powerIndex), y), powerIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                // Speed comes from the tracker after this point was added, not from the point
                // itself.
                double speed = source.getSpeed();
                if (speedEnabled && speed != Double.MIN_VALUE) {
                    speedPlot.add(elapsed, speed);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(speedIndex), speed), speedIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                if (altitudeEnabled && sample.isAltitudeSet()) {

                    double altitude = sample.getAltitude();
                    altitudePlot.add(elapsed, altitude);
                    plot.setYAxisMax(Math.max(plot.getYAxisMax(altitudeIndex), altitude), altitudeIndex);
                    // Only altitude also tracks a running y minimum.
                    plot.setYAxisMin(Math.min(plot.getYAxisMin(altitudeIndex), altitude), altitudeIndex);
                    maxTime = Math.max(maxTime, elapsed);
                    dirty = true;
                }

                // Stored last, so the next call measures its gap and segment change against this
                // point.
                lastSample = sample;
                started = true;
                return true;
            } catch (NullPointerException exception) {
                return false;
            }
        }
    }
}
