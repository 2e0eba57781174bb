/*
 * Shows a live heart rate and a bar chart of today's heart rate by hour, binding three services
 * while resumed. Readings from TrackService and SensorService both go to showHeartRate, which
 * posts to the main thread, so the most recent post sets the text. When SessionService binds, a
 * background task loads today's day stats, starting from midnight, into the chart on the serial
 * executor. onPause cancels that task, removes the stats listener from TrackService and unbinds
 * all three services.
 */
package com.torrolix.and.gliderun.view.fragment.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.StatusListener;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.util.HeartRateUnit;
import com.torrolix.and.gliderun.view.fragment.GliderunDialogFragment;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;

import java.util.Date;

/**
 * Shows the live heart rate that SensorService's sensors and TrackService report and a chart of
 * today's average heart rate by hour; the heart-rate counterpart of WeightMonitorDialogFragment.
 */
public class HeartRateMonitorDialogFragment extends GliderunDialogFragment implements TrackService.StatsListener, StatusListener {
    public static final String TAG = HeartRateMonitorDialogFragment.class.getSimpleName();
    /**
     * Shows the searching text until the first reading arrives.
     */
    TextView valueView;
    private BarChart chart;
    private ServiceBinder<TrackService> trackConnection;
    private ServiceBinder<SensorService> sensorConnection;
    private ServiceBinder<SessionService> sessionConnection;
    /**
     * Created only once SessionService binds, so it can still be null at onPause.
     */
    private AsyncTask<Date, Void, BarData> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_heart_rate_monitor_dialog, container, false);
        valueView = (TextView) layout.findViewById(R.id.heart_rate_value);
        valueView.setText(R.string.general_searching);
        chart = (BarChart) layout.findViewById(R.id.heart_rate_chart);
        ChartHelper.setupBarChart(chart, new ChartHelper.IntegerFormatter());
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackConnection = new ServiceBinder<TrackService>(TrackService.class, getActivity()) {
            @Override
            public void onServiceBound(TrackService service) {
                service.addStatsListener(HeartRateMonitorDialogFragment.this);
            }
        };
        sensorConnection = new ServiceBinder<SensorService>(SensorService.class, getActivity()) {
            @Override
            public void onServiceBound(SensorService service) {
                service.addStatusListener(HeartRateMonitorDialogFragment.this);
            }

            // The status listener is removed when this binding ends, while the TrackService stats
            // listener is removed explicitly in onPause.
            @Override
            public void onServiceUnbound(SensorService service) {
                service.removeStatusListener(HeartRateMonitorDialogFragment.this);
            }
        };
        sessionConnection = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(final SessionService service) {
                // Each binding starts a new load, so each resume reloads the chart.
                loadTask = new AsyncTask<Date, Void, BarData>() {
                    @Override
                    protected BarData doInBackground(Date... days) {
                        // days[0] is the start of the current day, computed when the service was
                        // bound.
                        return ChartHelper.createHeartRateBarData(service.getDayStats(days[0], false));
                    }

                    @Override
                    protected void onPostExecute(BarData data) {
                        // The result may arrive after the dialog is detached, when the chart must
                        // be left alone.
                        if (isAdded()) {
                            ChartHelper.setBarData(data, chart);
                        }
                    }
                }.executeOnExecutor(AppUtils.serialExecutor, DaySummary.startOfDay(new Date()).getTime());
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the load so that a late result does not reach onPostExecute.
        if (loadTask != null) loadTask.cancel(true);
        // Null if the pause comes before TrackService finished binding.
        if (trackConnection.service != null) {
            trackConnection.service.removeStatsListener(this);
        }
        trackConnection.unbind(getActivity());
        sensorConnection.unbind(getActivity());
        sessionConnection.unbind(getActivity());
    }

    /**
     * The sensors' heart rate, whether or not a session records.
     */
    @Override
    public final void onStatus(final int heartRate, String sensorId) {
        showHeartRate(heartRate);
    }

    /**
     * The session's current heart rate comes first; the day's totals are used when no session
     * runs. Without either the text is left unchanged.
     */
    @Override
    public final void onTrackUpdated(final SessionTotals totals, final SessionMetrics metrics) {
        final int heartRate;
        // Session metrics win over totals; for example, metrics with 142 and totals with 120 show
        // 142, and null metrics with totals of 120 show 120.
        if (metrics != null && metrics.hasHeartRate()) {
            heartRate = metrics.heartRate;
        } else if (totals != null && totals.hasHeartRate()) {
            heartRate = totals.heartRate;
        } else {
            return;
        }
        showHeartRate(heartRate);
    }

    private void showHeartRate(final int heartRate) {
        // Callbacks can arrive on service threads, so the text is set on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Skips the update if the dialog was detached before the post ran.
                if (isAdded()) {
                    valueView.setText(Html.fromHtml(HeartRateUnit.formatWithUnit(heartRate, true, true, null)));
                }
            }
        });
    }
}
