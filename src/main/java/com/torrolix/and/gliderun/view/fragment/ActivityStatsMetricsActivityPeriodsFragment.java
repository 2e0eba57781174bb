/*
 * Shows today's active time and sedentary time as formatted text, plus a line chart of activity
 * periods, inside a dialog. onResume binds SessionService, and refresh runs once the service is
 * bound. An AsyncTask computes the stats and the line data in the background, and onPostExecute
 * fills both text views and the chart before it stops the progress spinner. Here the task runs on
 * AppUtils.serialExecutor, not on the thread pool. The loading flag limits this to one load at a
 * time. onPause cancels the task, clears the flag and unbinds, and the refresh menu item calls
 * invalidateStats for today first.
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
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsActivityPeriodsFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ActivityStatsMetricsActivityPeriodsFragment.class.getSimpleName();
    private TextView sedentaryText;
    private TextView activeText;
    private ProgressBar progress;
    private LineChart chart;
    private ServiceBinder<SessionService> binding;
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AsyncTask<Date, Void, SessionStats> loadTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The attributes object returned by the window is changed in place to select
        // DialogAnimation.
        wlp.windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // getDialog is null when the fragment is embedded. When it is shown as a dialog, the title
        // feature has to be removed before the content is set.
        if (null != getDialog()) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Lets the refresh item reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        final View rootView = inflater.inflate(R.layout.fragment_activity_stats_metric_active_periods, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.indicator_progress);

        activeText = (TextView) rootView.findViewById(R.id.stats_active_time);
        ViewUtils.setDrawable(activeText, Metric.ACTIVE_TIME);

        sedentaryText = (TextView) rootView.findViewById(R.id.stats_sedentary_time);
        ViewUtils.setDrawable(sedentaryText, Metric.SEDENTARY_TIME);

        chart = (LineChart) rootView.findViewById(R.id.activity_periods_chart);
        ChartHelper.setupActivityChart(chart);

        // Spins until a load delivers stats; a null result leaves it spinning.
        progress.setIndeterminate(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            SessionService session = binding.service;
            if (session != null) {
                // If a load is already in flight, refresh below starts nothing, and this spinner
                // stops only when the earlier load completes.
                progress.setIndeterminate(true);
                final Date day = startOfToday();
                // Called before refresh so that the following getDayStats reads after the
                // invalidation.
                session.invalidateStats(day, true, false, false, false);

                refresh();
            }

            // The item is consumed even when the service is not bound and no reload happened.
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A cancelled task never reaches onPostExecute, so the flag has to be cleared here or
        // later refreshes would be blocked.
        if (loadTask != null) loadTask.cancel(true);
        loading.set(false);
        binding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreated on every resume. refresh returns early until the service field is set by
        // binding.
        binding = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(SessionService impl) {
                refresh();
            }
        };
    }

    public final void refresh() {
        if (!isAdded()) return;

        final SessionService session = binding.service;
        if (session == null) return;

        // Only one load runs at a time
        if (loading.compareAndSet(false, true)) {
            // Fixed on the UI thread and passed to the task as dates[0].
            final Date day = startOfToday();
            // Submitted to AppUtils.serialExecutor, not to AppUtils.threadPool as the other two
            // stats dialogs do.
            loadTask = new AsyncTask<Date, Void, SessionStats>() {
                // Built in doInBackground and read by onPostExecute; it is handed to setTimeRange
                // together with the stats.
                public LineData lineData;

                @Override
                protected SessionStats doInBackground(Date... dates) {
                    return computeStats(dates);
                }

                private SessionStats computeStats(Date... dates) {
                    if (!isAdded()) return null;
                    try {
                        Date day = dates[0];
                        SessionStats sessionStats = session.getDayStats(day, true);
                        lineData = ChartHelper.createActivityLineData(sessionStats);

                        return sessionStats;
                    } catch (Exception e) {
                        Logs.logFormattedError(TAG, "Stats projection failed ", e);
                        // The null result ends this load in onPostExecute.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(SessionStats stats) {
                    // A null result from a failed or skipped computation lands here. Because this
                    // return is outside the try, it clears loading itself.
                    if (!isAdded() || null == stats) {
                        loading.set(false);
                        return;
                    }

                    try {
                        ViewUtils.setFormattedText(activeText, Metric.ACTIVE_TIME, TimeFormat.formatHoursMinutes(stats.activeTime, false, false));
                        // The sedentary line shows stats.standingTime.
                        ViewUtils.setFormattedText(sedentaryText, Metric.SEDENTARY_TIME, TimeFormat.formatHoursMinutes(stats.standingTime, false, false));

                        // The chart's time range is set from the stats, and lineData is passed
                        // along with them.
                        ChartHelper.setTimeRange(chart, stats, lineData);
                        // Reached only when both texts and the chart were updated.
                        progress.setIndeterminate(false);
                    } catch (IllegalStateException ignored) {
                    } finally {
                        // Resets loading; it also runs when a view update throws.
                        loading.set(false);
                    }
                }
            }.executeOnExecutor(AppUtils.serialExecutor, day);
        }
    }

    private static Date startOfToday() {
        // Reads the clock on each call, so a load started just after midnight asks for the new
        // day.
        return DaySummary.startOfDay(new Date()).getTime();
    }

    @Override
    public void onClick(View v) {

    }
}
