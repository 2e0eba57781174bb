/*
 * Base for indicators that take both SensorService status callbacks and TrackService session
 * updates. Both are routed into the abstract showValue2, so a subclass receives status codes and
 * heart rate values through one int. onShow creates both binders and onHide unbinds them. refresh
 * opens the heart rate monitor dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.StatusListener;
import com.torrolix.and.gliderun.domain.service.TrackService;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.gliderun.domain.service.stats.SessionTotals;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.dialog.HeartRateMonitorDialogFragment;

public abstract class BaseIndicatorView extends ActionIndicatorBase implements TrackService.StatsListener, StatusListener{

    protected ServiceBinder<SensorService> sensorBinder;
    private ServiceBinder<TrackService> trackBinder;

    /**
     * True while TrackService reports a live session. It is set when the service binds and again
     * on each track update.
     */
    public boolean trackActive = false;

    public BaseIndicatorView(){
        super();
    }

    /**
     * Runs from onServiceBound. It is public and not final, so a subclass may register more listeners
     * here.
     */
    public void attachTo(SensorService sensorService){
        sensorService.addStatusListener(this);
    }

    public void onShow(IndicatorGrid indicatorGrid){
        super.onShow(indicatorGrid);

        // Each onShow creates a new binder that replaces the field. onHide unbinds whichever
        // binder the field holds at that time.
        this.sensorBinder = new ServiceBinder<SensorService>(SensorService.class, indicatorGrid.container.getContext()){

            @Override
            public final void onServiceUnbound(SensorService sensorService){
                sensorService.removeStatusListener(BaseIndicatorView.this);
            }

            @Override
            public final void onServiceBound(SensorService sensorService){
                attachTo(sensorService);
            }
        };

        this.trackBinder = new ServiceBinder<TrackService>(TrackService.class, indicatorGrid.container.getContext()){

            @Override
            public final void onServiceUnbound(TrackService trackService){
                super.onServiceUnbound(trackService);
                // onServiceUnbound can receive null, so removal is guarded.
                if(trackService != null){
                    trackService.removeStatsListener(BaseIndicatorView.this);
                }
            }

            @Override
            public final void onServiceBound(TrackService trackService){
                // Registers for future updates, then shows the current heart rate at once. Live
                // session metrics take precedence, and totals are used only when no session is
                // running. Nothing is shown when the chosen source has no heart rate.
                trackService.addStatsListener(BaseIndicatorView.this);
                BaseIndicatorView.this.trackActive = trackService.sessionTracker != null;
                if(trackService.sessionTracker != null){
                    if(trackService.sessionTracker.hasHeartRate()){
                        showValue2(trackService.sessionTracker.heartRate);
                    }
                }
                else if(trackService.trackStats != null){
                    if(trackService.trackStats.hasHeartRate()){
                        showValue2(trackService.trackStats.heartRate);
                    }
                }
            }
        };

    }

    @Override
    public void onHide(IndicatorGrid indicatorGrid){
        super.onHide(indicatorGrid);

        if(this.sensorBinder != null){
            this.sensorBinder.unbind(indicatorGrid.container.getContext());
        }
        if(this.trackBinder != null){
            this.trackBinder.unbind(indicatorGrid.container.getContext());
        }

    }

    @Override
    public final void onStatus(final int status, String message){
        // Posting runs showValue2 on the main thread, whichever thread delivers the status.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                showValue2(status);
            }
        });
    }

    /**
     * Receives both status codes and heart rate values. onStatus and onTrackUpdated call it on the
     * main looper; onServiceBound calls it directly.
     */
    public abstract void showValue2(int status);

    @Override
    public final void onTrackUpdated(final SessionTotals totals, final SessionMetrics metrics){
        // trackActive is set on the calling thread before the post, so it can change before the
        // posted display update runs.
        this.trackActive = metrics != null;
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                // Uses the same precedence as onServiceBound: metrics first, and totals only when
                // metrics is null.
                if(metrics != null){
                    if(metrics.hasHeartRate()){
                        showValue2(metrics.heartRate);
                    }
                }
                else if(totals != null){
                    if(totals.hasHeartRate()){
                        showValue2(totals.heartRate);
                    }
                }
            }
        });
    }

    public void refresh(){
        openMonitorDialog();
    }

    public final void openMonitorDialog(){
        if(grid != null){
            // The tag lookup stops a second dialog from stacking while one is already shown.
            // Before onShow, grid is null and nothing happens.
            if(grid.activity.getSupportFragmentManager().findFragmentByTag(HeartRateMonitorDialogFragment.TAG) == null){
                new HeartRateMonitorDialogFragment().show(grid.activity.getSupportFragmentManager(), HeartRateMonitorDialogFragment.TAG);
            }
        }
    }
}
