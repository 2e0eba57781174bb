package com.torrolix.and.gliderun.view.indicator;

import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.gliderun.domain.service.ColorListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public final class SleepStateIndicator extends ServiceIndicatorBase implements ColorListener {

    @Override
    public final void onHide(final IndicatorGrid grid) {
        super.onHide(grid);
    }

    @Override
    public final void onShow(final IndicatorGrid grid) {
        super.onShow(grid);
    }

    /**
     * Both listener callbacks dereference the service, so attach and detach need a non-null
     * service.
     */
    @Override
    public final void onServiceAvailable(final SensorService serviceBound) {
        serviceBound.addColorListener(this);
    }

    @Override
    public final void onServiceUnavailable(final SensorService serviceBound) {
        serviceBound.removeColorListener(this);
    }

    @Override
    public final void onColor(final int state, final int red, final int yellow) {
        // Posting to the main looper lets onColor be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // State 1 shows "R", state 0 shows "Z", and any other state shows "M". For
                // example, state 1 with red 3 and yellow 5 gives "R [3] 5".
                valueView.setText((state == 1 ? "R" : state == 0 ? "Z" : "M")
                        + " [" + red + "] " + yellow);
            }
        });
    }

}
