/*
 * Drives a Mi Band 2 over BLE through the BluetoothLeDevice command queue. dumpServices looks for
 * the heart rate measurement characteristic, and finding it decides which operations are offered,
 * whether activate starts monitoring, and what supportsPower reports. The start and stop replies
 * write heartRateMonitoring, which deactivate checks before it queues a stop. Each screen flag is
 * a boolean setting whose key includes the config id.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.UiSensor;
import com.torrolix.and.util.AppSettings;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mi Band 2: heart rate through the standard heart rate service, switched on and off by
 * MiBand2HeartRateStartCommand and MiBand2HeartRateStopCommand. MiBand2SyncBinder stores the
 * points of a sync; this class reads no activity data from the band, so syncState stays 0. The
 * screen choices are kept per band.
 */
public class MiBand2Sensor extends BluetoothLeDevice implements UiSensor {

    static final String logTag = "MiBand2";

    /**
     * Shared with MiBand2SyncSaveTask, which sets it back to 0 after saving.
     */
    public AtomicInteger syncState = new AtomicInteger(0);

    /**
     * Written by the start and stop command replies and read by deactivate.
     */
    boolean heartRateMonitoring;

    /**
     * Stays null until dumpServices finds the characteristic. The heart rate commands are created
     * with this field.
     */
    private BluetoothGattCharacteristic heartRateCharacteristic;

    /**
     * One instance per sensor, returned on every getGattCallback call.
     */
    private final BluetoothGattCallback gattCallback = new GattCallbacks();

    public MiBand2Sensor(TrackSensor sensor, BluetoothAdapter btAdapter, SensorHost host, Context context) {
        super(sensor, btAdapter, host, context);
    }

    /**
     * A config whose manager name is "MiBand2" matches without looking at the device. Otherwise
     * the name must equal "MI BAND 2" ignoring case, so "Mi Band 2" matches, while "Mi Band 2S" or
     * a null name do not.
     */
    public static boolean isMiBand2Device(TrackSensor sensor, BluetoothDevice device) {
        if (sensor != null && "MiBand2".equals(sensor.getSensorManagerName())) {
            return true;
        }
        return "MI BAND 2".equalsIgnoreCase(device.getName());
    }

    @Override
    public final String getDisplayName(Context context) {
        return context.getString(R.string.sensor_btle_miband) + " 2 " + address;
    }

    @Override
    public final String getSensorName() {
        return "MiBand2";
    }

    @Override
    public final BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public final void disconnect() {
        // Disconnecting only aborts the pending work through abortAll; no stop command is queued.
        abortAll();
    }

    @Override
    public final boolean dumpServices(List<BluetoothGattService> services) {
        // The base scan runs first. Then each heart rate service is searched, and the last match
        // wins.
        super.dumpServices(services);
        for (BluetoothGattService service : services) {
            if (HEART_RATE_SERVICE.equals(service.getUuid())) {
                heartRateCharacteristic = service.getCharacteristic(HEART_RATE_MEASUREMENT);
            }
        }
        // True only when heart rate can be read.
        return heartRateCharacteristic != null;
    }

    /**
     * Heart rate capable, as in GenericBleSensor.
     */
    @Override
    public final boolean supportsPower() {
        return heartRateCharacteristic != null;
    }

    @Override
    public final void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Only the unsigned byte at offset 1 is read, and it goes to onStatus with the sensor
            // id.
            listener.onStatus(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1), config.getId());
        } else {
            super.handleCharacteristicValue(characteristic);
        }
    }

    @Override
    public final List<BtleCommand> getOperations() {
        // The heart rate pair is added only after the characteristic has been found.
        List<BtleCommand> ops = super.getOperations();
        if (supportsPower()) {
            ops.add(BtleCommand.HEART_RATE_MONITOR_START);
            ops.add(BtleCommand.HEART_RATE_MONITOR_STOP);
        }
        return ops;
    }

    @Override
    public final SensorOperation createOperation(BtleCommand command) {
        if (command.equals(BtleCommand.HEART_RATE_MONITOR_START)) {
            // The command takes the current characteristic field, which may be null if it has not
            // been found.
            return new MiBand2HeartRateStartCommand(this, heartRateCharacteristic);
        } else if (command.equals(BtleCommand.HEART_RATE_MONITOR_STOP)) {
            return new MiBand2HeartRateStopCommand(this, heartRateCharacteristic);
        }
        // Any other command is built by the base class.
        return super.createOperation(command);
    }

    @Override
    public final void activate() {
        super.activate();
        // Monitoring starts automatically on activation only when the characteristic exists.
        if (supportsPower()) pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_START));
    }

    @Override
    public final void deactivate() {
        super.deactivate();
        // A stop is queued only if a start reply came back with status 0.
        if (heartRateMonitoring) pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
    }

    @Override
    public final boolean isBatteryShown() {
        // Unset flags default to true, so a new band shows every screen.
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_battery", true);
    }

    @Override
    public final void setBatteryShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_battery", shown);
    }

    @Override
    public final boolean isCaloriesShown() {
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_calories", true);
    }

    @Override
    public final void setCaloriesShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_calories", shown);
    }

    @Override
    public final boolean isStepsShown() {
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_steps", true);
    }

    @Override
    public final void setStepsShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_steps", shown);
    }

    @Override
    public final boolean isDistanceShown() {
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_distance", true);
    }

    @Override
    public final void setDistanceShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_distance", shown);
    }

    @Override
    public final boolean isDateShown() {
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_date", true);
    }

    @Override
    public final void setDateShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_date", shown);
    }

    @Override
    public final boolean isHeartRateShown() {
        return AppSettings.getBoolean2("miband2." + config.getId() + ".screen_heart_rate", true);
    }

    @Override
    public final void setHeartRateShown(boolean shown) {
        AppSettings.putBoolean("miband2." + config.getId() + ".screen_heart_rate", shown);
    }
}
