/*
 * Shows today's sleep periods in an MPAndroidChart line chart together with total sleep time and
 * deep share. onResume reads the personal profile and binds to SessionService, and onServiceBound
 * calls loadStats. The background pass of loadStats fetches the day's stats and builds the line
 * entries, the X range and the transition markers. It stores them on the task, and onPostExecute
 * hands them to ChartHelper and updates the text. The loading flag keeps to one load at a time,
 * and onPause cancels the task, clears the flag and unbinds.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Dialog;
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

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.HeartRateZones;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Chart fragment showing today's sleep periods.
 */
public class ActivityStatsMetricsSleepPeriodsFragment extends DialogFragment {
    public static final String TAG = ActivityStatsMetricsSleepPeriodsFragment.class.getSimpleName();
    // ── Widgets ───────────────────────────────────────────────────────────────
    private LineChart chart;
    private TextView sleepTimeView;
    private TextView deepPercentageView;
    private ProgressBar progressBar;
    // ── Data ──────────────────────────────────────────────────────────────────
    private PersonalProfile userProfile;
    /**
     * A new binder is made in each onResume and unbound in onPause; its service field stays null
     * until binding completes.
     */
    private ServiceBinder<SessionService> sessionBinder;
    private AsyncTask<Date, Void, SessionStats> loadTask;
    /**
     * True while a load is in flight; loadStats starts a task only when it can flip this from
     * false to true.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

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

        // A dialog exists only when the fragment is shown as one, and the no-title feature has to
        // be requested before the window gets its content.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Lets onOptionsItemSelected receive the refresh action.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_activity_stats_metric_sleep_periods, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);

        sleepTimeView = (TextView) view.findViewById(R.id.stats_sleep_time);
        ViewUtils.setDrawable(sleepTimeView, Metric.SLEEP_TIME);
        deepPercentageView = (TextView) view.findViewById(R.id.stats_sleep_deep_percentage);
        ViewUtils.setDrawable(deepPercentageView, Metric.SLEEP_DEEP_PERCENTAGE);

        chart = (LineChart) view.findViewById(R.id.sleep_periods_chart);
        ChartHelper.setupSleepChart(chart);

        // The spinner stays indeterminate until a load succeeds.
        progressBar.setIndeterminate(true);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh marks today's stats stale in the service and reloads. Nothing happens while the
        // service is unbound, and a load already in flight makes loadStats start no second one.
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
        // This task does not override onCancelled, so the flag is cleared here directly after
        // cancelling.
        if (loadTask != null) loadTask.cancel(true);
        loading.set(false);
        // Pairs with the new binder that each onResume creates.
        sessionBinder.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read on the main thread before the binder that triggers loads is created, so formatSpan
        // has a profile in onPostExecute.
        userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();

        // Loads are started only by onServiceBound. Until then sessionBinder.service may be
        // null, and loadStats returns.
        sessionBinder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceBound(SessionService sessionService) {
                loadStats();
            }
        };
    }

    public void loadStats() {
        // Returns without doing anything while the fragment is detached or the service is unbound;
        // onServiceBound calls again once binding completes.
        if (!isAdded()) return;

        SessionService sessionService = sessionBinder.service;
        if (sessionService == null) return;

        // Starts a task only if no other load holds the flag; otherwise the call does nothing.
        if (loading.compareAndSet(false, true)) {
            Date date = getTodayStart();

            loadTask = new AsyncTask<Date, Void, SessionStats>() {
                // Written by the background pass and read by onPostExecute of the same task, so
                // each load carries its own results.
                public ArrayList<Double> transitionTimes;
                public double chartStart;
                public double chartEnd;
                public LineData lineData;

                protected SessionStats doInBackground(Date... dates) {
                    return loadStatsInBackground(dates);
                }

                protected void onPostExecute(SessionStats stats) {
                    // A null comes from a fragment detached during the background pass or from a
                    // failed load, and then nothing is drawn.
                    if (!isAdded() || stats == null) {
                        // The flag is reset here because this path returns before the try block,
                        // and the spinner stays indeterminate.
                        loading.set(false);
                        return;
                    }
                    try {
                        ViewUtils.setFormattedText(
                                sleepTimeView, Metric.SLEEP_TIME, stats.formatSpan(userProfile));
                        ViewUtils.setFormattedText(
                                deepPercentageView, Metric.SLEEP_DEEP_PERCENTAGE, stats.formatEfficiency());

                        // Updates the chart on the main thread with the entries, X range and
                        // markers prepared in the background.
                        ChartHelper.setSleepLineData(
                                chart,
                                stats,
                                lineData,
                                chartStart,
                                chartEnd,
                                this.transitionTimes);
                        progressBar.setIndeterminate(false);
                    } catch (IllegalStateException e) {
                        // ignored
                    } finally {
                        loading.set(false);
                    }
                }

                private SessionStats loadStatsInBackground(Date... date) {
                    if (!isAdded()) return null;
                    try {
                        // The day start passed as the task argument selects the day.
                        SessionStats stats = sessionService.getDayStats(date[0], true);

                        // Calculate chart boundaries
                        chartStart = Double.MAX_VALUE;
                        // The range starts empty, at Double.MAX_VALUE to 0, so the first positive
                        // key sets both ends; a known sleep span is used as the starting range
                        // instead and can only widen.
                        chartEnd = 0;
                        if (stats.sleepStart > 0) {
                            chartStart = stats.sleepStart;
                            chartEnd = stats.sleepEnd;
                        }

                        // Build line data points and transition markers
                        ArrayList<Entry> values = new ArrayList<>();
                        ArrayList<Double> candidateMarkers = new ArrayList<>();
                        double lastTransitionTime = 0;
                        boolean active = false;

                        // Only entries inside the day count. A light-zone entry adds a point and
                        // opens a run, and a moderate or hard entry after a run closes it and
                        // records its time. Other levels neither add points nor end a run.
                        for (Map.Entry<Long, Integer> time : stats.levels.entrySet()) {
                            Integer level = time.getValue();
                            if (stats.isInDay(time.getKey())) {
                                if (HeartRateZones.isLightZone(level)) {
                                    double key = time.getKey();

                                    // The level is plotted directly as the Y value
                                    values.add(new Entry((float) key, level));

                                    // A recorded transition becomes a candidate marker only when
                                    // light sleep resumes after it. For example, light at 01:00,
                                    // hard at 02:00 and light at 03:00 give a candidate at 02:00,
                                    // while a final hard entry with no light after it gives none.
                                    if (!active && lastTransitionTime > 0) {
                                        candidateMarkers.add(lastTransitionTime);
                                    }

                                    // Only positive levels widen the X range.
                                    if (level > 0) {
                                        chartStart = Math.min(chartStart, key);
                                        chartEnd = Math.max(chartEnd, key);
                                    }
                                    active = true;
                                } else if (active && (HeartRateZones.isModerateZone(level) || HeartRateZones.isHardZone(level))) {
                                    lastTransitionTime = time.getKey().doubleValue();
                                    active = false;
                                }
                            }
                        }

                        // Filter markers to keep only those within chart boundaries
                        this.transitionTimes = new ArrayList<>();
                        // The bounds are strict, so markers at the range edges are dropped. With
                        // no sleep span and no positive light level, chartStart stays
                        // Double.MAX_VALUE and chartEnd stays 0, so every marker is dropped. In
                        // the example above, a range of 01:00 to 03:00 keeps 02:00.
                        for (Double t : candidateMarkers) {
                            if (t > chartStart && t < chartEnd) {
                                this.transitionTimes.add(t);
                            }
                        }

                        // Create and set line data
                        LineDataSet dataSet = ChartHelper.createLineDataSet(
                                values,
                                Metric.SLEEP_STATE,
                                R.drawable.fade_sleep_level);
                        // Value labels and highlighting are turned off, so the line is drawn
                        // without them.
                        lineData = new LineData(dataSet);
                        lineData.setDrawValues(false);
                        lineData.setHighlightEnabled(false);

                        return stats;
                    } catch (Exception e) {
                        // Failures are logged and null is returned, so onPostExecute draws
                        // nothing for this load.
                        Logs.logFormattedError(TAG, "Stats projection failed ", e);
                        return null;
                    }
                }
            }.executeOnExecutor(AppUtils.serialExecutor, date);
        }
    }

    /**
     * Start of the current local day, used both as the load argument and for invalidateStats.
     */
    private static Date getTodayStart() {
        return DaySummary.startOfDay(new Date()).getTime();
    }
}
