/*
 * Displays today's steps as a count and a bar chart. The data comes from a SessionService bound in
 * onResume and released in onPause, which first cancels any pending load. refresh starts at most
 * one AsyncTask at a time, guarded by an atomic flag that onPostExecute and onCancelled reset.
 * Stats and chart data are built on a serial background executor, then drawn on the main thread.
 * The refresh menu item invalidates today's stats and then calls refresh.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog showing today's step count and a bar chart of the steps by hour, loaded off the main
 * thread from the bound SessionService.
 */
public class ActivityStatsMetricsPedometerFragment extends GliderunDialogFragment {
    public static final String FRAGMENT_TAG = ActivityStatsMetricsPedometerFragment.class.getSimpleName();
    private BarChart chart;
    private TextView stepsText;
    private ProgressBar progress;
    private ServiceBinder<SessionService> binding;
    /**
     * True from the moment refresh claims a load until that task finishes or is cancelled.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Kept only so onPause can cancel the latest load.
     */
    private AsyncTask<Date, Void, SessionStats> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is discarded, and the dialog's own layout is inflated instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_activity_stats_metric_pedometer, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.indicator_progress);
        stepsText = (TextView) rootView.findViewById(R.id.stats_pedometer_steps);
        ViewUtils.setDrawable(stepsText, Metric.PEDOMETER_STEPS);
        chart = (BarChart) rootView.findViewById(R.id.pedometer_chart);
        ChartHelper.setupBarChart(chart, new ChartHelper.IntegerFormatter());

        // The bar stays indeterminate until a load delivers a result.
        progress.setIndeterminate(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            // The service stays null until the bind completes. Until then the item is still
            // consumed but does nothing.
            SessionService session = binding.service;
            if (session != null) {
                progress.setIndeterminate(true);
                session.invalidateStats(startOfToday(), true, false, false, false);
                // If a load is still in flight, this call is dropped.
                refresh();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task skips onPostExecute. onCancelled then clears the flag, so the next bind
        // can load again.
        if (loadTask != null) loadTask.cancel(true);
        binding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new binder is made on each resume. Its callback starts the first load once the service
        // is bound.
        binding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(SessionService service) {
                refresh();
            }
        };
    }

    /**
     * Returns without loading until the fragment is attached and the service is bound. A call made
     * while a load is in flight is dropped.
     */
    public final void refresh() {
        if (!isAdded()) return;
        final SessionService session = binding.service;
        // compareAndSet claims the flag atomically, so a second caller sees true and returns.
        if (session == null || !loading.compareAndSet(false, true)) return;

        // The anonymous task keeps barData in a field, carrying the chart data from the background
        // thread to onPostExecute.
        loadTask = new AsyncTask<Date, Void, SessionStats>() {
            private BarData barData;

            @Override
            protected SessionStats doInBackground(Date... dates) {
                // dates[0] is the startOfToday() value passed at execution. The bar data is built
                // here as well, keeping that work off the main thread.
                SessionStats stats = session.getDayStats(dates[0], true);
                barData = ChartHelper.createPedometerBarData(stats);
                return stats;
            }

            @Override
            protected void onPostExecute(SessionStats stats) {
                try {
                    // On detach or null stats nothing is drawn and the bar stays indeterminate.
                    // The finally block still clears the flag.
                    if (!isAdded() || stats == null) return;
                    ViewUtils.setFormattedText(stepsText, Metric.PEDOMETER_STEPS, String.valueOf(stats.totalSteps()));
                    ChartHelper.setBarData(barData, chart);
                    progress.setIndeterminate(false);
                } finally {
                    loading.set(false);
                }
            }

            @Override
            protected void onCancelled(SessionStats stats) {
                loading.set(false);
            }
        }.executeOnExecutor(AppUtils.serialExecutor, startOfToday());
    }

    private static Date startOfToday() {
        // The refresh item's invalidate call and each load use this same start of the current day.
        return DaySummary.startOfDay(new Date()).getTime();
    }
}
