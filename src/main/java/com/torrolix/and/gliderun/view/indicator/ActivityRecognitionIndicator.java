/*
 * Indicator that, while shown in the grid, binds to the activity recognition service and registers
 * itself as that service's listener. onHide unbinds it again. On each bind, the empty
 * onServiceAvailable hook runs first and the listener is added after it, so a subclass override
 * gets the service before registration.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.ActivityRecognitionService;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public abstract class ActivityRecognitionIndicator extends ActionIndicatorBase implements ActivityRecognitionService.ActivityRecognitionListener {
    private ServiceBinder<ActivityRecognitionService> serviceBinder;

    @Override
    public final void onHide(IndicatorGrid indicatorGrid) {
        super.onHide(indicatorGrid);
        // The null check covers a hide that comes before any show. A new binder is created on
        // every show, and only the latest one is kept here.
        if (serviceBinder != null) {
            serviceBinder.unbind(indicatorGrid.container.getContext());
        }
    }

    public void onServiceAvailable(ActivityRecognitionService activityRecognitionService) {

    }

    @Override
    public final void onShow(IndicatorGrid indicatorGrid) {
        super.onShow(indicatorGrid);
        this.serviceBinder = new ServiceBinder<ActivityRecognitionService>(ActivityRecognitionService.class, indicatorGrid.container.getContext()) {
            @Override
            public final void onServiceUnbound(ActivityRecognitionService activityRecognitionService) {
                super.onServiceUnbound(activityRecognitionService);
                activityRecognitionService.removeListener(ActivityRecognitionIndicator.this);
            }

            @Override
            public final void onServiceBound(ActivityRecognitionService activityRecognitionService) {
                ActivityRecognitionIndicator.this.onServiceAvailable(activityRecognitionService);
                // Added on bind and removed in onServiceUnbound, so the service only keeps this listener
                // while bound.
                activityRecognitionService.addListener(ActivityRecognitionIndicator.this);
            }
        };
    }
}
