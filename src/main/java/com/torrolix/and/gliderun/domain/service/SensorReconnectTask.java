/*
 * Reconnects a sensor by stopping its current manager and connecting a fresh TrackSensor. The new
 * sensor keeps the address, family and tracking flag but uses the given manager name. It replaces
 * the old entry in the service's discovered sensors when the service's check on its id succeeds.
 */
package com.torrolix.and.gliderun.domain.service;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;

public final class SensorReconnectTask implements Runnable {
    final SensorService sensorService;
    final TrackSensor sensor;
    final String managerName;

    public SensorReconnectTask(SensorService service, TrackSensor sensor, String managerName) {
        this.sensorService = service;
        this.sensor = sensor;
        this.managerName = managerName;
    }

    @Override
    public final void run() {
        if (this.sensor.sensorManager != null) {
            this.sensor.sensorManager.stop();
        }

        // A new object is built rather than reusing the old one, so only the copied fields carry
        // over from the stopped connection.
        TrackSensor sensor1 = new TrackSensor();
        sensor1.address = this.sensor.address;
        sensor1.sensorFamily = this.sensor.sensorFamily;
        sensor1.useForTracking = this.sensor.useForTracking;
        sensor1.sensorManagerName = this.managerName;
        this.sensorService.connectSensor(sensor1);
        if (this.sensorService.discoveredSensors.contains(sensor1.getId())) {
            this.sensorService.discoveredSensors.put(sensor1.getId(), sensor1);
        }
    }
}
