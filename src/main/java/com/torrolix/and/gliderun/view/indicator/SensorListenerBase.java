/*
 * Base for indicators fed by summary updates. Binding the sensor service adds this as a
 * SummaryListener and unbinding removes it. Only the add step can be overridden; the removal is
 * final.
 */
package com.torrolix.and.gliderun.view.indicator;

import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.SummaryListener;

public abstract class SensorListenerBase extends ServiceIndicatorBase implements SummaryListener{

    @Override
    public void onServiceAvailable(SensorService sensorService){
        sensorService.addSummaryListener(this);
    }

    public final void onServiceUnavailable(SensorService sensorService){
        sensorService.removeSummaryListener(this);
    }
}
