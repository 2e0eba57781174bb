/*
 * Plots one week of stats, picked by statsId or the current date, by filling in the week-specific
 * hooks of ActivityStatsPeriodPlotFragment. periodDateAt turns an index into a week start and
 * loadStats fetches that week's summary from SessionService. applyStats titles the host with the
 * week's first and last day, then delegates to the base class. reload invalidates the week's stats
 * before refreshData loads them again.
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
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.NavigationHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivityStatsWeekPlotFragment extends ActivityStatsPeriodPlotFragment {
    protected static final String TAG = ActivityStatsWeekPlotFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void reload() {
        SessionService service = sessionServiceHolder.service;

        if (service != null) {
            // Nothing happens until the service is bound. Invalidation has to precede refreshData,
            // or the refresh could read the stats just marked stale.
            service.invalidateStats(periodDateAt(0), false, true, false, false);
            refreshData();
        }
    }

    @Override
    public final PeriodSummary loadStats(SessionService sessionService, Date date) {
            PeriodSummary periodSummary = sessionService.getWeekStats(date);
            return periodSummary;
    }

    @Override
    public final SimpleDateFormat createDateFormat() {
        // Axis labels are abbreviated weekday names in the default locale, for example "Mon" in
        // English.
        return new SimpleDateFormat("EEE", Locale.getDefault());
    }

    @Override
    public final void applyStats(PeriodSummary stats) {
        // A detached fragment has no activity to title, so both the title update and the base
        // class handling are skipped.
        if (!isAdded()) {
            return;
        }

        String dateFrom = TimeFormat.formatDayMonth(new Date(stats.startDay));
        String dateTo = TimeFormat.formatDayMonth(new Date(stats.endDay));
        // Joins the formatted start and end days with " - " to give the week's range as the title.
        String dateLabel = dateFrom + " - " + dateTo;
        ((NavigationHost) getActivity()).setTitle(dateLabel);

        super.applyStats(stats);
    }

    @Override
    public final Date periodDateAt(int index) {
        // A set statsId is a millisecond timestamp of the week to show; otherwise the current date
        // is used. The index goes to DaySummary.weekStart with that date.
        Date date = this.statsId != null ? new Date(this.statsId.longValue()) : new Date();
        return DaySummary.weekStart(date, index).getTime();
    }

    @Override
    public final PeriodSpan getPeriod() {
        return PeriodSpan.week;
    }

}
