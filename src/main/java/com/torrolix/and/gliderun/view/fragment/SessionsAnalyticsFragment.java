/*
 * Loads one saved analytics config and plots the sessions that match it as a line chart, with one
 * line per chosen metric. onResume gets the config id from the hosting activity if that activity
 * is a PropertyStore. It then reads the config JSON from preferences, stored under
 * SESSION_ANALYTICS_VALUE followed by the id. Next it starts a background task on the shared
 * serial executor, and that task runs loadData. loadData sets sessionCount as a side effect, and
 * onPostExecute reads that count after the task finishes. onPause cancels the task, and the menu
 * opens the setup screen for the same id.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.SessionsAnalyticsSetupActivity;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.entity.SessionSummary;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the saved analytics that session_analytics_config names: the sessions that match its
 * filters, oldest first, with one line per chosen metric. The setup screen changes the config.
 */
public class SessionsAnalyticsFragment extends Fragment {
    static final String TAG = SessionsAnalyticsFragment.class.getSimpleName();
    private LineChart chart;
    private TextView summaryText;
    /**
     * Null when the activity is not a PropertyStore or has no id; in that case nothing loads and
     * the setup screen opens without an id extra.
     */
    private Long configId;
    private AsyncTask<Void, Void, LineData> loadTask;
    /**
     * Written by loadData on the executor thread and read only in onPostExecute, after that
     * thread's work is done.
     */
    private int sessionCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_sessions_analytics, container, false);
        chart = (LineChart) view.findViewById(R.id.sessions_analytics_chart);
        ChartHelper.styleLineChart(chart, new ChartHelper.IntegerFormatter());
        summaryText = (TextView) view.findViewById(R.id.sessions_analytics_summary);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A host that is not a PropertyStore leaves configId null, so the JSON lookup below is
        // skipped and the early return leaves the chart empty.
        configId = getActivity() instanceof PropertyStore ? (Long) ((PropertyStore) getActivity()).getValue("com.torrolix.and.gliderun.session_analytics_config") : null;
        // A config that is not saved yet shows nothing.
        String json = configId != null ? AppSettings.getPreferences().getString(SessionSummary.SESSION_ANALYTICS_VALUE + configId, null) : null;
        if (json == null) {
            return;
        }
        final SessionSummary config = SessionSummary.fromJson(json);
        // An empty or null name keeps the activity's current title.
        if (!TextUtils.isEmpty(config.name)) {
            getActivity().setTitle(config.name);
        }
        // The task is queued on AppUtils.serialExecutor, so it waits behind any earlier work on
        // that executor instead of running beside it.
        loadTask = new AsyncTask<Void, Void, LineData>() {
            @Override
            protected LineData doInBackground(Void... params) {
                return loadData(config);
            }

            @Override
            protected void onPostExecute(LineData data) {
                // The fragment may be detached by the time loading ends, and getString needs it to
                // be attached.
                if (!isAdded()) {
                    return;
                }
                summaryText.setText(getString(R.string.sessions_analytics_count, sessionCount));
                chart.setData(data);
                ChartHelper.animateChart(chart);
            }
        }.executeOnExecutor(AppUtils.serialExecutor);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            // A task cancelled with AsyncTask.cancel does not reach onPostExecute, so a load that
            // ends after the pause never touches the views.
            loadTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sessions_analytics_setup) {
            Intent intent = new Intent(getActivity(), SessionsAnalyticsSetupActivity.class);
            // Without an id the setup screen starts with no config extra.
            if (configId != null) {
                intent.putExtra("com.torrolix.and.gliderun.session_analytics_config", configId);
            }
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the sessions inside the config's bounds (a bound of 0 is none) and of its session
     * types (none chosen takes every type), and makes one line per metric, skipping sessions
     * without a value for it.
     */
    final LineData loadData(final SessionSummary config) {
        final List<TrackActivity> sessions = new ArrayList<>();
        // Each bound that is zero or negative is passed as null; for example, dateStartMillis 0
        // gives a null start date while durationMax 3600 is passed unchanged.
        DataAccess.getInstance().iterateActivities(
                config.dateStartMillis > 0 ? new Date(config.dateStartMillis) : null,
                config.dateEndMillis > 0 ? new Date(config.dateEndMillis) : null,
                config.durationMin > 0 ? config.durationMin : null,
                config.durationMax > 0 ? config.durationMax : null,
                config.distanceMin > 0 ? config.distanceMin : null,
                config.distanceMax > 0 ? config.distanceMax : null,
                new Callback<TrackActivity>() {
                    @Override
                    public void onStart() {
                        // Clears the list so that it only holds sessions collected in this pass.
                        sessions.clear();
                    }

                    @Override
                    public boolean accept(TrackActivity session) {
                        // An empty sessionTypes set keeps every session; otherwise a session is
                        // kept only if its type is in the set.
                        if (config.sessionTypes.isEmpty() || config.sessionTypes.contains(session.sessionType)) {
                            sessions.add(session);
                        }
                        // Returns true for each session, whether it was kept or not.
                        return true;
                    }

                    @Override
                    public void onFinish() {
                    }
                });
        sessionCount = sessions.size();

        List<LineDataSet> dataSets = new ArrayList<>();
        for (Metric metric : config.metrics) {
            ArrayList<Entry> entries = new ArrayList<>();
            // The x value is the session's index in the filtered list. Skipped sessions still use
            // up their index, so all lines share one x axis; for example, power values 0, 200 and
            // 210 give the points (1, 200) and (2, 210).
            for (int i = 0; i < sessions.size(); i++) {
                double value = valueOf(sessions.get(i), metric);
                if (value > 0) {
                    entries.add(new Entry(i, (float) value));
                }
            }
            // A data set is added even when it has no entries, so each metric in the config gets a
            // line.
            dataSets.add(ChartHelper.createLineDataSet(entries, metric, 0));
        }
        return new LineData(dataSets.toArray(new LineDataSet[0]));
    }

    /**
     * The session's statistic for one of the metrics that the setup screen offers; 0 for others.
     */
    static double valueOf(TrackActivity session, Metric metric) {
        // A metric that falls to the default returns 0. Because loadData only keeps values above
        // 0, such a line has no points.
        switch (metric) {
            case PEDOMETER_CADENCE_MEDIAN:
                return session.statPedometerCadenceMedian;
            case CRANK_CADENCE_MEDIAN:
                return session.statCrankCadenceMedian;
            case WHEEL_CADENCE_MEDIAN:
                return session.statWheelCadenceMedian;
            case POWER_MEDIAN:
                return session.statPowerMedian;
            case HEART_RATE_MEDIAN:
                return session.statHeartRateMedian;
            case SPEED_AVERAGE_MOVING:
                return session.statSpeedAverageMoving;
            default:
                return 0;
        }
    }
}
