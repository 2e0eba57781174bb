/*
 * Identifies and names a band that reuses GetFitDevice's Bluetooth LE handling, overriding only
 * device matching, naming and two capability flags. matchesDevice decides which advertised devices
 * this class handles, and the overrides turn off power and continuous-monitor support.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class YdyP102Sensor extends GetFitDevice {
    private static final String TAG17 = "p";

    public YdyP102Sensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    /**
     * Matches by stored manager name first. Otherwise it matches when the advertised name,
     * uppercased, starts with "YDY_", so "ydy_x" matches; a device with no name never matches.
     */
    public static boolean matchesDevice(TrackSensor trackSensor, BluetoothDevice bluetoothDevice) {
        if (trackSensor != null && "YDY-P102".equals(trackSensor.getSensorManagerName())) {
            return true;
        }
        String deviceName = bluetoothDevice.getName();
        if (deviceName == null) {
            return false;
        }
        return deviceName.toUpperCase().startsWith("YDY_");
    }

    @Override
    public final String getDisplayName(Context context) {
        // The display name is marked unsupported and shows the device address.
        return "YDY-P102*UNSUPPORTED* " + address;
    }

    @Override
    public final String getSensorName() {
        return "YDY-P102";
    }

    @Override
    public final boolean supportsPower() {
        return false;
    }

    @Override
    public final boolean hasContinuousMonitor() {
        return false;
    }
}
