package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppUtils;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bar charts of one period (week, month, year or all time): sleep, calories out and in,
 * hydration, weight and steps, one bar per entry of the period's summary. The bar counterpart of
 * ActivityStatsPeriodPlotFragment.
 */
public abstract class AbstractActivityStatsPeriodStatsFragment extends Fragment {
    protected BarChart sleepTotalsChart;
    protected BarChart caloriesOutTotalsChart;
    protected BarChart caloriesInTotalsChart;
    protected BarChart hydrationTotalsChart;
    protected BarChart weightChart;
    protected BarChart pedometerTotalsChart;
    protected ServiceBinder<SessionService> serviceHolder;
    /**
     * The stats_id argument: a time inside the period shown, or null for the current period.
     */
    protected Long statsId;
    PeriodSpan period;
    /**
     * The labels of the last stats shown, by bar index; null gives each bar its number.
     */
    private Map<Integer, String> axisLabels;
    private final AtomicBoolean loading = new AtomicBoolean(false);
    private AsyncTask<Date, Void, PeriodSummary> loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_activity_stats_period_stats, container, false);
        if (getActivity() instanceof PropertyStore || getArguments() != null) {
            statsId = ArgumentReader.getLongArgument("com.torrolix.and.gliderun.stats_id", this);
        }
        period = getPeriod();

        sleepTotalsChart = setupChart(view, R.id.stats_sleep_chart);
        caloriesOutTotalsChart = setupChart(view, R.id.stats_calories_chart);
        caloriesInTotalsChart = setupChart(view, R.id.stats_calories_in_chart);
        hydrationTotalsChart = setupChart(view, R.id.stats_hydration_chart);
        weightChart = setupChart(view, R.id.stats_weight_chart);
        pedometerTotalsChart = setupChart(view, R.id.stats_pedometer_chart);
        return view;
    }

    private BarChart setupChart(View view, int id) {
        BarChart chart = (BarChart) view.findViewById(id);
        ChartHelper.setupBarChart(chart, createAxisFormatter());
        return chart;
    }

    /**
     * The x axis labels: by default the label that getAxisLabels gave the bar, else its number
     * counted from 1.
     */
    protected IAxisValueFormatter createAxisFormatter() {
        return new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                int index = (int) value;
                if (axisLabels != null) {
                    String label = axisLabels.get(index);
                    return label != null ? label : "";
                }
                return String.valueOf(index + 1);
            }
        };
    }

    /**
     * Labels by bar index for the stats shown; null numbers the bars.
     */
    public Map<Integer, String> getAxisLabels(PeriodSummary stats) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        serviceHolder = new ServiceBinder<SessionService>(SessionService.class, getActivity()) {
            @Override
            public void onServiceBound(SessionService service) {
                refreshStats();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        serviceHolder.unbind(getActivity());
    }

    public Executor getExecutor() {
        return AppUtils.serialExecutorF;
    }

    /**
     * Loads the stats of the period shown off the main thread and shows them. Does nothing when the
     * fragment is detached or the session service is not bound; a call made while a load runs is
     * dropped.
     */
    public final void refreshStats() {
        if (!isAdded()) {
            return;
        }
        final SessionService service = serviceHolder.service;
        if (service == null || !loading.compareAndSet(false, true)) {
            return;
        }
        loadTask = new AsyncTask<Date, Void, PeriodSummary>() {
            @Override
            protected PeriodSummary doInBackground(Date... dates) {
                return loadStats(service, dates[0]);
            }

            @Override
            protected void onPostExecute(PeriodSummary stats) {
                try {
                    if (isAdded() && stats != null) {
                        showStats(stats);
                    }
                } finally {
                    loading.set(false);
                }
            }

            @Override
            protected void onCancelled(PeriodSummary stats) {
                loading.set(false);
            }
        }.executeOnExecutor(getExecutor(), getPeriodDate(0));
    }

    /**
     * Fills each chart with the data its builder makes from the stats.
     */
    public void showStats(PeriodSummary stats) {
        if (!isAdded()) {
            return;
        }
        axisLabels = getAxisLabels(stats);
        showChart(getSleepData(stats), sleepTotalsChart);
        showChart(getCaloriesOutData(stats), caloriesOutTotalsChart);
        showChart(getCaloriesInData(stats), caloriesInTotalsChart);
        showChart(getHydrationData(stats), hydrationTotalsChart);
        showChart(getWeightData(stats), weightChart);
        showChart(getPedometerData(stats), pedometerTotalsChart);
    }

    private void showChart(BarData data, BarChart chart) {
        chart.getXAxis().setAxisMinimum(-0.5f);
        chart.getXAxis().setAxisMaximum(getBarCount() - 0.5f);
        ChartHelper.replaceBarData(data, chart);
    }

    public abstract void reload();

    /**
     * The start of the period that lies the given number of periods from the one shown.
     */
    public abstract Date getPeriodDate(int index);

    public abstract PeriodSummary loadStats(SessionService service, Date date);

    public abstract PeriodSpan getPeriod();

    public abstract int getBarCount();

    protected abstract BarData getWeightData(PeriodSummary stats);

    protected abstract BarData getSleepData(PeriodSummary stats);

    protected abstract BarData getHydrationData(PeriodSummary stats);

    protected abstract BarData getPedometerData(PeriodSummary stats);

    protected abstract BarData getCaloriesOutData(PeriodSummary stats);

    protected abstract BarData getCaloriesInData(PeriodSummary stats);
}
