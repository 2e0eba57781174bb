/*
 * Dialog showing today's calories burned and calorie intake, plus a pie chart of how the burned
 * calories are distributed. Each onResume binds SessionService, and the connection calls
 * loadStats. loadStats runs an AsyncTask on AppUtils.serialExecutor that computes today's stats
 * and the pie data in the background, then fills the texts and chart on the main thread. The
 * loading flag keeps one task running at a time. onPause cancels the task, clears the flag and
 * unbinds. The refresh menu item invalidates today's stats and reloads.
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

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.EnergyUnit;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsActivityCaloriesFragment extends GliderunDialogFragment implements View.OnClickListener {
    public static final String TAG = ActivityStatsMetricsActivityCaloriesFragment.class.getSimpleName();
    private ServiceBinder<SessionService> sessionBinding;
    private TextView caloriesText;
    private PieChart caloriesChart;
    private TextView caloriesInText;
    private ProgressBar progressBar;
    /**
     * Last started task, cancelled in onPause.
     */
    private AsyncTask<Date, Void, SessionStats> statsTask;
    /**
     * Claimed by compareAndSet in loadStats and cleared in onPostExecute's finally block or in
     * onPause; a loadStats call while it is set does nothing.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_activity_stats_metric_active_calories, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);
        caloriesText = (TextView) view.findViewById(R.id.stats_calories);
        ViewUtils.setDrawable(caloriesText, Metric.CALORIES);
        caloriesInText = (TextView) view.findViewById(R.id.stats_calories_in);
        ViewUtils.setDrawable(caloriesInText, Metric.CALORIES_IN);
        caloriesChart = (PieChart) view.findViewById(R.id.calories_out_distribution_chart);
        ChartHelper.stylePieChart(caloriesChart);


        // Stays indeterminate until a result is shown.
        progressBar.setIndeterminate(true);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_stats_refresh:
                SessionService sessionService = sessionBinding.service;
                if (sessionService != null) {
                    progressBar.setIndeterminate(true);
                    // Invalidates the stats for the start of today before reloading; if a load is
                    // already running, loadStats returns without starting another.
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
        // A cancelled AsyncTask skips onPostExecute, so the flag is cleared here to let the next
        // resume load.
        if (statsTask != null) statsTask.cancel(true);
        loading.set(false);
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

    public final  void loadStats() {
        // Returns quietly when detached or not yet connected; onServiceConnected calls again once
        // connected.
        if (!isAdded()) return;
        SessionService sessionService = sessionBinding.service;
        if (sessionService == null) return;

        if (loading.compareAndSet(false, true)) {
            // The day start is taken on the main thread when the load starts and reaches the task
            // as params[0].
            final Date datePeriodStart = getStatsDate();

            // Runs on AppUtils.serialExecutor, so tasks from several calls run one after another.
            statsTask = new AsyncTask<Date, Void, SessionStats>() {

                // Built in computeStats on the background thread and read by onPostExecute on the
                // same task instance.
                PieData pieData;

                @Override
                protected SessionStats doInBackground(Date[] params) {
                    return computeStats(params);
                }

                @Override
                protected void onPostExecute(SessionStats stats) {
                    // A null result or a detached fragment skips all UI work; the finally block
                    // below still runs.
                    try {
                        if (!isAdded() || stats == null) return;
                        ViewUtils.setFormattedText(caloriesText, Metric.CALORIES, EnergyUnit.format(stats.calories, true, true, null));
                        ViewUtils.setFormattedText(caloriesInText, Metric.CALORIES_IN, EnergyUnit.format(stats.caloriesIntake, true, true, null));

                        ChartHelper.showCaloriesPie(caloriesChart,pieData, stats);

                        // The indicator becomes determinate only after a successful update.
                        progressBar.setIndeterminate(false);
                    } catch (IllegalStateException e) {
                    } finally {
                        loading.set(false);
                    }
                }

                private SessionStats computeStats(Date[] params) {
                    SessionStats stats = null;
                    // Returns null when the fragment is detached before the background work
                    // starts.
                    if (!isAdded()) return null;
                    try {
                        stats = sessionService.getDayStats(params[0], true);

                        // Pie data is built off the main thread together with the stats.
                        pieData =ChartHelper.createCaloriesPieData(stats);

                    } catch (Exception ex) {
                        // Logged, and null is returned, so onPostExecute skips the UI work for a
                        // failed computation.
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
