/*
 * Drives a wrist step counter over Bluetooth LE on top of the command queue that BluetoothLeDevice
 * provides. After service discovery, dumpServices stores the device's characteristics. onConnected
 * and onPoll then push read commands built by createOperation. Read results return through
 * handleCharacteristicValue, which checks each step packet's checksum and turns successive
 * absolute counts into a step delta and a per-minute rate for the listener. stepCount and
 * lastStepTime carry state from one reading to the next, and DateSetRequest writes the clock using
 * the same date, time and checksum layout that step packets use.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.settings.Options;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VidonnX5Sensor extends BluetoothLeDevice implements SensorConfig, SensorCount, SensorCallback, SensorDataSource {
    /**
     * Short ids of the custom service and its characteristics, each paired with a readable label;
     * dumpServices and handleCharacteristicValue compare discovered UUIDs against these.
     */
    static public final UUID serviceUuid = registerServiceUuid("ff01", "vidonn.service");
    static public final UUID deviceNameUuid = registerCharacteristicUuid("f010", "vidonn.characteristic.device_name");
    static public final UUID pairPinUuid = registerCharacteristicUuid("f011", "vidonn.characteristic.pair_pin");
    static public final UUID firmwareVersionUuid = registerCharacteristicUuid("f012", "vidonn.characteristic.firmware_version");
    static public final UUID userInfoUuid = registerCharacteristicUuid("f013", "vidonn.characteristic.user_info");
    static public final UUID historyUuid = registerCharacteristicUuid("f014", "vidonn.characteristic.history");
    static public final UUID macAddressUuid = registerCharacteristicUuid("f015", "vidonn.characteristic.mac_address");
    static public final UUID dateTimeUuid = registerCharacteristicUuid("f016", "vidonn.characteristic.date_time");
    static public final UUID alarmUuid = registerCharacteristicUuid("f017", "vidonn.characteristic.alarm");
    static public final UUID notificationUuid = registerCharacteristicUuid("f018", "vidonn.characteristic.notification");
    static public final UUID stepsUuid = registerCharacteristicUuid("f019", "vidonn.characteristic.steps");
    private static final String TAG16 = "o";
    private BluetoothGattCharacteristic alarmCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic dateTimeCharacteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private BluetoothGattCharacteristic pairPinCharacteristic;
    private BluetoothGattCharacteristic historyCharacteristic;
    private BluetoothGattCharacteristic stepsCharacteristic;
    private BluetoothGattCharacteristic userInfoCharacteristic;
    /**
     * Last absolute step count the device reported; a later reading below it is treated as a
     * counter restart.
     */
    private long stepCount;
    /**
     * Wall-clock milliseconds of the last accepted step reading; 0 means no baseline exists yet,
     * so the next reading only records values.
     */
    private long lastStepTime;
    private BluetoothGattCallback gattCallback = new GattCallbacks();

    public VidonnX5Sensor(TrackSensor ts, BluetoothAdapter adapter, SensorHost sensorHost, Context context) {
        super(ts, adapter, sensorHost, context);
    }

    /**
     * A sensor matches if its stored manager name fits, or if the advertised name is exactly
     * "VIDONN" and the address has the given prefix; a null advertised name gives false because
     * equals is called on the literal.
     */
    public static boolean matchesDevice(TrackSensor trackSensor, BluetoothDevice bluetoothDevice) {
        return (trackSensor != null && "VidonnX5".equals(trackSensor.getSensorManagerName())) || ("VIDONN".equals(bluetoothDevice.getName()) && bluetoothDevice.getAddress().startsWith("88:0F:10"));
    }

    // Sum of each payload byte (excluding first and last) XORed with its index
    private static byte checksum(byte contentBytes[]) {
        // The byte sum wraps modulo 256, and the first and last bytes are skipped because they
        // hold the frame marker and the checksum. Example: for {marker, 3, 1, cs}, i=1 gives 3^1=2
        // and i=2 gives 1^2=3, so the checksum is 5.
        byte checksum = 0;
        for (int i = 1; i < contentBytes.length - 1; i++) {
            checksum += (contentBytes[i] ^ i);
        }
        return checksum;
    }

    // Packed date: bits 9-14 year since 2000, bits 5-8 month, bits 0-4 day - 1
    private static Calendar decodeDate(int daycap) {
        // Example: 0x0A4E yields 5 from bits 9-14 (year offset 5 after 2000), 2 from bits 5-8,
        // passed unchanged as Calendar's zero-based month, and 14 from bits 0-4, which becomes day
        // 15.
        return new GregorianCalendar((((daycap) & 0x7e00) >> 9) + 2000, ((daycap) & 0x1e0) >> 5, ((daycap) & 0x1f) + 1);
    }

    @Override
    public final void notifyCall(boolean enabled, NotificationApplicationConfiguration notificationApplicationConfiguration, boolean hasTrack) {
        // When enabled, this only queries the inherited isSystemNotificationEnabled; nothing is
        // written to the device here.
        if (enabled) {
            isSystemNotificationEnabled();
        }
    }

    @Override
    public final int getBatteryLevel() {
        // Returns the inherited intValue field; this class never assigns it.
        return intValue;
    }

    @Override
    public final BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public final String getDisplayName(Context context) {
        return context.getString(R.string.sensor_btle_vidonnx5) + " " + address;
    }

    @Override
    public final long getSteps() {
        return stepCount;
    }

    @Override
    public final List<BtleCommand> getOperations() {
        // Extends the base command list with the three commands that createOperation below maps to
        // device operations.
        List<BtleCommand> operations = super.getOperations();
        operations.add(BtleCommand.STEPS_REQUEST);
        operations.add(BtleCommand.BATTERY_LEVEL_REQUEST);
        operations.add(BtleCommand.DATE_SET);
        return operations;
    }

    @Override
    public final SensorOperation createOperation(BtleCommand cmd) {
        if (cmd.equals(BtleCommand.STEPS_REQUEST)) {
            return new ReadCommand(stepsCharacteristic);
        } else if (cmd.equals(BtleCommand.BATTERY_LEVEL_REQUEST)) {
            return new ReadCommand(batteryLevelCharacteristic);
        } else if (cmd.equals(BtleCommand.DATE_SET)) {
            return new DateSetRequest();
        }
        return super.createOperation(cmd);
    }

    @Override
    public final void disconnect() {
        // Drops all queued operations through abortAll rather than delegating to the superclass.
        abortAll();
    }

    @Override
    public final void onConnected() {
        super.onConnected();
        // Battery is queued before steps, so the first step reading arrives after the battery
        // level.
        pushOperation(createOperation(BtleCommand.BATTERY_LEVEL_REQUEST));
        pushOperation(createOperation(BtleCommand.STEPS_REQUEST));
    }

    @Override
    public final void onPoll() {
        super.onPoll();

        // The poll re-reads only the step counter, and only while connected, so nothing piles up
        // in the queue while the link is down.
        if (isConnected()) {
            pushOperation(createOperation(BtleCommand.STEPS_REQUEST));
        }
    }

    @Override
    public final void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        int cv;
        if (characteristic.getUuid().equals(stepsUuid)) {
            Calendar date;
            int steps, stepsHour, stepsMinute, stepsSecond;
            long stepsDiff, t, timeDiff;
            double stepScoreT;
            // Step packet layout: byte 0 unused here, bytes 1-2 packed date, bytes 3-5 hour,
            // minute and second, bytes 6-9 the step total as uint32, last byte the checksum. A
            // packet that fails the checksum is dropped without touching state.
            byte[] cvb = characteristic.getValue();
            byte cs = checksum(cvb);
            boolean csOk = (cvb[cvb.length - 1] == cs);
            if (csOk) {
                date = decodeDate(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0x01));
                stepsHour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x03);
                stepsMinute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x04);
                stepsSecond = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x05);
                date.set(HOUR_OF_DAY, stepsHour);
                date.set(MINUTE, stepsMinute);
                date.set(SECOND, stepsSecond);
                t = System.currentTimeMillis();
                steps = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0x06);
                // A zero count is ignored entirely, so it neither resets the baseline nor reaches
                // the listener.
                if (steps > 0) {
                    // The first reading, or a count below the previous one, starts a new baseline:
                    // the deltas are 0 and the rate is Double.MIN_VALUE.
                    boolean baseline = (lastStepTime == 0) || (steps < stepCount);
                    stepsDiff = baseline ? 0 : steps - stepCount;
                    timeDiff = baseline ? 0 : t - lastStepTime;
                    // Rate in steps per minute. Example: 1000 steps, then 1120 steps 60000 ms
                    // later, gives 120*60*1000/60000 = 120; a zero time gap gives 0.
                    stepScoreT = baseline ? Double.MIN_VALUE : (int) (timeDiff > 0 ? stepsDiff * 60 * 1000 / timeDiff : 0);
                    stepCount = steps;
                    lastStepTime = t;
                    listener.onSummary(stepScoreT, stepsDiff, stepCount, Integer.MIN_VALUE, Double.MIN_VALUE, config.getId());
                }
            }
        } else if (characteristic.getUuid().equals(VidonnX5Sensor.historyUuid)) {
            // History layout: byte 1, a packed date in bytes 2-3, then six uint16 values from
            // offset 4.
            cv = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            Calendar historyDateStart = VidonnX5Sensor.decodeDate(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 2));
            int historyScores[] = new int[6];
            for (int i = 0; i < historyScores.length; i++)
                historyScores[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4 + i * 2);
        } else if (characteristic.getUuid().equals(userInfoUuid)) {
            int gender = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x01);
            int age = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x02);
            int heightCm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x03);
            int weightKg = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x04);
        } else if (characteristic.getUuid().equals(VidonnX5Sensor.alarmUuid)) {
            cv = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            // Alarm layout: four slots of four bytes from offset 2, each holding mode, flags, hour
            // and minute.
            for (int i = 0; i < 4; i++) {
                int mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2 + i * 4).byteValue();
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3 + i * 4).byteValue();
                int hour = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4 + i * 4);
                int minute = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5 + i * 4);
            }
        } else {
            super.handleCharacteristicValue(characteristic);
        }
    }

    @Override
    public final boolean isStepsEditable() {
        return false;
    }

    @Override
    public final int getStepGoal() {
        return -1;
    }

    @Override
    public final boolean dumpServices(List<BluetoothGattService> services) {
        // Looks up the custom service and the standard battery service. Discovery counts as usable
        // only when the pair-pin, user-info and battery-level characteristics are found; the
        // others may stay null.
        super.dumpServices(services);

        for (BluetoothGattService service : services) {
            if (serviceUuid.equals(service.getUuid())) {
                pairPinCharacteristic = service.getCharacteristic(pairPinUuid);
                historyCharacteristic = service.getCharacteristic(historyUuid);
                userInfoCharacteristic = service.getCharacteristic(userInfoUuid);
                dateTimeCharacteristic = service.getCharacteristic(dateTimeUuid);
                alarmCharacteristic = service.getCharacteristic(alarmUuid);
                notificationCharacteristic = service.getCharacteristic(notificationUuid);
                stepsCharacteristic = service.getCharacteristic(stepsUuid);
            } else if (BluetoothLeDevice.BATTERY_SERVICE.equals(service.getUuid())) {
                batteryLevelCharacteristic = service.getCharacteristic(BluetoothLeDevice.BATTERY_LEVEL);
            }
        }
        return ((pairPinCharacteristic != null)
                && (userInfoCharacteristic != null)
                && (pairPinCharacteristic != null)
                && (batteryLevelCharacteristic != null));
    }

    /**
     * Accepts the configuration call and does nothing with it.
     */
    @Override
    public final void configure(int length, boolean offWrist, int hr_alarm, int hr_min, boolean disableCallNotification, boolean disableMessageNotification, boolean disableCallReminder, boolean disableMessageReminder, boolean disableRemindersReminder, boolean disableMessageSms, boolean disableMessageEmail, boolean disableMessageChat, boolean disableMessageSocial) {
    }

    /**
     * Writes the clock as an 8-byte frame: the marker 0xf5, year minus 2000, zero-based month, day
     * minus 1, hour, minute, second, then the checksum over bytes 1-6. These fields match what
     * decodeDate reads back.
     */
    public final class DateSetRequest extends SensorOperation {
        /**
         * Defaults to construction time; assign a different Date before execute runs to set
         * another time.
         */
        public Date date = new Date();

        @Override
        public final void execute() {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            byte b[] = {(byte) 0xf5, 0, 0, 0, 0, 0, 0, 0};
            b[1] = (byte) (calendar.get(YEAR) - 2000);
            b[2] = (byte) (calendar.get(MONTH));
            b[3] = (byte) (calendar.get(DATE) - 1);
            b[4] = (byte) (calendar.get(HOUR_OF_DAY));
            b[5] = (byte) (calendar.get(MINUTE));
            b[6] = (byte) (calendar.get(SECOND));
            // b[7] is still 0 at this point, but checksum skips the last byte, so the placeholder
            // does not affect the sum.
            b[7] = checksum(b);

            dateTimeCharacteristic.setValue(b);
            // If the write cannot be started, the queue moves on to the next command.
            if (!writeCharacteristic(dateTimeCharacteristic)) {
                String event = TAG16;
                processNextCommand();
            }
        }
    }

    /**
     * Capability queries below report most alarm, goal and monitor features as unsupported or
     * disabled.
     */
    @Override
    public final boolean isStepGoalEditable() {
        return false;
    }

    @Override
    public final boolean isSedentaryAlarmSupported() {
        return false;
    }

    @Override
    public final boolean supportsPower() {
        return true;
    }

    @Override
    public final boolean isHydrationAlarmSupported() {
        return false;
    }

    @Override
    public final boolean supportsNotifications() {
        return false;
    }

    @Override
    public final boolean isDisconnectionAlarmSupported() {
        return false;
    }

    @Override
    public final String getSensorName() {
        return "VidonnX5";
    }

    @Override
    public final int getAlarmCount() {
        return 3;
    }

    @Override
    public final boolean isDisconnectionAlarmEnabled() {
        return false;
    }

    @Override
    public final String getAlarmSummary() {
        return "TO DO";
    }

    @Override
    public final boolean hasStepMonitor() {
        return false;
    }

    @Override
    public final Options getSedentaryAlarm() {
        return null;
    }

    @Override
    public final boolean isAlarmOptionsSupported() {
        return false;
    }

    @Override
    public final boolean isSedentaryPauseSupported() {
        return false;
    }

    @Override
    public final boolean isStepMonitorEnabled() {
        return false;
    }

    @Override
    public final Options getHydrationAlarm() {
        return null;
    }

    /**
     * These setters accept and discard their arguments.
     */
    @Override
    public final void setSedentaryAlarm(Options options) {
    }

    @Override
    public final void applyAlarms(boolean enabled) {
    }

    @Override
    public final void setDisconnectionAlarmEnabled(boolean enabled) {
    }

    @Override
    public final void setSteps(int level) {
    }

    @Override
    public final void setHydrationAlarm(Options options) {
    }

    @Override
    public final void setStepMonitorEnabled(boolean enabled) {
    }

    @Override
    public final void setStepGoal(int index) {
    }
}
