/*
 * Identifies DFIT devices and gives them fixed names and capability flags on top of GetFitDevice.
 * The static matches can be checked without an instance, against either a saved config or a
 * scanned device.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;

@TargetApi(18)
public class DfitSensor extends GetFitDevice {

    private static final String TAG10 = "f"; //$NON-NLS-1$

    public DfitSensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    public static boolean matches(TrackSensor sensorConfig, BluetoothDevice bluetoothDevice) {
        // A saved config naming the DFIT manager wins outright, before the device is touched;
        // otherwise the device name decides.
        if (sensorConfig != null && "DFIT".equals(sensorConfig.getSensorManagerName())) { //$NON-NLS-1$
            return true;
        }
        final String bluetoothDeviceName = bluetoothDevice.getName();
        if (bluetoothDeviceName == null) {
            return false;
        }
        // Case-insensitive check of the first four characters only, so "dfit-22" and "DFITPRO"
        // match while "MyDFIT" does not; names shorter than four characters return false.
        return bluetoothDeviceName.regionMatches(true, 0, "DFIT", 0, 4);
    }

    @Override
    public final String getDisplayName(Context context) {
        return "DFIT*UNSUPPORTED* " + address; //$NON-NLS-1$
    }
    @Override
    public final String getSensorName() {
        return "DFIT"; //$NON-NLS-1$
    }

    @Override
    public final boolean supportsPower() {
        return true;
    }

    @Override
    public final boolean hasContinuousMonitor() { return false;}
}
