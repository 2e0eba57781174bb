/*
 * Shows all-time statistics by joining the monthly stats from the month of the first track up to
 * the current month, merging their days into one summary. Loading runs on AppUtils.threadPool. The
 * plot menu item opens ActivityStatsAllPlotActivity.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torrolix.and.gliderun.ActivityStatsAllPlotActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

public class ActivityStatsAllStatsFragment extends ActivityStatsYearStatsFragment {

    protected static final String STATS_TAG = "ActivityStatsAllStatsFragment";

    /**
     * Overrides the year range with every month that has data, from the first recorded track to
     * the present.
     */
    @Override
    public final PeriodSummary loadStats(final SessionService sessionService, final Date date) {
        // The setting index selects a PeriodSpan, with index 2 as the default.
        period = PeriodSpan.values()[AppSettings
                .readInt("stats_period_time_period_group", 2)];

        final PeriodSummary periodSummary = new PeriodSummary();
        Date first = sessionService.findFirstTrackDate();

        // No first track date means no tracks, so the summary keeps its default bounds and no
        // days.
        if (first != null) {
            Calendar calendarFirst = DaySummary.monthStart(first, 0);
            Calendar calendarLast = DaySummary.monthStart(new Date(), 0);

            periodSummary.startDay = calendarFirst.getTimeInMillis();

            // Both ends are included: a first track in November viewed in January calls
            // getMonthStats for November, December and January.
            while (calendarFirst.getTimeInMillis() <= calendarLast.getTimeInMillis()) {
                PeriodSummary periodSummary1 = sessionService.getMonthStats(calendarFirst.getTime());

                periodSummary.days.addAll(periodSummary1.days);

                // startDay and endDay become the earliest start and latest end across all fetched
                // months.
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

    /**
     * Loading runs on AppUtils.threadPool instead of the inherited executor.
     */
    @Override
    public final Executor getExecutor() {
        return AppUtils.threadPool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Opens the all-time plot screen; other items go to the superclass.
            case R.id.action_stats_plot:
                final Intent myIntent = new Intent();

                myIntent.setClass(getActivity(), ActivityStatsAllPlotActivity.class);
                startActivity(myIntent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
