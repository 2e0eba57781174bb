/*
 * Catches GetFit-named BLE devices that neither GetFitX8SSensor nor GetFitX64Sensor claims, and
 * gives them fixed names and capability flags on top of GetFitDevice.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;

import java.util.Locale;

@TargetApi(18)
public class GetFitGenericSensor extends GetFitDevice {

    private static final String TAG11 = "h"; //$NON-NLS-1$

    public GetFitGenericSensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    public static boolean matches(TrackSensor sensorConfig, BluetoothDevice bluetoothDevice) {
        if (sensorConfig != null && "GetFit".equals(sensorConfig.getSensorManagerName())) { //$NON-NLS-1$
            return true;
        }
        final String bluetoothDeviceName = bluetoothDevice.getName();
        if(bluetoothDeviceName == null) {
            return false;
        }
        // Locale.US keeps the uppercasing stable across device locales. For example, "GetFit-X8S"
        // at 5C:F8:... is claimed by X8S and rejected here, while the same name at any other
        // address falls through to this class. A config naming GetFit-X8S or GetFit-X64 also makes
        // the matching exclusion true, so this returns false.
        return bluetoothDeviceName.toUpperCase(Locale.US).contains("GETFIT") && !GetFitX8SSensor.matches(sensorConfig, bluetoothDevice) && !GetFitX64Sensor.matches(sensorConfig, bluetoothDevice);
    }

    @Override
    public final String getDisplayName(Context context) {
        return "GetFit*UNSUPPORTED* " + address; //$NON-NLS-1$
    }
    @Override
    public final String getSensorName() {
        return "GetFit"; //$NON-NLS-1$
    }

    @Override
    public final boolean supportsPower() {
        return false;
    }

    @Override
    public final boolean hasContinuousMonitor() { return false;}
}
