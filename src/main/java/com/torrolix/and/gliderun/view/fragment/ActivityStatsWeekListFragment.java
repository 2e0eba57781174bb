/*
 * Lists every week from the current one back to the week of the first recorded track, newest
 * first, and opens a week's detail when one is picked. createAdapter builds the list of week-start
 * dates and hands it, with the bound SessionService, to ActivityStatsWeekListAdapter. openDetail
 * sends the chosen date's milliseconds under the stats_id key, either to a PropertyStore host or
 * in an Intent that starts ActivityStatsWeekActivity.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;

import com.torrolix.and.gliderun.ActivityStatsWeekActivity;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ActivityStatsWeekListFragment extends ActivityStatsListFragment {
    protected static final String TAG = ActivityStatsWeekListFragment.class.getSimpleName();

    @Override
    public final void openDetail(Date periodDate) {

        // A host that is a PropertyStore takes the value directly, and no new activity is
        // launched.
        if (getActivity() instanceof PropertyStore) {
            ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.stats_id", periodDate.getTime());
        } else {
            Intent stateIntent = new Intent();
            stateIntent.setClass(getActivity(), ActivityStatsWeekActivity.class);
            ArgumentReader.putLongExtra(stateIntent, "com.torrolix.and.gliderun.stats_id", periodDate.getTime());
            startActivity(stateIntent);
        }
    }

    @Override
    public final SelectableArrayAdapter<Date> createAdapter() {
        List<Date> list = new ArrayList<>();
        SessionService existingService = sessionBinding.service;
        Date fromDate = existingService.findFirstTrackDate();
        // findFirstTrackDate returns null when no track exists, which leaves the list empty.
        if (fromDate != null) {
            Date start = DaySummary.weekStart(fromDate, 0).getTime();

            Date end = DaySummary.weekStart(new Date(), 0).getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(end);

            // Walks back one week per pass from the current week start. For example, a first track
            // in the week three weeks before this one gives four entries, because the >= keeps the
            // first-track week.
            while (calendar.getTime().getTime() >= start.getTime()) {
                list.add(calendar.getTime());
                calendar.add(Calendar.WEEK_OF_YEAR, -1);
            }
        }

        return new ActivityStatsWeekListAdapter(this, getActivity(), list, existingService);
    }

    @Override
    public final int getDayRange() {
        return 7;
    }

}
