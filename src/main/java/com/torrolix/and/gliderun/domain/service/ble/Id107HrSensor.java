/*
 * Adapts ID107 HR devices to the GetFitSensor machinery. It registers the device's service and
 * characteristic UUIDs under "id107hr." keys. After service discovery, dumpServices picks the
 * command, monitor, name and an extra characteristic out of the GATT services. The static matches
 * recognizes the device by name or saved config, and the remaining overrides fix names and
 * capability flags.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(18)
public class Id107HrSensor extends GetFitSensor {

    private static final String TAG14 = Id107HrSensor.class.getSimpleName();

    /**
     * Each UUID is passed with a key to the inherited register helpers; all keys share the
     * "id107hr." prefix that shouldRetry returns.
     */
    public static final UUID mainServiceUuid = registerServiceUuid("00000af0-0000-1000-8000-00805f9b34fb", "id107hr.service.main");
    public static final UUID controlCharacteristicUuid = registerCharacteristicUuid("00000af6-0000-1000-8000-00805f9b34fb", "id107hr.characteristic.control");
    public static final UUID propertiesCharacteristicUuid = registerCharacteristicUuid("00000af7-0000-1000-8000-00805f9b34fb", "id107hr.characteristic.properties");

    public static final UUID unknown1CharacteristicUuid = registerCharacteristicUuid("00000af1-0000-1000-8000-00805f9b34fb", "id107hr.characteristic.unk1");
    public static final UUID unknown2CharacteristicUuid = registerCharacteristicUuid("00000af2-0000-1000-8000-00805f9b34fb", "id107hr.characteristic.unk2");

    private BluetoothGattCharacteristic extraCharacteristic;

    public Id107HrSensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    @Override
    public final boolean dumpServices(List<BluetoothGattService> services) {
        // Super runs first, so anything it assigns to these fields is overwritten whenever the
        // loop finds a matching service.
        super.dumpServices(services);

        for (BluetoothGattService service : services) {
            if (mainServiceUuid.equals(service.getUuid())) {
                this.service = service;
                // getCharacteristic gives null when the service lacks the UUID, so both fields can
                // be null even when the main service is found.
                commandCharacteristic = service.getCharacteristic(controlCharacteristicUuid);
                monitorCharacteristic = service.getCharacteristic(propertiesCharacteristicUuid);
            } else if (GENERIC_ATTRIBUTE_SERVICE.equals(service.getUuid())) {
                // Taken from the Generic Attribute service rather than from the main service.
                extraCharacteristic = service.getCharacteristic(CLIENT_CONFIG);
            } else if (GENERIC_ACCESS_SERVICE.equals(service.getUuid())) {
                nameCharacteristic = service.getCharacteristic(DEVICE_NAME);
            }
        }
        // Success means service is non-null. The field is not cleared here, so a value left by
        // super or an earlier call also counts.
        return service != null;
    }

    public static boolean matches(TrackSensor sensorConfig, BluetoothDevice bluetoothDevice) {
        if (sensorConfig != null && "ID107HR".equals(sensorConfig.getSensorManagerName())) { //$NON-NLS-1$
            return true;
        }
        final String deviceName = bluetoothDevice.getName();
        if(deviceName == null) {
            return false;
        }
        // Both substrings must appear, case-insensitively and in any order: "ID107 HR" and
        // "id107hr" match, while "ID107" alone does not.
        return deviceName.toUpperCase(Locale.US).contains("ID107") && deviceName.toUpperCase(Locale.US).contains("HR");
    }

    @Override
    public final boolean isStepsEditable() {
        return false;
    }

    @Override
    public final boolean isSleepMonitorEnabled() {
        return false;
    }

    @Override
    public final String getSensorName() {
        return "ID107HR"; //$NON-NLS-1$
    }

    @Override
    public final String getDisplayName(Context context) {
        return "ID107HR*UNSUPPORTED* " + address; //$NON-NLS-1$
    }

    @Override
    public final String shouldRetry() {
        return "id107hr."; //$NON-NLS-1$
    }

    @Override
    public final boolean supportsPower() {
        return true;
    }

    @Override
    public final boolean hasContinuousMonitor() { return false;}
}
