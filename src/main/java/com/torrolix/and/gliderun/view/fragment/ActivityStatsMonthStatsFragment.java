/*
 * Shows one month of summary charts (sleep, calories out and in, hydration, weight, steps) by
 * supplying the month-specific hooks of AbstractActivityStatsPeriodStatsFragment. getPeriodDate
 * picks the month from statsId or the current date, and loadStats fetches its summary from
 * SessionService. showStats titles the host activity with the month and year before the base class
 * draws the charts. Each chart's BarData comes from the ChartHelper week builders with
 * highlighting on and value text off. reload invalidates the month's stats before refreshStats
 * loads them again.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.data.BarData;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.util.ChartHelper;

import java.util.Date;

public class ActivityStatsMonthStatsFragment extends AbstractActivityStatsPeriodStatsFragment {
    protected static final String TAG = ActivityStatsMonthStatsFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The listeners are attached only after super.onCreateView has built the view, so they
        // reach the chart fields as that call leaves them.
        ChartHelper.setGestureListener(sleepTotalsChart);
        ChartHelper.setGestureListener(caloriesOutTotalsChart);
        ChartHelper.setGestureListener(caloriesInTotalsChart);
        ChartHelper.setGestureListener(hydrationTotalsChart);
        ChartHelper.setGestureListener(weightChart);
        ChartHelper.setGestureListener(pedometerTotalsChart);

        return view;
    }

    @Override
    public final void reload() {
        SessionService service = serviceHolder.service;
        if (service != null) {
            // This is a no-op until the service is bound. The stats are invalidated first so that
            // refreshStats does not reuse the ones being discarded.
            service.invalidateStats(getPeriodDate(0), false, false, true, false);
            refreshStats();
        }
    }

    @Override
    public final Date getPeriodDate(int index) {
        // A set statsId is a millisecond timestamp of the month to show; otherwise the current
        // date is used. The index goes to DaySummary.monthStart with that date.
        Date date = this.statsId != null ? new Date(this.statsId.longValue()) : new Date();
        return DaySummary.monthStart(date, index).getTime();
    }

    @Override
    public final void showStats(PeriodSummary stats) {

        // Without an attached activity there is nothing to title or draw into, so the update is
        // dropped.
        if (!isAdded()) {
            return;
        }
        String dateLabel = TimeFormat.formatMonthYear(new Date(stats.startDay));
        ((NavigationHost) getActivity()).setTitle(dateLabel);

        super.showStats(stats);
    }

    @Override
    protected final BarData getWeightData(PeriodSummary stats) {
        BarData data = ChartHelper.createWeightWeekData(stats);
        // Highlighting stays on while per-bar value text is turned off. The five getters below
        // apply the same two settings to their own data.
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getSleepData(PeriodSummary stats) {
        BarData data = ChartHelper.createSleepWeekData(stats);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getHydrationData(PeriodSummary stats) {
        BarData data = ChartHelper.createHydrationWeekData(stats);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getPedometerData(PeriodSummary stats) {
        BarData data = ChartHelper.createStepsWeekData(stats);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getCaloriesOutData(PeriodSummary stats) {
        BarData data = ChartHelper.createCaloriesWeekData(stats);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getCaloriesInData(PeriodSummary stats) {
        BarData data = ChartHelper.createCaloriesInWeekData(stats);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    public final PeriodSummary loadStats(SessionService service, Date date) {
        return service.getMonthStats(date);
    }

    @Override
    public final PeriodSpan getPeriod() {
        return PeriodSpan.month;
    }

    @Override
    public final int getBarCount() {
        // A fixed 30 bars for the month view; the week view returns 7.
        return 30;
    }

}
