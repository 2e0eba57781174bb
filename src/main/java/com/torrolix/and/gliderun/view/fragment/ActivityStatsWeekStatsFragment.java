/*
 * Shows one week of summary charts (sleep, calories out and in, hydration, weight, steps) by
 * supplying the week-specific hooks of AbstractActivityStatsPeriodStatsFragment. getPeriodDate
 * picks the week from statsId or the current date, and loadStats fetches its summary from
 * SessionService. showStats titles the host with the week's day range before the base class draws
 * the charts. The x axis formatter turns bar indexes into weekday names. reload invalidates the
 * week's stats before refreshStats loads them again.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.util.ChartHelper;

import java.util.Calendar;
import java.util.Date;

public class ActivityStatsWeekStatsFragment extends AbstractActivityStatsPeriodStatsFragment {
    protected static final String TAG = ActivityStatsWeekStatsFragment.class.getSimpleName();

    @Override
    protected final IAxisValueFormatter createAxisFormatter(){
        return new IAxisValueFormatter() {

            // Each formatter owns one Calendar, which is reused and overwritten on every call;
            // only its day of week is set.
            Calendar calendar = Calendar.getInstance();

            @Override
            public final String getFormattedValue(float value, AxisBase axis) {
                // The bar index is shifted by two into a DAY_OF_WEEK value: index 0 gives 2,
                // Calendar.MONDAY, and index 1 gives 3, Calendar.TUESDAY.
                calendar.set(Calendar.DAY_OF_WEEK, (int) (value + 2.0F) % 7);
                return TimeFormat.formatWeekday(calendar);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void reload() {
        SessionService service = serviceHolder.service;
        if (service != null) {
            // This is a no-op until the service is bound. Invalidating first keeps refreshStats
            // from reusing the stats being discarded.
            service.invalidateStats(getPeriodDate(0), false, true, false, false);
            refreshStats();
        }
    }

    @Override
    public final PeriodSummary loadStats(SessionService sessionService, Date date) {
        return sessionService.getWeekStats(date);
    }

    @Override
    public final void showStats(PeriodSummary stats) {
        // Without an attached activity there is nothing to title or draw into, so the update is
        // dropped.
        if (!isAdded()) {
            return;
        }

        String dateFrom = TimeFormat.formatDayMonth(new Date(stats.startDay));
        String dateTo = TimeFormat.formatDayMonth(new Date(stats.endDay));
        String dateLabel = dateFrom + " - " + dateTo;
        ((NavigationHost) getActivity()).setTitle(dateLabel);

        super.showStats(stats);
    }

    @Override
    protected final BarData getWeightData(PeriodSummary stats) {
        // Week charts use the ChartHelper data as returned, whereas the month view turns
        // highlighting on and value text off.
        return ChartHelper.createWeightWeekData(stats);
    }

    @Override
    protected final BarData getSleepData(PeriodSummary stats) {
        return ChartHelper.createSleepWeekData(stats);
    }

    @Override
    protected final BarData getHydrationData(PeriodSummary stats) {
        return ChartHelper.createHydrationWeekData(stats);
    }

    @Override
    protected final BarData getPedometerData(PeriodSummary stats) {
        return ChartHelper.createStepsWeekData(stats);
    }

    @Override
    protected final BarData getCaloriesOutData(PeriodSummary stats) {
        return ChartHelper.createCaloriesWeekData(stats);
    }

    @Override
    protected final BarData getCaloriesInData(PeriodSummary stats) {
        return ChartHelper.createCaloriesInWeekData(stats);
    }

    @Override
    public final Date getPeriodDate(int index) {
        // A set statsId is a millisecond timestamp of the week to show; otherwise the current date
        // is used. The index goes to DaySummary.weekStart with that date.
        Date date = this.statsId != null ? new Date(this.statsId.longValue()) : new Date();
        return DaySummary.weekStart(date, index).getTime();
    }

    @Override
    public final PeriodSpan getPeriod() {
        return PeriodSpan.week;
    }

    @Override
    public final int getBarCount() {
        // Seven bars, one per day of the week, against 30 in the month view.
        return 7;
    }

}
