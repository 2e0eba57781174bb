/*
 * Base for indicators that show today's session stats. Showing the indicator creates a service
 * binder, and hiding it unbinds. Each bind completion or received broadcast triggers
 * refreshSession, which loads the day's stats on a serial background executor. Non-null results
 * are delivered to the subclass through onSessionLoaded.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.gliderun.domain.service.stats.SessionStats;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.service.binding.ServiceBinder;

import java.util.Calendar;
import java.util.Date;

public abstract class SessionAwareIndicator extends ActionIndicatorBase {
    /**
     * Replaced with a new binder on every onShow and unbound on onHide. It stays null until the
     * first show.
     */
    public ServiceBinder<SessionService> sessionService;

    /**
     * Any broadcast delivered to this receiver reloads today's stats, whatever the intent carries.
     */
    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            refreshSession();
        }
    };

    @Override
    public void onHide(IndicatorGrid indicatorGrid) {
        super.onHide(indicatorGrid);
        // The null check covers a hide that happens before any show created a binder.
        if (sessionService != null) {
            sessionService.unbind(indicatorGrid.container.getContext());
        }
    }

    @Override
    public void onShow(IndicatorGrid indicatorGrid) {
        super.onShow(indicatorGrid);
       // A fresh binder is created each time the indicator is shown. Today's stats load once the
       // service is bound.
       sessionService = new ServiceBinder(SessionService.class, indicatorGrid.container.getContext()) {
            @Override
            public final void onServiceConnected(Object o) {
                super.onServiceConnected((SessionService)o);
            }

            @Override
            public final void onServiceBound(Object object) {
                refreshSession();
            }
        };
    }

    public final void refreshSession() {
        // The date passed on is the start of the current day, so the same day's stats are
        // requested until midnight passes.
        Calendar calendar = com.torrolix.and.gliderun.domain.service.stats.DaySummary.startOfDay((new Date()));
        new AsyncTask<Date, Void, SessionStats>() {
            @Override
            protected SessionStats doInBackground(Date... params) {
                // If the service is not connected yet, the result is null and onPostExecute skips
                // the callback, so no stats are delivered.
                SessionService s = sessionService.service;
                return s == null ? null : s.getDayStats(params[0], true);
            }

            @Override
            protected void onPostExecute(SessionStats totals) {
                if (totals != null) {
                    SessionAwareIndicator.this.onSessionLoaded(totals);
                }
            }
        }.executeOnExecutor(com.torrolix.and.util.AppUtils.serialExecutor, calendar.getTime());
    }

    /**
     * Called from onPostExecute, so on the main thread, and only with non-null stats.
     */
    public abstract void onSessionLoaded(SessionStats sessionStats);

}
