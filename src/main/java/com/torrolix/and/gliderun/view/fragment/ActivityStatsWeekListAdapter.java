/*
 * Binds each week row of the stats list. The row gets its week-number label right away, then an
 * ActivityStatsWeekLoadTask on the fragment's executor loads and fills in that week's summary. The
 * StatsHolder is kept in the view tag so recycled views reuse it. The position passed to holder
 * and task lets the task skip rows that now show another week.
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

final class ActivityStatsWeekListAdapter extends SelectableArrayAdapter {

    final ActivityStatsWeekListFragment fragment;
    final SessionService service;

    ActivityStatsWeekListAdapter(ActivityStatsWeekListFragment fragment, Context context, List objects, SessionService sessionservice) {
        super(context, R.layout.list_item_stats, objects);
        this.fragment = fragment;
        this.service = sessionservice;
    }

    @Override
    public final void bindView(View view, Object obj, int position) {
        Date date;
        ActivityStatsListFragment.StatsHolder statsHolder;
        date = (Date) obj;
        if (view.getTag() == null) {
            // StatsHolder is an inner class of the list fragment, so it is created through the
            // fragment instance.
            statsHolder = fragment.new StatsHolder(view);
            view.setTag(statsHolder);
        } else {
            statsHolder = (ActivityStatsListFragment.StatsHolder) view.getTag();
        }
        statsHolder.bindSelection(position, TimeFormat.formatWeekNumber(date));
        try {
            (new ActivityStatsWeekLoadTask(this, position, date, statsHolder))
                    .executeOnExecutor(fragment.getExecutor(), new ActivityStatsListFragment.StatsHolder[]{statsHolder});
            return;
        } catch (RejectedExecutionException exception) {
            Logs.logException(ActivityStatsWeekListFragment.TAG, exception);
        }
    }
}
