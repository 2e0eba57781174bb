/*
 * Marks a sensor device as a LocationProvider, adding nothing of its own.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

import com.torrolix.and.gliderun.domain.service.LocationProvider;

public interface SensorDevice extends LocationProvider {
}
