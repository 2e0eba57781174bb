/*
 * Loads one week's PeriodSummary off the UI thread for one list row and writes it into that row.
 * doInBackground works only while the fragment is attached, the holder still shows this task's
 * position and, when reloadOnVisible is set, the fragment is visible. onPostExecute checks
 * attachment and position again. It also requires the summary to start at this task's date before
 * it updates the row's text and stats.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.os.AsyncTask;
import android.text.Html;

import com.torrolix.and.gliderun.domain.service.stats.PeriodSummary;
import com.torrolix.and.gliderun.util.TimeFormat;

import java.util.Date;

final class ActivityStatsWeekLoadTask extends AsyncTask {

    final ActivityStatsWeekListAdapter adapter;
    final int position;
    final Date date;
    final ActivityStatsListFragment.StatsHolder statsHolder;
    private ActivityStatsListFragment.StatsHolder holder;

    ActivityStatsWeekLoadTask(ActivityStatsWeekListAdapter adapter, int position, Date date, ActivityStatsListFragment.StatsHolder statsHolder) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.date = date;
        this.statsHolder = statsHolder;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        ActivityStatsListFragment.StatsHolder[] paramsRealType = (ActivityStatsListFragment.StatsHolder[]) params;
        // With reload-on-visible set, stats are only loaded while the list is visible
        if (adapter.fragment.isAdded() && paramsRealType[0].selectedPosition == position && (!adapter.fragment.reloadOnVisible || adapter.fragment.visible)) {
            holder = paramsRealType[0];
            PeriodSummary summary = adapter.service.getWeekStats(date);
            // The summary is recalculated for the fragment's user on the background thread, before
            // the UI thread sees it.
            summary.recalculate(adapter.fragment.getUser());
            return summary;
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        PeriodSummary summary = (PeriodSummary) obj;
        // The summary null test comes before any use of holder and guards it: holder is assigned
        // only when doInBackground returns a summary.
        if (adapter.fragment.isAdded() && summary != null && summary.startDay == date.getTime() && holder.selectedPosition == position) {
            holder.dataText.setText(Html.fromHtml(TimeFormat.formatWeekNumber(new Date(summary.startDay))));
            adapter.fragment.getUser();
            statsHolder.bindSession(summary);
        }
    }
}
