/*
 * Receives distance increments from a sensor, with two flags and the sensor id.
 */
package com.torrolix.and.gliderun.domain.service.sensor;

public interface SensorRecorder {

	void onDistance(double distanceDelta, boolean dr, boolean dt, String id);

}
