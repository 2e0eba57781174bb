/*
 * Lists one selectable row per year, from the current year back to the year of the earliest
 * recorded track, and fills each row with yearly statistics loaded off the UI thread.
 * createAdapter builds the date list from the bound SessionService, and its bindView labels the
 * row at once, then runs an AsyncTask on getExecutor() that fetches and recalculates the
 * PeriodSummary. Both task steps compare the holder's selectedPosition with the row position, so a
 * recycled row is not filled with another year's numbers. openDetail passes a chosen year on to
 * the host.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.torrolix.and.gliderun.ActivityStatsYearActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.Logs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

public class ActivityStatsYearListFragment extends ActivityStatsListFragment {
	protected static final String TAG = ActivityStatsYearListFragment.class.getSimpleName();
	
	
	@Override
    public final void openDetail(Date date) {
        // A host implementing PropertyStore receives the year's timestamp in place and no new
        // screen opens; any other host starts ActivityStatsYearActivity with the same key as a
        // long extra.
        if (getActivity() instanceof PropertyStore) {
            ((PropertyStore)getActivity()).setValue("com.torrolix.and.gliderun.stats_id", date.getTime());            
        } else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityStatsYearActivity.class);
			ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", date.getTime());
			startActivity(intent);
		}
		
	}

	@Override
	public final int getDayRange() {
		return 365;
	}

	@Override
	public final SelectableArrayAdapter<Date> createAdapter() {
		final List<Date> activitiesPerDay = new ArrayList<Date>();
		
		final SessionService manager = sessionBinding.service;
		Date minDate = manager.findFirstTrackDate();
		
		// With no first track date the list stays empty and the adapter shows no rows.
		if (minDate != null) {		
			minDate = DaySummary.yearStart(minDate, 0).getTime();
			Date boundaryTodayDay = DaySummary.yearStart(new Date(), 0).getTime();

			// One entry per year, newest first, down to the year of the first track
			Calendar day = Calendar.getInstance();
			day.setTime(boundaryTodayDay);
			// The bound is inclusive, so the date equal to minDate is added; when minDate is three
			// years before boundaryTodayDay the loop adds four dates, newest first.
			while (day.getTime().getTime() >= minDate.getTime()) {
				activitiesPerDay.add(day.getTime());

				day.add(Calendar.YEAR, -1);
			}
		}

		
		
		SelectableArrayAdapter<Date> activityStatsArrayAdapter = new SelectableArrayAdapter<Date>(getActivity(), R.layout.list_item_stats, activitiesPerDay) {
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());

			@Override
			public final void bindView(View view, Date item, final int position) {
				final Date date = item;

				final StatsHolder holder;
				// The view tag caches the StatsHolder so a recycled row reuses it rather than
				// building a new one.
				if (view.getTag() == null) {
					holder = new StatsHolder(view);
					view.setTag(holder);
				} else {
					holder = (StatsHolder) view.getTag();
				}

                holder.bindSelection(position, yearFormat.format(date));

				try {
					new AsyncTask<StatsHolder, Void, Object>() {
						private StatsHolder loadedHolder;

						@Override
						protected Object doInBackground(StatsHolder... objects) {

							// Skip loading when the row view was recycled for another position
							if (isAdded()  && objects[0].selectedPosition == position) {
								loadedHolder = objects[0];
								PeriodSummary stats = manager.getYearStats(date);
								stats.recalculate(getUser());
								return stats;
							}
							return null;
						}

						@Override
						protected void onPostExecute(Object object) {
							PeriodSummary summary = (PeriodSummary) object;
							// Besides the position check, the summary's startDay must equal this
							// row's date, so a result for another year is dropped.
							if (summary != null && summary.startDay == date.getTime() && loadedHolder.selectedPosition == position) {
								loadedHolder.dataText.setText(yearFormat.format(summary.startDay));
								getUser();
								holder.bindSession(summary);
							}
						}
					}.executeOnExecutor(getExecutor(), holder);
				} catch (RejectedExecutionException e) {
					Logs.logException(TAG, e);
				}
			}
		};
		return activityStatsArrayAdapter;
	}	
}
