/*
 * Shows today's session stats as a radar chart in a dialog, with a floating button that opens
 * ActivityStatsDayPlotActivity while the dialog stays open. onCreateDialog sets the window
 * animation style, and onCreateView removes the title and enables the options menu. A
 * ServiceBinder created in onResume calls refresh once bound. An AsyncTask on AppUtils.threadPool
 * then builds radar data from getDayStats, and onPostExecute applies that data to the chart. The
 * loading flag limits this to one load at a time, and onPause cancels the task, resets the flag
 * and unbinds.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.ActivityStatsDayPlotActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionSummary;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsActivityOverviewFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = ActivityStatsMetricsActivityOverviewFragment.class.getSimpleName();
    private RadarChart chart;
    private ServiceBinder<SessionService> binding;
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AsyncTask<Date, Void, SessionStats> loadTask;
    private FloatingActionButton fab;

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

        // getDialog is null when the fragment is embedded rather than shown as a dialog.
        // requestFeature must run before the dialog's content is set, which is why it happens
        // here.
        if (null != getDialog()) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Lets the refresh item reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_activity_stats_metric_active_overview, container, false);

        chart = (RadarChart) rootView.findViewById(R.id.session_type_chart);
        ChartHelper.styleRadarChart(chart);

        fab = (FloatingActionButton) rootView.findViewById(R.id.floating_action_button_details);
        fab.setOnClickListener(this);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            SessionService session = binding.service;
            if (session != null) {
                final Date day = startOfToday();
                // This fragment has no progress indicator, so a refresh shows nothing until the
                // chart is redrawn.
                session.invalidateStats(day, true, false, false, false);

                refresh();
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadTask != null) loadTask.cancel(true);
        // Reset here because a cancelled task never reaches onPostExecute, the only other place
        // that clears it.
        loading.set(false);
        binding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recreated on every resume. Its service field stays null until binding completes, and
        // refresh returns early until then.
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
            // Computed on the UI thread and handed to the task as its only parameter.
            final Date day = startOfToday();
            loadTask = new AsyncTask<Date, Void, SessionStats>() {
                // Built in the background and read by onPostExecute after the task completes.
                public RadarData radarData;

                @Override
                protected SessionStats doInBackground(Date... dates) {
                    return computeStats(dates);
                }

                private SessionStats computeStats(Date... dates) {
                    if (!isAdded()) return null;
                    try {
                        Date day = dates[0];
                        SessionStats sessionStats = session.getDayStats(day, true);
                        // getStats must return a SessionSummary here; otherwise the
                        // ClassCastException is logged below and null is returned.
                        radarData = ChartHelper.createSessionRadarData((SessionSummary) sessionStats);

                        return sessionStats;
                    } catch (Exception e) {
                        Logs.logFormattedError(TAG, "Stats projection failed ", e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(SessionStats stats) {
                    // This early return sits outside the try, so it clears loading itself.
                    if (!isAdded() || null == stats) {
                        loading.set(false);
                        return;
                    }

                    try {
                        // Reached only with non-null stats, which means the cast and
                        // createSessionRadarData both succeeded.
                        ChartHelper.setRadarData(chart, radarData, 60f);
                    } catch (IllegalStateException ignored) {
                    } finally {
                        // loading is cleared here, even when setRadarData throws.
                        loading.set(false);
                    }
                }
            }.executeOnExecutor(AppUtils.threadPool, day);
        }
    }

    private static Date startOfToday() {
        // Reads the clock on each call, so the day can change between two refreshes.
        return DaySummary.startOfDay(new Date()).getTime();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_action_button_details) {
            Intent intent = new Intent();
            // The dialog is not dismissed here, unlike in the hydration fragment's button handler.
            intent.setClass(getActivity(), ActivityStatsDayPlotActivity.class);
            startActivity(intent);
        }
    }
}
