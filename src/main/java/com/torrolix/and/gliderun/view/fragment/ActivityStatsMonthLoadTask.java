/*
 * Loads one month's PeriodSummary off the UI thread for a single list row and writes it into that
 * row. doInBackground does the work only while the fragment is attached and the holder still shows
 * this task's position. onPostExecute repeats the position check and also requires the summary to
 * start at this task's date before it touches the views.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.text.Html;

import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.TimeFormat;

import java.util.Date;

final class ActivityStatsMonthLoadTask extends AsyncTask {

    final ActivityStatsMonthListAdapter adapter;
    final int position;
    final Date date;
    final ActivityStatsListFragment.StatsHolder statsHolder;
    private ActivityStatsListFragment.StatsHolder holder;

    ActivityStatsMonthLoadTask(ActivityStatsMonthListAdapter adapter, int position, Date date, ActivityStatsListFragment.StatsHolder statsHolder) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.date = date;
        this.statsHolder = statsHolder;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ActivityStatsListFragment.StatsHolder[] paramsRealType = (ActivityStatsListFragment.StatsHolder[]) params;
        if (adapter.fragment.isAdded() && paramsRealType[0].selectedPosition == position) {
            holder = paramsRealType[0];
            PeriodSummary summary = adapter.service.getMonthStats(date);
            // The summary is recalculated for the fragment's user on the background thread, before
            // the UI thread receives it.
            summary.recalculate(adapter.fragment.getUser());
            return summary;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        PeriodSummary summary = (PeriodSummary) obj;
        // summary != null is tested first, which also guards holder: holder is assigned only on
        // the path where doInBackground returns a summary.
        if (summary != null && summary.startDay == date.getTime() && holder.selectedPosition == position) {
            holder.dataText.setText(Html.fromHtml(TimeFormat.formatMonthYear(new Date(summary.startDay))));
            adapter.fragment.getUser();
            statsHolder.bindSession(summary);
        }
    }
}
