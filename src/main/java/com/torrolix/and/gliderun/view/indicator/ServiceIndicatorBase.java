/*
 * Binds to SensorService while the indicator is shown. It turns the binder's bound and unbound
 * callbacks into the abstract onServiceAvailable and onServiceUnavailable, which subclasses use to
 * add and remove their listeners.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.IndicatorGrid;

public abstract class ServiceIndicatorBase extends ActionIndicatorBase {

    protected ServiceBinder<SensorService> sensorBinder;

    public void onShow(IndicatorGrid indicatorGrid) {
        super.onShow(indicatorGrid);

        // Each onShow creates a new binder that replaces the field. onHide unbinds the current
        // one, and its null check covers an onHide with no earlier onShow.
        this.sensorBinder = new ServiceBinder<SensorService>(SensorService.class, indicatorGrid.container.getContext()) {

            @Override
            public final void onServiceUnbound(SensorService sensorService) {
                onServiceUnavailable(sensorService);
            }

            @Override
            public final void onServiceBound(SensorService sensorService) {
                onServiceAvailable(sensorService);
            }
        };
    }

    public void onHide(IndicatorGrid indicatorGrid) {
        super.onHide(indicatorGrid);
        if (this.sensorBinder != null) {
            this.sensorBinder.unbind(indicatorGrid.container.getContext());
        }
    }

    public abstract void onServiceAvailable(SensorService sensorService);

    public abstract void onServiceUnavailable(SensorService sensorService);
}
