/*
 * Recognizes GetFit-X64 devices and supplies their localized display name, sensor name and
 * capability flags on top of GetFitDevice. Its matches is also used by GetFitGenericSensor to
 * exclude these devices.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;

@TargetApi(18)
public class GetFitX64Sensor extends GetFitDevice {

    private static final String TAG12 = "i"; //$NON-NLS-1$

    public GetFitX64Sensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    public static boolean matches(TrackSensor sensorConfig, BluetoothDevice bluetoothDevice) {
        if (sensorConfig != null && "GetFit-X64".equals(sensorConfig.getSensorManagerName())) { //$NON-NLS-1$
            return true;
        }
        // Both the exact name, ignoring case, and an address beginning "01:02" are needed. A null
        // name fails equalsIgnoreCase, and && then skips getAddress.
        return "GETFIT-X64".equalsIgnoreCase(bluetoothDevice.getName()) && bluetoothDevice.getAddress().startsWith("01:02");
    }

    @Override
    public final String getDisplayName(Context context) {
        // Localized model text from resources, a space, then the device address.
        return context.getString(R.string.sensor_btle_getfixx64) + " " + address; //$NON-NLS-1$
    }

    @Override
    public final String getSensorName() {
        return "GetFit-X64"; //$NON-NLS-1$
    }

    @Override
    public final boolean supportsPower() {
        return false;
    }

    @Override
    public final boolean hasContinuousMonitor() { return false;}
}
