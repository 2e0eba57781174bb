package com.torrolix.and.gliderun.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.torrolix.and.gliderun.ActivityStatsDayPlotActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.ArgumentReader;
import com.torrolix.and.gliderun.domain.PropertyStore;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.DaySummary;
import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.Logs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Lists one row per day, newest first, back to the day of the first track; each row loads its
 * day's summary in the background after binding.
 */
public class ActivityStatsDayListFragment extends ActivityStatsListFragment {
    protected static final String TAG = ActivityStatsDayListFragment.class.getSimpleName();

    @Override
    public final void openDetail(Date date) {
        // A host that stores properties receives the chosen day directly; any other host starts
        // the day plot activity with the same key as an extra.
        if (getActivity() instanceof PropertyStore) {
            ((PropertyStore) getActivity()).setValue("com.torrolix.and.gliderun.stats_id", date.getTime());
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityStatsDayPlotActivity.class);
            ArgumentReader.putLongExtra(intent, "com.torrolix.and.gliderun.stats_id", date.getTime());
            startActivity(intent);
        }
    }

    @Override
    public final int getDayRange() {
        return 1;
    }

    @Override
    public final SelectableArrayAdapter<Date> createAdapter() {
        final List<Date> days = new ArrayList<Date>();
        final SessionService service = sessionBinding.service;
        Date first = service.findFirstTrackDate();
        // With no tracks yet the list stays empty.
        if (first != null) {
            long firstDay = DaySummary.startOfDay(first).getTimeInMillis();
            Calendar day = DaySummary.startOfDay(new Date());
            while (day.getTimeInMillis() >= firstDay) {
                days.add(day.getTime());
                day.add(Calendar.DAY_OF_YEAR, -1);
            }
        }

        return new SelectableArrayAdapter<Date>(getActivity(), R.layout.list_item_stats, days) {
            @Override
            public final void bindView(View view, final Date date, final int position) {
                final StatsHolder holder;
                // The holder is cached in the view tag so a recycled row view reuses it.
                if (view.getTag() == null) {
                    holder = new StatsHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (StatsHolder) view.getTag();
                }
                holder.bindSelection(position, TimeFormat.formatDate(date));

                try {
                    new AsyncTask<StatsHolder, Void, PeriodSummary>() {
                        @Override
                        protected PeriodSummary doInBackground(StatsHolder... holders) {
                            // Skip loading when the row view was recycled for another position.
                            if (!isAdded() || holders[0].selectedPosition != position) {
                                return null;
                            }
                            PeriodSummary summary = new PeriodSummary();
                            summary.startDay = date.getTime();
                            summary.endDay = date.getTime();
                            summary.days.add(new DaySummary(service.getDayStats(date, true)));
                            summary.recalculate(getUser());
                            return summary;
                        }

                        @Override
                        protected void onPostExecute(PeriodSummary summary) {
                            if (summary != null && isAdded() && holder.selectedPosition == position) {
                                holder.bindSession(summary);
                            }
                        }
                    }.executeOnExecutor(getExecutor(), holder);
                } catch (RejectedExecutionException e) {
                    Logs.logException(TAG, e);
                }
            }
        };
    }
}
