/*
 * Exposes the device camera as a heart-rate sensor that is available whenever at least one camera
 * exists. Its lifecycle methods only move between states, and the heart rate it returns is
 * whatever value the public heartRate field holds.
 */
package com.torrolix.and.gliderun.domain.service.internal;

import android.content.Context;
import android.hardware.Camera;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;

public class CameraHeartRateService extends AbstractSensor implements SensorStatus {
    public static final String TAG = CameraHeartRateService.class.getSimpleName();
    /**
     * Public and not read or written by any method of this class.
     */
    public long lastUpdate;
    /**
     * Returned unchanged by getHeartRate, and its default is 0.
     */
    public int heartRate;

    public CameraHeartRateService(TrackSensor config, SensorHost listener) {
        super(config, listener);
    }

    @Override
    public void doConnect() {
        // A device with no camera is marked NO rather than left waiting, and initialState applies
        // the same check.
        boolean cameraPresent = Camera.getNumberOfCameras() > 0;
        setState(cameraPresent ? SensorState.CONNECTED : SensorState.NO);
    }

    @Override
    public void disconnect() {
        updateWaitingState();
    }

    @Override
    public void activate() {
        // Only changes the state; nothing here opens or reads the camera.
        setState(SensorState.ACTIVE);
    }

    @Override
    public void stop() {
        // stop does no work of its own and leaves state handling to connectIfActive.
        connectIfActive();
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.INT;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_internal_heart_rate_camera);
    }

    @Override
    public int getHeartRate() {
        return heartRate;
    }

    @Override
    public SensorState initialState() {
        boolean cameraPresent = Camera.getNumberOfCameras() > 0;
        return cameraPresent ? SensorState.CONNECTED : SensorState.NO;
    }

    @Override
    public boolean isSleepMonitorEnabled() {
        return true;
    }

    @Override
    public String getSensorName() {
        return "InternalHearRateCamera";
    }

    @Override
    public boolean hasSleepMonitor() {
        return false;
    }

    @Override
    public int getUpdateIntervalMillis() {
        // Returns 499 ms, against 1500 ms for the other internal sensors in this package.
        return 499;
    }

    @Override
    public boolean isRunnable() {
        return false;
    }

    @Override
    public void setSleepMonitorEnabled(boolean status) {
        //NOP
    }

    @Override
    public void setContinuousMonitorEnabled(boolean status) {
        //NOP
    }

    @Override
    public boolean isContinuousMonitorEnabled() {
        return true;
    }

    @Override
    public boolean hasContinuousMonitor() {
        return false;
    }

    @Override
    public boolean supportsPower() {
        return true;
    }
}
