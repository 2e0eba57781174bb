/*
 * Base for indicators that receive GPS satellite updates while visible. onShow binds to GpsService
 * and registers this indicator as a listener once the binding completes, onHide undoes both, and
 * refresh opens the GPS dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.GpsService;
import com.torrolix.and.gliderun.view.IndicatorGrid;
import com.torrolix.and.gliderun.view.fragment.GpsFragment;

public abstract class GpsIndicatorBase extends ActionIndicatorBase implements GpsService.GpsSatelliteListener {

    private ServiceBinder<GpsService> gpsServiceHolder;

    @Override
    public final void onHide(final IndicatorGrid grid) {
        super.onHide(grid);

        // The binder exists only after onShow, and its service stays null until binding completes,
        // so the listener is removed only if it could have been added. The listener is removed
        // before the unbind.
        if (gpsServiceHolder != null) {
            if (gpsServiceHolder.service != null) {
                gpsServiceHolder.service.removeListener(this);
            }
            gpsServiceHolder.unbind(grid.container.getContext());
        }
    }

    @Override
    public final void onShow(final IndicatorGrid grid) {
        super.onShow(grid);

        // Each show creates a new binder. The listener is added only when onServiceBound is
        // called, not at bind time.
        gpsServiceHolder = new ServiceBinder<GpsService>(GpsService.class, grid.container.getContext()) {
            @Override
            public final void onServiceBound(final GpsService service) {
                service.addListener(GpsIndicatorBase.this);
            }
        };
    }

    @Override
    public final void refresh() {
        if (grid != null) {
            new GpsFragment().show(grid.activity.getSupportFragmentManager(), GpsFragment.TAG);
        }
    }
}
