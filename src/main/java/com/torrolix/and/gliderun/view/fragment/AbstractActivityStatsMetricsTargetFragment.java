/*
 * Base dialog fragment that shows today's progress for one metric, chosen by the subclass through
 * getMetric, as a ring-shaped pie chart. onResume binds TrackService and SessionService, and each
 * bind callback calls updateStats. updateStats loads only when both services are bound and no load
 * is running. It fetches today's SessionStats in the background and passes them, with the track
 * service's totals, to the subclass's showStats. Subclasses then call updateChart with a
 * percentage. onPause cancels the pending task and unbinds both services, so each resume creates
 * fresh bindings.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.UserProfileTargetEditActivity;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.entity.ProfileTarget;
import com.torrolix.and.gliderun.domain.entity.UserProfileTargetPeriod;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.ApplicationHolder;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractActivityStatsMetricsTargetFragment extends GliderunDialogFragment implements View.OnClickListener {


    public static final String LOG_TAG = "AbstractActivityStatsMetricsTargetFragment";
    public FloatingActionButton actionButton;
    public ProgressBar progressBar;
    public TextView plotText;
    public ServiceBinder<SessionService> sessionService;
    private PieChart chart;
    private ViewGroup plot;
    private ImageButton editButton;
    private ServiceBinder<TrackService> trackService;
    /**
     * Ensures only one stats load is in flight: updateStats sets it with compareAndSet, and it is
     * cleared in onPostExecute's finally block or in onCancelled.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Keeps the most recent task so onPause can cancel it.
     */
    private AsyncTask<Date, Void, SessionStats> statsTask;

    public AbstractActivityStatsMetricsTargetFragment() {
    }

    @Override
    public void onClick(View v) {
        // The floating action button also reports clicks here, but this method acts only on the
        // edit button.
        if (v.getId() == R.id.button_edit) {
            // The dialog is dismissed before the target editor opens, so the editor is not started
            // underneath it.
            this.dismiss();
            Intent i = new Intent();
            i.setClass(this.getActivity(), UserProfileTargetEditActivity.class);
            // The editor receives the target code built from this fragment's metric and the DAILY
            // period.
            i.putExtra("com.torrolix.and.gliderun.user_profile_target_id", ProfileTarget.createCode(getMetric(), UserProfileTargetPeriod.DAILY));

            this.startActivity(i);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_activity_stats_metric_target, container, false);
        editButton = (ImageButton) view.findViewById(R.id.button_edit);
        editButton.setOnClickListener(this);

        actionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
        actionButton.setOnClickListener(this);


        progressBar = (ProgressBar) view.findViewById(R.id.indicator_progress);

        chart = (PieChart) view.findViewById(R.id.chart);
        ChartHelper.styleChart((Chart) chart);
        chart.setUsePercentValues(false);
        chart.getDescription().setEnabled(false);

        chart.setDragDecelerationFrictionCoef(0.95f);

        chart.setDrawEntryLabels(false);

        chart.setDrawHoleEnabled(true);
        chart.setHoleRadius(80f);

        chart.setTransparentCircleColor(Color.WHITE);
        chart.setTransparentCircleAlpha(110);

        // Places the translucent ring 4 units outside the hole, at 84 against the hole's 80.
        chart.setTransparentCircleRadius(chart.getHoleRadius() + 4f);

        chart.setRotationAngle(0);
        // enable rotation of the chart by touch
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(false);

        chart.getLegend().setEnabled(false);
        chart.setDrawEntryLabels(false);

        plot = (ViewGroup) view.findViewById(R.id.plot);
        plotText = (TextView) view.findViewById(R.id.plot_text);

        Metric m = this.getMetric();

        int color = getResources().getColor(m.colorResourceId);
        // The metric's own color at 0.2 alpha is used as a faint background behind the chart and
        // the progress bar.
        color = ViewUtils.withAlpha(color, 0.2);

        plot.setBackgroundColor(color);
        progressBar.setBackgroundColor(color);


        return view;
    }

    protected abstract Metric getMetric();

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            // Refresh does nothing until the track service is bound. The progress bar then stays
            // indeterminate until a successful onPostExecute resets it.
            if (trackService.service != null) {
                progressBar.setIndeterminate(true);
                updateStats();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }


    @Override
    public void onPause() {
        super.onPause();
        if (statsTask != null) {
            // Passing true may interrupt the background query. onCancelled then clears loading, so
            // the next resume can start a load.
            statsTask.cancel(true);
        }
        trackService.unbind(getActivity());
        sessionService.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // New binders are created on every resume because onPause unbinds the old ones. A callback
        // that fires while the other service is still unbound returns early, so the load starts
        // once both are available.
        trackService = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public void onServiceBound(final TrackService s) {
                updateStats();
            }
        };
        sessionService = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(final SessionService s) {
                updateStats();
            }
        };
    }


    public final void updateStats() {
        // Stops early when the fragment is detached, because showStats and getResources need an
        // attached fragment.
        if (!isAdded()) {
            return;
        }
        final TrackService trackService = this.trackService.service;
        if (trackService == null) {
            return;
        }
        final SessionService ss = this.sessionService.service;
        if (ss == null) {
            return;
        }
        // A call made while a load is running is dropped rather than queued.
        if (!loading.compareAndSet(false, true)) {
            return;
        }

        // The date is computed on the calling thread and passed as the task parameter.
        Date day = getToday();

        statsTask = new AsyncTask<Date, Void, SessionStats>() {
            @Override
            protected SessionStats doInBackground(Date... days) {
                // The fragment can be detached between scheduling and execution. Returning null
                // here leads onPostExecute to skip drawing.
                if (!isAdded()) {
                    return null;
                }
                try {
                    Date day = days[0];
                    return ss.getDayStats(day, true);
                } catch (Exception e) {
                    Logs.logFormattedError(LOG_TAG, "Stats projection failed ", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SessionStats sessionStats) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    // A null result means the fragment was detached before the background work
                    // started, or the stats query failed.
                    if (sessionStats == null) {
                        return;
                    }

                    // Uses the TrackService reference captured when updateStats ran, but reads its
                    // trackStats now, on the UI thread.
                    showStats(trackService.trackStats, sessionStats);
                    progressBar.setIndeterminate(false);
                } catch (IllegalStateException e) {
                    // the fragment is no longer attached to its activity
                } finally {
                    // Runs on every path, including the early returns, so a failed or skipped load
                    // never blocks later refreshes.
                    loading.set(false);
                }
            }

            @Override
            protected void onCancelled(SessionStats sessionStats) {
                loading.set(false);
            }
        };
        statsTask.executeOnExecutor(AppUtils.serialExecutor, day);
    }

    private static Date getToday() {
        // DaySummary.startOfDay truncates the current time to the start of the day, so every stats
        // query for a given day uses the same key.
        Date day = DaySummary.startOfDay(new Date()).getTime();
        return day;
    }

    /**
     * The first argument is the TrackService totals and the second is today's session stats.
     */
    abstract void showStats(SessionTotals sessionStats, SessionStats sessionStatsToday);

    /**
     * With percent 30, the ring gets a 30 slice in the metric color and a 70 slice in the "none"
     * color. Percent 0 draws only a grey 100 slice. Percent 100 or more, such as 130, draws only
     * the metric slice at that size.
     */
    public final void updateChart(Metric metric, int percent) {

        float progress = percent;
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();

        // Zero-sized slices are left out, so the data set holds one or two entries.
        if (progress > 0) {
            entries.add(new PieEntry(progress, ApplicationHolder.application.getString(metric.labelResourceId), metric));
            colors.add(ApplicationHolder.application.getResources().getColor(metric.colorResourceId));
        }
        if (progress < 100) {
            entries.add(new PieEntry(100 - progress, "", null));
            colors.add(ApplicationHolder.application.getResources().getColor(R.color.app_metric_none));
        }
        PieDataSet dataSet = ChartHelper.createPieDataSet(entries, colors);
        // Slice values are hidden because the progress is shown elsewhere, in the plot text.
        dataSet.setDrawValues(false);
        PieData data = ChartHelper.setupPieData(dataSet, null);
        chart.setData(data);
        ChartHelper.animateChart(chart);
    }
}
