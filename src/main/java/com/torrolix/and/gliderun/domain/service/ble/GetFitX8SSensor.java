/*
 * Recognizes GetFit-X8S devices and supplies a localized display name, sensor name and capability
 * flags on top of GetFitDevice. Among the GetFitDevice subclasses shown, only this one reports a
 * continuous monitor, and it also reports power support.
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
public class GetFitX8SSensor extends GetFitDevice {

    private static final String TAG13 = "j"; //$NON-NLS-1$

    public GetFitX8SSensor(TrackSensor trackSensor, BluetoothAdapter bluetoothAdapter, SensorHost sensorHost, Context context) {
        super(trackSensor, bluetoothAdapter, sensorHost, context);
    }

    /**
     * Needs the exact name, ignoring case, and an address starting with 5C:F8. GetFitGenericSensor
     * relies on this method to exclude these devices.
     */
    public static boolean matches(TrackSensor sensorConfig, BluetoothDevice bluetoothDevice) {
        // A config saved under this manager name matches without looking at the device, so a null
        // device is fine on that path.
        if (sensorConfig != null && "GetFit-X8S".equals(sensorConfig.getSensorManagerName())) { //$NON-NLS-1$
            return true;
        }
        // A null name makes equalsIgnoreCase false, so getAddress is only read once the name
        // matches.
        return "GETFIT-X8S".equalsIgnoreCase(bluetoothDevice.getName()) && bluetoothDevice.getAddress().startsWith("5C:F8");
    }

    @Override
    public final String getDisplayName(Context context) {
        return context.getString(R.string.sensor_btle_getfixx8s) + " " + address; //$NON-NLS-1$
    }

    @Override
    public final String getSensorName() {
        return "GetFit-X8S"; //$NON-NLS-1$
    }

    @Override
    public final boolean supportsPower() {
        return true;
    }
    @Override
    public final boolean hasContinuousMonitor() { return true;}

}
