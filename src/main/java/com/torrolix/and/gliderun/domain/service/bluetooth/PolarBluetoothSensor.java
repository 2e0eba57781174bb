/*
 * Decodes heart-rate data from a Bluetooth device in fixed 16-byte messages and reports each value
 * to the listener. The base reader fills 16 bytes and aligns on a header, using isPacketHeader
 * through isValidMessage and findMessageStart. It then calls processMessage, which reads the
 * heart-rate byte and stores it for getHeartRate. Values reach the listener only while the
 * connected flag is set.
 */
package com.torrolix.and.gliderun.domain.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;

public final class PolarBluetoothSensor extends BluetoothSensor implements SensorStatus {

    private long lastUpdate;
    private int heartRate;

    public PolarBluetoothSensor(TrackSensor sensorConfig, BluetoothAdapter adapter,
                                SensorHost listener) {
        super(sensorConfig, adapter, listener);

        this.heartRate = 0;
    }

    /**
     * Matches a sensor configured as Polar or a device whose name starts with "polar".
     */
    public static boolean isSupported(TrackSensor config, BluetoothDevice device) {
        return ((config != null) && ("PolarBT".equals(config.getSensorManagerName())))
            || ((device.getName() != null) && (device.getName().toLowerCase().startsWith("polar")));
    }

    @Override
    public int findMessageStart(byte[] data) {
        // Find the message start by scanning for a packet header.
        for (int i = 0; i < (data.length - 8); i++) {

            if (isPacketHeader(data, i)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean isValidMessage(byte[] data) {
        return isPacketHeader(data, 0);
    }

    /**
     * Reads data[index] to data[index + 3]. For example, FE 08 F7 05 passes, since 0xFF - 0x08 =
     * 0xF7 and 0x05 < 0x10.
     */
    private static boolean isPacketHeader(byte[] data, int index) {
        // Packet start byte.
        boolean b1 = (data[index] & 0xFF) == 0xFE;
        // The third byte is the second byte complement.
        boolean b2 = (data[index + 2] & 0xFF) == (0xFF - (data[index + 1] & 0xFF));
        // Fourth byte high nibble is zero.
        boolean b3 = (data[index + 3] & 0xFF) < 0x10;

        return b1 && b2 && b3;
    }

    @Override
    public int processMessage(byte[] data) {
        final int heartRateOffset = 5;

        int hr = 0;
        boolean found = false;

        // isValidMessage has already confirmed a header at index 0, so the scan normally stops at
        // i = 0.
        for (int i = 0; i < (data.length - 8); i++) {
            if (isPacketHeader(data, i)) {
                found = true;
                hr = data[i + heartRateOffset] & 0xFF;
                break;
            }
        }

        if (!found) {
            // No packet found: decay the last heart rate
            hr = (int) (this.heartRate * 0.8d);
            if (hr < 35) {
                hr = 0;
            }
        }

        // The stored rate changes even when reporting is off, so getHeartRate stays current.
        lastUpdate = System.currentTimeMillis();
        this.heartRate = hr;
        if (connected) {
            listener.onStatus(this.heartRate, config.getId());
        }

        // The base class ignores this value in fixed-length mode.
        return 16;
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_bt_polar) + " " + address;
    }

    @Override
    public int getHeartRate() {
        return heartRate;
    }

    @Override
    public int getMessageLength() {
        return 16;
    }

    @Override
    public String getSensorName() {
        return "PolarBT";
    }

    @Override
    public boolean supportsHeartRate() {
        return true;
    }

    @Override
    public void setSleepMonitorEnabled(boolean lapsEnabled) {
    }

    @Override
    public void setContinuousMonitorEnabled(boolean autoPause) {
    }

    @Override
    public boolean supportsDistance() {
        return true;
    }

    @Override
    public boolean supportsPower() {
        return true;
    }

    @Override
    public boolean hasSleepMonitor() {
        return false;
    }

    @Override
    public boolean hasContinuousMonitor() {
        return false;
    }

    @Override
    public boolean isSleepMonitorEnabled() {
        return false;
    }

    @Override
    public boolean isContinuousMonitorEnabled() {
        return false;
    }
}
