/*
 * Decodes fixed 60-byte messages from a Bluetooth device into heart rate, a second byte value and
 * a speed figure for the listener. isValidMessage checks the start byte, the end byte and a
 * checksum, and findMessageStart realigns the buffer on a message boundary. processMessage stores
 * the values and reports them while connected is set. Speed comes from a 16-bit field in the
 * message until a message carries HEADER_BYTES at offset 3. From then on, for every later message,
 * speed is a rate derived from a history of a wrapping counter.
 */
package com.torrolix.and.gliderun.domain.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.util.ByteUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class ZephyrBluetoothSensor extends BluetoothSensor implements SensorCount,
        SensorStatus {

    private static final byte[] HEADER_BYTES = new byte[]{0x1A, 0x00, 0x31, 0x65, 0x50, 0x00,
            0x31, 0x62};
    /**
     * Null until the first message whose bytes 3 to 10 equal HEADER_BYTES; it never becomes null
     * again, so the message-field speed branch is no longer taken. The newest value is at index 0,
     * with at most 12 entries.
     */
    private List<Integer> intervalHistory;
    private long lastUpdate;
    private int heartRate;
    private int cadence;
    private int speed;

    public ZephyrBluetoothSensor(TrackSensor config, BluetoothAdapter adapter,
                                 SensorHost listener) {
        super(config, adapter, listener);
    }

    public static boolean isSupported(TrackSensor config, BluetoothDevice device) {
        return ((config != null) && ("ZephyrBT".equals(config.getSensorManagerName())))
                || ((device.getName() != null) && (device.getName().toLowerCase()
                .startsWith("zeph")));
    }

    @Override
    public int findMessageStart(byte[] data) {

        // Looks for an end byte 0x03 followed by a start byte 0x02 and returns the index of the
        // 0x02, so the next message begins at the buffer start.
        for (int i = 0; i < data.length - 1; i++) {
            if ((data[i] == 0x03) && (data[i + 1] == 0x02)) {
                return i + 1;
            }
        }

        return -1;
    }

    @Override
    public boolean isValidMessage(byte[] data) {
        // Check the message ID
        if ((data.length > 59) && (data[0] == 0x02) && (data[59] == 0x03)) {
            // Validate the checksum
            byte crc = 0;

            // The checksum covers bytes 3 to 57 and is compared with byte 58. Masking with 0xFF
            // before each shift stops a negative byte from shifting in sign bits: (byte) 0x81 >> 1
            // gives 0xC0 without the mask and 0x40 with it.
            for (int i = 3; i < 58; i++) {
                crc ^= data[i];

                for (int j = 0; j < 8; j++) {
                    if ((crc & 0x01) != 0) {
                        crc = (byte) (((crc & 0xFF) >> 1) ^ 0x8C);
                    } else {
                        crc = (byte) ((crc & 0xFF) >> 1);
                    }
                }
            }

            if (crc == data[58]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int processMessage(byte[] data) {

        // Heart rate is byte 12 and the second value is byte 11, both read unsigned.
        heartRate = (data[12] & 0xFF);

        lastUpdate = System.currentTimeMillis();
        if (connected) {
            listener.onStatus(heartRate, config.getId());
        }
        // getBatteryLevel returns this byte 11 value.
        cadence = (data[11] & 0xFF);

        // Without the bike beacon header the speed is read from the message,
        // otherwise it is derived from the interval history.
        if (intervalHistory == null) {
            byte[] header = new byte[8];
            System.arraycopy(data, 3, header, 0, 8);
            if (!Arrays.equals(header, HEADER_BYTES)) {

                // Integer division, so a field value of 400 gives a speed of 25.
                speed = (ByteUtils.readUnsignedShort(data, 56) / 16);

                if (connected) {
                    listener.onSpeed(speed, 0, Double.MIN_VALUE, 0, config.getId());
                }

                return 60;
            }
        }

        if (intervalHistory == null) {
            intervalHistory = new LinkedList<Integer>();
        }

        // Byte 54 is the counter sample added to the history on every message in this mode.
        addInterval(data[54] & 0xFF);

        int rate = 0;
        // Speed stays 0 until four samples are stored. Example with 12 samples, newest 5 and
        // oldest 120: (5 - 120) % 128 = -115, corrected to 13, and 13 / 11 * 60 ≈ 70.9, rounded to
        // 71.
        if (intervalHistory.size() >= 4) {
            int intervals = (intervalHistory.size() - 1);
            int oldest = intervalHistory.get(intervalHistory.size() - 1);

            // Counter wraps around at 128
            int delta = (intervalHistory.get(0) - oldest) % 128;
            // Java's % keeps the sign of the dividend, so a negative remainder is lifted into 0 to
            // 127.
            if (delta < 0) {
                delta += 128;
            }
            rate = (Math.round(((float) delta / intervals) * 60.0f));
        }
        speed = rate;

        if (connected) {
            listener.onSpeed(speed, 0, Double.MIN_VALUE, 0, config.getId());
        }

        // The base class ignores this value in fixed-length mode.
        return 60;
    }

    private void addInterval(int value) {

        // Inserting at the front keeps the newest sample at index 0 and the oldest at the end,
        // where the trim loop removes it.
        intervalHistory.add(0, Integer.valueOf(value));

        // Only store the 12 most recent elements to compute the speed.
        while (intervalHistory.size() > 12) {
            intervalHistory.remove(intervalHistory.size() - 1);
        }
    }

    @Override
    public String getDisplayName(Context context) {
        return context.getString(R.string.sensor_bt_zephyr) + " " + address;
    }

    @Override
    public int getHeartRate() {
        return heartRate;
    }

    @Override
    public int getBatteryLevel() {
        return cadence;
    }

    @Override
    public int getMessageLength() {
        return 60;
    }

    @Override
    public String getSensorName() {
        return "ZephyrBT";
    }

    @Override
    public boolean supportsHeartRate() {
        return true;
    }

    @Override
    public boolean supportsCadence() {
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
