/*
 * Plots statistics for one year, taken from statsId or the current time. loadStats stores the
 * grouping setting in period before fetching the year's PeriodSummary, and getEntryTime then uses
 * that period to move each day onto its bucket. applyStats titles the host with the four-digit
 * year before delegating.
 */
package com.torrolix.and.gliderun.view.fragment;

import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.util.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityStatsYearPlotFragment extends ActivityStatsPeriodPlotFragment {
	protected static final String TAG = ActivityStatsYearPlotFragment.class.getSimpleName();

	@Override
	public final Date periodDateAt(int offset) {
		return DaySummary.yearStart(statsId != null ? new Date(statsId) : new Date(), offset).getTime();
	}
	
	@Override
	public final long getEntryTime(Calendar calendar, DaySummary day) {
        calendar.setTimeInMillis(day.dayStart);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
		// Minute, second and millisecond are cleared first; the switch then moves the day to the
		// first of its year or month, or to Monday of its week with Monday set as first weekday,
		// and any other period keeps the day.
		switch (period) {
            case year: calendar.set(Calendar.DAY_OF_MONTH, 1); calendar.set(Calendar.MONTH, 0); break;
            case month: calendar.set(Calendar.DAY_OF_MONTH, 1); break;
            case week: calendar.setFirstDayOfWeek(Calendar.MONDAY); calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); break;
            default: break;
		}
        return calendar.getTime().getTime();
	}	
	
	@Override
	public PeriodSummary loadStats(SessionService mService, Date pDate) {
		// The stored setting indexes PeriodSpan.values() with default 2; a value outside that
		// range throws.
		period = PeriodSpan.values()[AppSettings.readInt("stats_period_time_period_group", 2)];
		return mService.getYearStats(pDate);
	}

	@Override
	public final void reload() {
		SessionService service = sessionServiceHolder.service;
		if (service != null) {
			service.invalidateStats(periodDateAt(0), false, false, false, true);
			refreshData();
		}
	}		
	
	@Override
	public void applyStats(PeriodSummary stats) {
		if (!isAdded()) return;

		SimpleDateFormat fTitle = new SimpleDateFormat("yyyy", Locale.getDefault());
		String title = fTitle.format(stats.startDay);
		((NavigationHost)getActivity()).setTitle(title);
		
		super.applyStats(stats);
	}

	@Override
	public final PeriodSpan getPeriod() {
		return PeriodSpan.year;
	}	
	
}
