/*
 * Shows today's hydration intake as formatted text and as a bar chart inside a dialog fragment.
 * Each onResume creates a ServiceBinder for SessionService. Once it binds, refresh starts an
 * AsyncTask on AppUtils.threadPool that reads today's stats and builds the bar data off the UI
 * thread, and onPostExecute then fills the text and the chart. The loading flag allows one load at
 * a time, and onPause cancels the task, clears the flag and unbinds. The refresh menu item calls
 * invalidateStats for today before reloading.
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
import com.torrolix.and.gliderun.util.MeasureUnit;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.gliderun.view.widget.FloatingActionButton;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.ViewUtils;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityStatsMetricsActivityHydrationFragment extends GliderunDialogFragment implements View.OnClickListener {
    public static final String TAG = ActivityStatsMetricsActivityHydrationFragment.class.getSimpleName();
    private FloatingActionButton fab;
    private BarChart chart;
    private TextView hydrationText;
    private ProgressBar progress;
    /**
     * Replaced on every onResume and unbound in onPause. Its service field stays null until
     * binding completes, so refresh and the refresh menu item do nothing before then.
     */
    private ServiceBinder<SessionService> binding;
    /**
     * True while a load is in flight. It is cleared in onPostExecute's finally block, or by
     * onPause, because a cancelled AsyncTask never reaches onPostExecute.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Kept only so that onPause can cancel the running load.
     */
    private AsyncTask<Date, Void, SessionStats> loadTask;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.floating_action_button_new) {
            dismiss();
            Intent intent = new Intent();
            intent.setClass(getActivity(), NutritionDetailActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_activity_stats_metric_active_hydration, container, false);

        progress = (ProgressBar) rootView.findViewById(R.id.indicator_progress);

        fab = (FloatingActionButton) rootView.findViewById(R.id.floating_action_button_new);
        fab.setOnClickListener(this);

        hydrationText = (TextView) rootView.findViewById(R.id.stats_hydration_in);
        ViewUtils.setDrawable(hydrationText, Metric.HYDRATION);

        chart = (BarChart) rootView.findViewById(R.id.hydration_chart);

        // The chart is configured once here; its data is supplied after each load by
        // ChartHelper.setBarData.
        ChartHelper.setupBarChart(chart, new ChartHelper.IntegerFormatter());

        // Spins until a load delivers stats; a failed or skipped load leaves it spinning.
        progress.setIndeterminate(true);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_stats_refresh) {
            SessionService session = binding.service;
            if (session != null) {
                progress.setIndeterminate(true);
                Date day = startOfToday();
                // Runs before refresh so that the reload that follows reads today's stats after
                // the invalidation.
                session.invalidateStats(day, true, false, false, false);
                // If a load is already running, refresh starts no second one, and the spinner set
                // above stops only when that earlier load finishes.
                refresh();
            }

            // The item counts as handled even when the service is not bound yet and nothing was
            // done.
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel(true) may interrupt the background thread, and a cancelled task skips
        // onPostExecute, so the flag is reset on the next line instead.
        if (loadTask != null) loadTask.cancel(true);
        loading.set(false);
        binding.unbind(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh runs from the bound callback, which is how the first load after each resume
        // starts.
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
            progress.setIndeterminate(true);
            final Date day = startOfToday();
            // day is fixed here on the UI thread and passed as the task's only parameter, which is
            // read back as dates[0].
            loadTask = new AsyncTask<Date, Void, SessionStats>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask makes the
                // background write visible to the UI-thread callback.
                public BarData barData;

                @Override
                protected SessionStats doInBackground(Date... dates) {
                    return computeStats(dates);
                }

                private SessionStats computeStats(Date... dates) {
                    if (!isAdded()) return null;
                    try {
                        Date day = dates[0];
                        SessionStats sessionStats = session.getDayStats(day, true);
                        barData = ChartHelper.createHydrationBarData(sessionStats);

                        return sessionStats;
                    } catch (Exception e) {
                        Logs.logFormattedError(TAG, "Stats projection failed ", e);
                        // The null result is skipped in onPostExecute.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(SessionStats stats) {
                    try {
                        // A null result from a failed or skipped computation, or a detached
                        // fragment, ends here, and the finally block still clears loading.
                        if (!isAdded() || null == stats) return;
                        // The intake is formatted in the unit returned by
                        // MeasureUnit.getPreferred.
                        ViewUtils.setFormattedText(hydrationText, Metric.HYDRATION, MeasureUnit.formatWithUnit(stats.hydrationIntake, MeasureUnit.getPreferred(), true, true));

                        ChartHelper.setBarData(barData, chart);

                        // Reached only when both the text and the chart were updated.
                        progress.setIndeterminate(false);

                    } catch (IllegalStateException ignored) {
                    } finally {
                        // Clears loading for every delivered result, also a skipped one or when a
                        // view update throws; onPause clears it for a cancelled load.
                        loading.set(false);
                    }

                }
            }.executeOnExecutor(AppUtils.threadPool, day);
        }
    }

    private static Date startOfToday() {
        // Reads the clock on each call, so a load started just after midnight asks for the new
        // day.
        return DaySummary.startOfDay(new Date()).getTime();
    }

}
