/*
 * Plots one month of stats, picked by statsId or the current date, by filling in the
 * month-specific hooks of ActivityStatsPeriodPlotFragment. periodDateAt turns an index into a
 * month start and loadStats fetches that month's summary from SessionService. applyStats titles
 * the host with the month and year, then delegates to the base class. reload invalidates the
 * month's stats before refreshData runs the load again.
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

public class ActivityStatsMonthPlotFragment extends ActivityStatsPeriodPlotFragment {
    protected static final String TAG = ActivityStatsMonthPlotFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void reload() {
        SessionService service = sessionServiceHolder.service;
        if (service != null) {
            // Nothing happens until the session service is bound. Invalidation must come before
            // refreshData, or the refresh could pick up the stats just marked stale.
            service.invalidateStats(periodDateAt(0), false, false, true, false);
            refreshData();
        }
    }

    @Override
    public final SimpleDateFormat createDateFormat() {
        // Axis labels show the two-digit day of the month, for example "07".
        return new SimpleDateFormat("dd", Locale.getDefault());
    }

    @Override
    public final Date periodDateAt(int index) {
        // When statsId is set, it is a millisecond timestamp that selects the month to show;
        // otherwise the current date is used. The index is passed on to DaySummary.monthStart
        // together with that date.
        Date date = this.statsId != null ? new Date(this.statsId.longValue()) : new Date();
        return DaySummary.monthStart(date, index).getTime();
    }

    @Override
    public final void applyStats(PeriodSummary stats) {
        // When the fragment is detached, getActivity() returns null, so both the title update and
        // the base class handling are skipped.
        if (!isAdded()) {
            return;
        }
        String dateLabel = TimeFormat.formatMonthYear(new Date(stats.startDay));
        ((NavigationHost) getActivity()).setTitle(dateLabel);
        super.applyStats(stats);
    }

    @Override
    public final PeriodSummary loadStats(SessionService service, Date date) {
        return service.getMonthStats(date);
    }

    @Override
    public final PeriodSpan getPeriod() {
        return PeriodSpan.month;
    }

}
