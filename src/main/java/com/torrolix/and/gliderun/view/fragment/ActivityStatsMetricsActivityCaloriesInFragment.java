/*
 * Dialog showing today's calorie intake as text and as a bar chart, with a button that closes it
 * and opens NutritionDetailActivity. Each onResume binds SessionService, and the connection calls
 * loadStats. loadStats runs an AsyncTask on AppUtils.serialExecutor that computes today's stats
 * and bar data in the background, then fills the text and chart on the main thread. The loading
 * flag allows one task at a time and is cleared when the task finishes or is cancelled. onPause
 * cancels the task and unbinds. The refresh menu item invalidates today's stats and reloads.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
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
import com.torrolix.and.gliderun.NutritionDetailActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsActivityCaloriesInFragment extends GliderunDialogFragment implements View.OnClickListener {
    public static final String TAG = ActivityStatsMetricsActivityCaloriesInFragment.class.getSimpleName();
    private ServiceBinder<SessionService> sessionBinding;
    private TextView caloriesInText;
    private ProgressBar progressBar;
    /**
     * Last started task, cancelled in onPause.
     */
    private AsyncTask<Date, Void, SessionStats> statsTask;
    private FloatingActionButton addButton;
    private BarChart caloriesInChart;
    /**
     * Claimed by compareAndSet in loadStats; cleared in onPostExecute's finally block or in
     * onCancelled.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; other views are ignored.
        switch (v.getId()) {
            case R.id.floating_action_button_new:
                // The dialog is dismissed before the nutrition entry screen starts.
                dismiss();

                Intent intent = new Intent();
                intent.setClass(getActivity(), NutritionDetailActivity.class);
                startActivity(intent);
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_activity_stats_metric_active_calories_in, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);
        addButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button_new);
        addButton.setOnClickListener(this);
        caloriesInText = (TextView) view.findViewById(R.id.stats_calories_in);
        ViewUtils.setDrawable(caloriesInText, Metric.CALORIES_IN);

        caloriesInChart = (BarChart) view.findViewById(R.id.calories_in_chart);
        // The chart is set up once here with an integer value formatter; each load only replaces
        // its data.
        ChartHelper.setupBarChart(caloriesInChart, new ChartHelper.IntegerFormatter());

        progressBar.setIndeterminate(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stats_refresh:
                final SessionService sessionService = sessionBinding.service;
                if (sessionService != null) {
                    progressBar.setIndeterminate(true);
                    // Invalidates the stats for the start of today, then reloads; a load already
                    // in progress makes loadStats return without starting another.
                    sessionService.invalidateStats(getStatsDate(), true, false, false, false);
                    loadStats();
                }
                // The item counts as handled even when the service is not connected.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling routes the task to onCancelled instead of onPostExecute, which clears the
        // loading flag.
        if (statsTask != null) statsTask.cancel(true);
        sessionBinding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh binder each resume; its connection callback starts the load.
        sessionBinding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public final void onServiceConnected(SessionService service) {
                loadStats();

            }
        };
    }

    public final void loadStats() {
        // Returns quietly when detached or not connected; onServiceConnected calls again once
        // connected.
        if (!isAdded()) return;
        final SessionService sessionService = sessionBinding.service;
        if (sessionService == null) return;
        if (loading.compareAndSet(false, true)) {
            // The day start is taken on the main thread and reaches the task as params[0].
            final Date datePeriodStart = getStatsDate();
            // Executed on AppUtils.serialExecutor, so loads run one after another.
            statsTask = new AsyncTask<Date, Void, SessionStats>() {

                // Filled by computeStats in the background and applied to the chart in
                // onPostExecute of the same task.
                public BarData barData;

                @Override
                protected SessionStats doInBackground(Date[] params) {
                    return computeStats(params);
                }

                @Override
                protected void onPostExecute(SessionStats stats) {
                    // Returns inside the try when detached or when there is no result, so the
                    // finally block still runs on this path.
                    try {
                        if (!isAdded() || stats == null) return;
                        ViewUtils.setFormattedText(caloriesInText, Metric.CALORIES_IN, EnergyUnit.format(stats.caloriesIntake, true, true, null));

                        ChartHelper.setBarData(barData, caloriesInChart);

                        // The indicator becomes determinate only after a successful update.
                        progressBar.setIndeterminate(false);
                    } catch (IllegalStateException e) {
                    } finally {
                        loading.set(false);
                    }
                }

                @Override
                protected void onCancelled(SessionStats stats) {
                    loading.set(false);
                }

                private SessionStats computeStats(Date[] params) {
                    SessionStats stats = null;
                    // Returns null when the fragment is detached before the background work
                    // starts.
                    if (!isAdded()) return null;
                    try {
                        stats = sessionService.getDayStats(params[0], true);

                        // Bar data is built off the main thread together with the stats.
                        barData = ChartHelper.createCaloriesBarData(stats);

                    } catch (Exception ex) {
                        // Logged; a failed computation reaches onPostExecute as a null result.
                        Logs.logFormattedError(TAG, "Stats projection failed ", ex);
                        return null;
                    }
                    return stats;
                }
            }.executeOnExecutor(AppUtils.serialExecutor, datePeriodStart);
        }
    }

    private static Date getStatsDate() {
        // The start of the current day, from DaySummary.startOfDay, as a Date.
        return DaySummary.startOfDay(new Date()).getTime();
    }

}
