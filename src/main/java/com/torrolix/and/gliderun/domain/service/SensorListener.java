/*
 * Callback that receives a SensorService instance.
 */
package com.torrolix.and.gliderun.domain.service;

public interface SensorListener {

    void onSensor(SensorService sensorService);
}
