/*
 * Builds an all-time summary for the plot by joining the monthly stats from the month of the first
 * track up to the current month. It reuses the year plot fragment's view and apply logic
 * unchanged.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.util.AppSettings;

import java.util.Calendar;
import java.util.Date;

public class ActivityStatsAllPlotFragment extends ActivityStatsYearPlotFragment {

    protected static final String PLOT_TAG = "ActivityStatsAllPlotFragment";

    @Override
    public final PeriodSummary loadStats(final SessionService sessionService, final Date date) {
        // The period comes from the stats_period_time_period_group setting, defaulting to index 2
        // in PeriodSpan.values().
        period = PeriodSpan.values()[AppSettings
                .readInt("stats_period_time_period_group", 2)];

        final PeriodSummary periodSummary = new PeriodSummary();
        Date first = sessionService.findFirstTrackDate();

        // With no tracks, an empty summary with default bounds is returned.
        if (first != null) {
            Calendar calendarFirst = DaySummary.monthStart(first, 0);
            Calendar calendarLast = DaySummary.monthStart(new Date(), 0);

            periodSummary.startDay = calendarFirst.getTimeInMillis();

            // Walks one month at a time, both ends included: a first track in March viewed in May
            // makes three getMonthStats calls, for March, April and May.
            while (calendarFirst.getTimeInMillis() <= calendarLast.getTimeInMillis()) {
                PeriodSummary periodSummary1 = sessionService.getMonthStats(calendarFirst.getTime());

                periodSummary.days.addAll(periodSummary1.days);

                // startDay is seeded with the first month's start, so the min can only move it
                // earlier; endDay keeps the latest month end.
                periodSummary.startDay =
                        periodSummary1.startDay < periodSummary.startDay ? periodSummary1.startDay :
                                periodSummary.startDay;

                periodSummary.endDay =
                        periodSummary1.endDay > periodSummary.endDay ? periodSummary1.endDay : periodSummary.endDay;

                calendarFirst.add(Calendar.MONTH, 1);
            }
        }
        return periodSummary;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        View view = super.onCreateView(inflater, container, bundle);

        return view;
    }

    @Override
    public final void applyStats(final PeriodSummary periodSummary) {
        super.applyStats(periodSummary);

    }

}
