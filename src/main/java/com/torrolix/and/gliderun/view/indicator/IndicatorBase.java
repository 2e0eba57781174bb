/*
 * Base for indicators fed by TrackService session data. onShow binds to the service, registers for
 * stats updates and pushes the current totals and metrics into updateValue. Each later update is
 * posted to the main looper before updateValue runs, and onHide unbinds. onShow and onHide are
 * final, so subclasses change the display by overriding updateValue, which does nothing here.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public abstract class IndicatorBase extends ActionIndicatorBase implements TrackService.StatsListener {

    private ServiceBinder<TrackService> trackBinder;
    public boolean trackActive = false;

    public final void onShow(IndicatorGrid indicatorGrid) {
        super.onShow(indicatorGrid);

        this.trackBinder = new ServiceBinder<TrackService>(TrackService.class, indicatorGrid.container.getContext()) {

            @Override
            public final void onServiceUnbound(TrackService trackService) {
                super.onServiceUnbound(trackService);
                if (trackService != null) {
                    trackService.removeStatsListener(IndicatorBase.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService trackService) {
                trackService.addStatsListener(IndicatorBase.this);
                // trackActive reflects whether a live session exists. updateValue then receives
                // the totals and metrics, either of which may be null.
                trackActive = trackService.sessionTracker != null;
                updateValue(trackService.trackStats, trackService.sessionTracker);
            }
        };
    }

    public final void onHide(IndicatorGrid indicatorGrid) {
        super.onHide(indicatorGrid);
        if (this.trackBinder != null) {
            this.trackBinder.unbind(indicatorGrid.container.getContext());
        }
    }

    @Override
    public final void onTrackUpdated(final SessionTotals totals, final SessionMetrics metrics) {
        // Assigned before the post, so trackActive may change before the posted updateValue call
        // runs.
        this.trackActive = metrics != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateValue(totals, metrics);
            }
        });
    }

    /**
     * Either argument may be null; each subclass chooses which source it shows.
     */
    public void updateValue(final SessionTotals stats, final SessionMetrics sessionTracker) {
    }

}
