/*
 * Binds each month row of the stats list. The row shows its month-and-year label at once, then an
 * ActivityStatsMonthLoadTask on the fragment's executor loads that month's summary and fills it
 * in. The row's StatsHolder is cached in the view tag so a recycled view keeps its holder. The
 * position given to both holder and task lets the task drop results for a row that now shows
 * another month.
 */
package com.torrolix.and.gliderun.view.fragment;

import android.content.Context;
import android.view.View;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.view.widget.SelectableArrayAdapter;
import com.torrolix.and.util.Logs;

import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

final class ActivityStatsMonthListAdapter extends SelectableArrayAdapter {

    final ActivityStatsMonthListFragment fragment;
    final SessionService service;

    ActivityStatsMonthListAdapter(ActivityStatsMonthListFragment fragment, Context context, List objects, SessionService sessionservice) {
        super(context, R.layout.list_item_stats, objects);
        this.fragment = fragment;
        this.service = sessionservice;
    }

    @Override
    public final void bindView(View view, Object obj, int position) {
        ActivityStatsListFragment.StatsHolder statsHolder;
        Date date;
        date = (Date) obj;
        if (view.getTag() == null) {
            // StatsHolder is an inner class of the list fragment, so it is created through the
            // fragment instance.
            statsHolder = fragment.new StatsHolder(view);
            view.setTag(statsHolder);
        } else {
            statsHolder = (ActivityStatsListFragment.StatsHolder) view.getTag();
        }
        statsHolder.bindSelection(position, TimeFormat.formatMonthYear(date));
        try {
            (new ActivityStatsMonthLoadTask(this, position, date, statsHolder))
                    .executeOnExecutor(fragment.getExecutor(), new ActivityStatsListFragment.StatsHolder[]{statsHolder});
            return;
        } catch (RejectedExecutionException exception) {
            Logs.logException(ActivityStatsMonthListFragment.TAG, exception);
        }
    }
}
