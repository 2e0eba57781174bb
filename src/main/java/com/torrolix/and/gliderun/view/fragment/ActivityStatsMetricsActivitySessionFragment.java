/*
 * Shows a dialog with today's session time and a bar that splits it by session type. onResume
 * binds SessionService, and the bound callback calls refresh, which loads today's day stats off
 * the main thread and then fills the text and chart and stops the spinning progress bar. A loading
 * flag lets only one load run at a time; it is cleared when the load completes or is cancelled.
 * The refresh menu action invalidates today's stats before reloading, and onPause cancels any load
 * and unbinds.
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

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dialog showing today's session time and a bar of it split by session type (cycling, running,
 * walking, other), loaded off the main thread from the bound SessionService.
 */
public class ActivityStatsMetricsActivitySessionFragment extends GliderunDialogFragment {
    public static final String TAG = ActivityStatsMetricsActivitySessionFragment.class.getSimpleName();
    private HorizontalBarChart chart;
    private TextView sessionText;
    private ProgressBar progress;
    private ServiceBinder<SessionService> binding;
    /**
     * Set by refresh and cleared in onPostExecute's finally block or in onCancelled, so neither a
     * failed view update nor a cancel leaves it set.
     */
    private final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Kept so onPause can cancel a load still in flight.
     */
    private AsyncTask<Date, Void, SessionStats> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_activity_stats_metric_active_session, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.indicator_progress);
        sessionText = (TextView) rootView.findViewById(R.id.stats_session_time);
        ViewUtils.setDrawable(sessionText, Metric.SESSION_TIME);
        chart = (HorizontalBarChart) rootView.findViewById(R.id.stats_session_chart);
        // The axis spans one day of sessions.
        ChartHelper.styleHorizontalBarChart(chart, 1);

        // The bar spins until the first stats arrive.
        progress.setIndeterminate(true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            SessionService session = binding.service;
            if (session != null) {
                // Spins again until the reload below finishes.
                progress.setIndeterminate(true);
                // Invalidation comes first, so the load started next reads today's stats after
                // they are invalidated; only the first of the four flags is set here, while the
                // day editor sets all four.
                session.invalidateStats(startOfToday(), true, false, false, false);
                // If a load is already running this call is dropped, and the bar stops when that
                // earlier load ends.
                refresh();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task gets onCancelled instead of onPostExecute, which clears the loading
        // flag.
        if (loadTask != null) loadTask.cancel(true);
        binding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new binder each time the fragment resumes, paired with the unbind in onPause.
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
        // compareAndSet claims the flag from false to true; when it fails a load is already
        // running and this call returns.
        if (session == null || !loading.compareAndSet(false, true)) return;

        loadTask = new AsyncTask<Date, Void, SessionStats>() {
            @Override
            protected SessionStats doInBackground(Date... dates) {
                return session.getDayStats(dates[0], true);
            }

            @Override
            protected void onPostExecute(SessionStats stats) {
                try {
                    // This return still runs the finally block, so the flag is cleared even when
                    // nothing is shown.
                    if (!isAdded() || stats == null) return;
                    ViewUtils.setFormattedText(sessionText, Metric.SESSION_TIME, TimeFormat.formatHoursMinutes(stats.sessionTime, true, true));
                    ChartHelper.setSessionSummaryChart(chart, stats);
                    // The bar stops only after stats have been shown.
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

    /**
     * Both the refresh action and the load use this value, so they name the same day.
     */
    private static Date startOfToday() {
        return DaySummary.startOfDay(new Date()).getTime();
    }
}
