/*
 * Builds the year view's bar charts for weight, sleep, hydration, steps and calories in and out,
 * plus month axis labels, from a PeriodSummary for the year chosen by statsId or the current time.
 * Each get...Data method turns one per-day map into bars whose x is a running index in the map's
 * iteration order, not a day offset, then makes the data highlightable and hides value labels.
 * loadStats stores the grouping setting in period before fetching year stats; reload invalidates
 * and refreshes them; showStats titles the host with the year before delegating.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.PeriodSpan;
import com.torrolix.and.gliderun.view.NavigationHost;
import com.torrolix.and.gliderun.view.util.ChartHelper;
import com.torrolix.and.util.AppSettings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ActivityStatsYearStatsFragment extends AbstractActivityStatsPeriodStatsFragment {
	protected static final String TAG = ActivityStatsYearStatsFragment.class.getSimpleName();

	@Override
	public final Date getPeriodDate(int offset) {
		// A null statsId falls back to the current time; offset is handed unchanged to
		// DaySummary.yearStart.
		return DaySummary.yearStart(statsId != null ? new Date(statsId) : new Date(), offset).getTime();
	}

	@Override
	protected final BarData getWeightData(PeriodSummary stats) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		Map<Long, Integer> weightByDay = stats.weightByDay();
		int x = 0;
		// Days absent from weightByDay get no bar, so later bars shift left rather than leaving
		// gaps.
		for (Map.Entry<Long, Integer> day : weightByDay.entrySet()) {
            entries.add(new BarEntry(x, day.getValue()));
			x++;
		}

		BarData data = ChartHelper.createBarData(entries, new ChartHelper.WeightFormatter(), Metric.WEIGHT);
		data.setHighlightEnabled(true);
		data.setDrawValues(false);
		return data;
	}
	
	@Override
	protected final BarData getSleepData(PeriodSummary stats) {
		Map<Long, Long> deepByDay = new TreeMap<Long, Long>();
		Map<Long, Long> lightByDay = new TreeMap<Long, Long>();

		// Sum deep and light sleep times per bucket key
		Calendar calendar = Calendar.getInstance();
		// Entries whose dayStart falls on the same calendar day are summed under one key, so light
		// times 30 and 20 on one day give 50; the TreeMaps keep keys ascending, so bars run oldest
		// first.
		for (DaySummary day : stats.days) {
            long t = day.dayStart;
            long deep = day.deepSleepTime;
            long light = day.lightSleepTime;
            calendar.setTimeInMillis(t);
            // DateUtils.truncate to Calendar.DATE zeroes the time of day, giving that day's
            // midnight in the default time zone as key.
            long dayK = org.apache.commons.lang3.time.DateUtils.truncate(calendar, Calendar.DATE).getTimeInMillis();

            long sDeep = deepByDay.get(dayK) != null ? deepByDay.get(dayK) : 0L;
            deepByDay.put(dayK, deep + sDeep);

            long sLight = lightByDay.get(dayK) != null ? lightByDay.get(dayK) : 0L;
            lightByDay.put(dayK, light + sLight);
		}

		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		int x = 0;
		// Every key was written to both maps in the same pass, so the deep lookup for a light key
		// is not null.
		for (Map.Entry<Long, Long> day : lightByDay.entrySet()) {
			float vLight = lightByDay.get(day.getKey());
			float vDeep = deepByDay.get(day.getKey());
            // Each bar stacks light first and deep second, the same order as the two Metric values
            // given to createBarData.
            entries.add(new BarEntry(x, new float[]{ vLight, vDeep }));
			x++;
		}

		BarData data = ChartHelper.createBarData(entries, new ChartHelper.SleepIndexFormatter() , Metric.SLEEP_LIGHT_TIME, Metric.SLEEP_DEEP_TIME );
        data.setValueFormatter(new   ChartHelper.SleepIndexFormatter());
		data.setHighlightEnabled(true);
		data.setDrawValues(false);
		return data;
	}

	@Override
	protected final BarData getHydrationData(PeriodSummary stats) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

		Map<Long, Integer> hydrationByDay = stats.hydrationByDay();
		int x = 0;
		for (Map.Entry<Long, Integer> day : hydrationByDay.entrySet()) {
			// A null day value becomes a zero-height bar, so the index sequence has no holes.
			float value = day.getValue() != null ? (float) day.getValue() : 0;
            entries.add(new BarEntry(x, value));
			x++;
		}

		BarData data = ChartHelper.createBarData(entries ,new ChartHelper.HydrationFormatter(), Metric.HYDRATION);
		data.setHighlightEnabled(true);
		data.setDrawValues(false);
		return data;
	}

	@Override
	protected final BarData getPedometerData(PeriodSummary stats) {
		ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
		Map<Long, Integer> stepsByDay = stats.stepsByDay();
		int x = 0;
		for (Map.Entry<Long, Integer> day : stepsByDay.entrySet()) {
			float value = day.getValue() != null ? day.getValue() : 0;
            entries.add(new BarEntry( x, value));
			x++;
		}

        // Steps are given no formatter, unlike the other charts.
        BarData data = ChartHelper.createBarData(entries, null , Metric.PEDOMETER_STEPS);
		data.setHighlightEnabled(true);
		data.setDrawValues(false);
		return data;
	}

    @Override
    protected final BarData getCaloriesOutData(PeriodSummary stats) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        Map<Long, Integer> caloriesByDay = stats.caloriesByDay();
        int x = 0;
        for (Map.Entry<Long, Integer> day : caloriesByDay.entrySet()) {
            float value = day.getValue() != null ? (float) day.getValue() : 0;
            entries.add(new BarEntry(x, value));
            x++;
        }

        BarData data = ChartHelper.createBarData(entries, new ChartHelper.CaloriesFormatter(), Metric.CALORIES);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }

    @Override
    protected final BarData getCaloriesInData(PeriodSummary stats) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
        Map<Long, Integer> caloriesByDay = stats.caloriesIntakeByDay();
        int x = 0;
        for (Map.Entry<Long, Integer> day : caloriesByDay.entrySet()) {
            float value = day.getValue() != null ? (float) day.getValue() : 0;
            entries.add(new BarEntry(x, value));
            x++;
        }

        BarData data = ChartHelper.createBarData(entries, new ChartHelper.CaloriesFormatter(), Metric.CALORIES_IN);
        data.setHighlightEnabled(true);
        data.setDrawValues(false);
        return data;
    }


    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

		// The six chart fields are styled only after super.onCreateView has built the layout.
		ChartHelper.styleChart(sleepTotalsChart);
		ChartHelper.styleChart(caloriesOutTotalsChart);
		ChartHelper.styleChart(caloriesInTotalsChart);
		ChartHelper.styleChart(hydrationTotalsChart);
		ChartHelper.styleChart(weightChart);
		ChartHelper.styleChart(pedometerTotalsChart);


        return view;
    }

   	@Override
	public PeriodSummary loadStats(SessionService mService, Date pDate) {
		// The grouping setting indexes PeriodSpan.values() with default 2 and is stored in period
		// before the year stats are fetched.
		period = PeriodSpan.values()[AppSettings.readInt("stats_period_time_period_group", 2)];
		return mService.getYearStats(pDate);
	}

	@Override
	public final void reload() {
		SessionService service = serviceHolder.service;
		if (service != null) {
			// With no bound service nothing is invalidated or refreshed.
			service.invalidateStats(getPeriodDate(0), false, false, false, true);
			refreshStats();
		}
	}
	
	@Override
	public final void showStats(PeriodSummary stats) {
		// A detached fragment has no activity to title, so late results are ignored; the host must
		// implement NavigationHost or the cast fails.
		if (!isAdded()) return;

		SimpleDateFormat fTitle = new SimpleDateFormat("yyyy", Locale.getDefault());
		String title = fTitle.format(stats.startDay);
		((NavigationHost)getActivity()).setTitle(title);
		
		super.showStats(stats);
	}

	@Override
	public final PeriodSpan getPeriod() {
		return PeriodSpan.year;
	}

	@Override
    public final Map<Integer, String> getAxisLabels(PeriodSummary stats) {
        DateFormat df = new SimpleDateFormat("MMM" , Locale.getDefault());


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stats.startDay);

        // One label per month between the period's start and end
        Map<Integer, String> month = new HashMap<Integer, String>();
        int i = 0;
        // startDay gives the first label and each pass adds one month until endDay is reached; if
        // endDay is twelve months after startDay, keys 0 to 11 get short month names.
        while (calendar.getTime().before(new Date(stats.endDay))) {
            long tLegend = calendar.getTimeInMillis();
            String nf = df.format(calendar.getTime());
            calendar.add(Calendar.MONTH, 1);
            month.put(i, nf);
            i++;
        }
        return month;
    }
	
    @Override
    public final int getBarCount() {
        // Fixed bar count for the year view, matching the list fragment's 365-day range.
        return 365;
    }
}
