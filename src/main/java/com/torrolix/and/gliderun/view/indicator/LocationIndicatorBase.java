/*
 * Base for indicators that follow location updates from the sensor service. When the service
 * becomes available, the current tracking location goes to onLocation and the indicator registers
 * itself as a listener. It unregisters when the service goes away, and refresh opens the GPS
 * dialog.
 */
package com.torrolix.and.gliderun.view.indicator;

import android.location.Location;

import com.torrolix.and.gliderun.domain.service.LocationUpdateListener;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.view.fragment.GpsFragment;

public abstract class LocationIndicatorBase extends ServiceIndicatorBase implements LocationUpdateListener{

    /**
     * The current tracking location is pushed first, so the indicator has a value before the first
     * listener callback arrives.
     */
    public final void onServiceAvailable(SensorService sensorService){
        onLocation(sensorService.getTrackingLocation());
        sensorService.addLocationListener(this);
    }

    public final void onServiceUnavailable(SensorService sensorService){
        // This must be the same instance that onServiceAvailable registered.
        sensorService.removeLocationListener(this);
    }

    @Override
    public final void refresh(){
        if(grid != null){
            new GpsFragment().show(grid.activity.getSupportFragmentManager(), GpsFragment.TAG);
        }
    }

    /**
     * The default ignores every location, so a subclass overrides this to display one.
     */
    @Override
    public void onLocation(Location sensor){

    }
}
