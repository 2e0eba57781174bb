/*
 * Talks to a Bluetooth Low Energy sensor that may offer heart rate, cycling power, cycling speed
 * and cadence, running speed and cadence, battery, body location and manufacturer information, and
 * turns what it reports into listener calls. Service discovery passes through dumpServices, which
 * keeps each characteristic found; the supports* checks, getOperations and onServicesReady all
 * depend on which of these are non-null. Commands are built by createOperation and queued with
 * pushOperation: reads on connect, notification subscriptions on activate, stops on deactivate,
 * and re-subscriptions from onPoll when a subscribed flag is clear or reports go quiet. Incoming
 * values are parsed in handleCharacteristicValue, which keeps the latest readings and
 * lastReportTime and forwards them to the listener.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.HtmlBuilder;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.SensorMetrics;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.gliderun.domain.service.sensor.PowerSource;
import com.torrolix.and.gliderun.domain.service.StatusListener;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.util.Date;
import java.util.List;

/**
 * The GATT classes used here need API level 18, the first Android release with Bluetooth Low
 * Energy support.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GenericBleSensor extends BluetoothLeDevice implements SensorCount, SensorStatus, SensorDataSource, PowerSource, SensorMetrics {

    protected static final String logTag = "g";

    /**
     * Converts event-time ticks to seconds, so a gap of 2048 ticks is 2.0 seconds.
     */
    private static final double WHEEL_SCALE = 1 / 1024D; // Wheel cadence is 1/1024 secs

    private static final double CADENCE_SCALE = 1 / 1024D; // Crank cadence is 1/1024 secs

    /**
     * Multiplies revolutions per second into revolutions per minute in the cadence formulas.
     */
    private static final int ROTATIONS_PER_SECOND_TO_RPM = 60; // 60 secs/ min

    /**
     * Milliseconds without any report after which onPoll re-subscribes cycling and running
     * notifications; heart rate uses its own 10 second limit.
     */
    private static final long REPORT_TIMEOUT = 90000;

    /**
     * Each characteristic field stays null until dumpServices finds its service, and a null
     * measurement characteristic means that sensor type is treated as absent.
     */
    private BluetoothGattCharacteristic batteryCharacteristic;

    private BluetoothGattCharacteristic manufacturerCharacteristic;

    private BluetoothGattCharacteristic heartRateCharacteristic;

    private BluetoothGattCharacteristic sensorLocationCharacteristic;

    private BluetoothGattCharacteristic runningSpeedCharacteristic;

    private BluetoothGattCharacteristic cyclingSpeedCharacteristic;

    private BluetoothGattCharacteristic cyclingPowerCharacteristic;

    private int heartRate;

    private double runningCadence;

    private long totalTime;

    private Integer strideLength;

    private double crankCadence;

    /**
     * Integer.MIN_VALUE means no revolution count has been seen yet, so the first sample yields a
     * count of 0 rather than a jump from zero.
     */
    private int previousWheelRevolutions = Integer.MIN_VALUE;

    private int previousCrankRevolutions = Integer.MIN_VALUE;

    /**
     * -1 means no wheel event time has been seen yet; cadence is only computed once this is
     * non-negative.
     */
    private int previousWheelTime = -1;

    /**
     * Starts at -1 like the wheel time, but the crank branch does not check it, so the first
     * sample computes a delta of time + 1 with a count of 0, giving cadence 0.
     */
    private int previousCrankTime = -1;

    private double wheelCadence;

    private int power;

    protected String manufacturerName;

    protected String sensorLocation;

    /**
     * Epoch milliseconds of the latest measurement of any type; 0 until the first one, and shared
     * by all resubscribe checks in onPoll.
     */
    private long lastReportTime;

    /**
     * Subscription flags are set from the GATT status in start-command callbacks and cleared by
     * stop callbacks, deactivate and disconnect; a true flag makes createOperation skip building
     * another start for that type.
     */
    boolean heartRateSubscribed;

    boolean cyclingPowerSubscribed;

    boolean runningSpeedSubscribed;

    boolean cyclingSpeedSubscribed;

    /**
     * One callback instance is created per sensor and handed out by getGattCallback.
     */
    private final BluetoothGattCallback gattCallback = new GattCallbacks();

    public GenericBleSensor(TrackSensor sensor, BluetoothAdapter bluetoothAdapter, SensorHost context, Context applicationContext) {
        super(sensor, bluetoothAdapter, context, applicationContext);
    }

    @Override
    public final int getBatteryLevel() {
        return intValue;
    }

    @Override
    public final BluetoothGattCallback getGattCallback() {
        return gattCallback;
    }

    @Override
    public final double getCrankCadence() {
        return crankCadence;
    }

    /**
     * Calls the parent first, then keeps the measurement, location, battery and manufacturer
     * characteristics of known services; getCharacteristic yields null when a service lacks that
     * characteristic. Returns true only if at least one of the four measurement characteristics
     * was found, so a device with only battery or device information returns false.
     */
    @Override
    public final boolean dumpServices(List<BluetoothGattService> services) {
        super.dumpServices(services);

        for (BluetoothGattService service : services) {
            if (HEART_RATE_SERVICE.equals(service.getUuid())) {
                heartRateCharacteristic = service.getCharacteristic(HEART_RATE_MEASUREMENT);
                sensorLocationCharacteristic = service.getCharacteristic(BODY_SENSOR_LOCATION);
            } else if (RUNNING_SPEED_SERVICE.equals(service.getUuid())) {
                runningSpeedCharacteristic = service.getCharacteristic(RSC_MEASUREMENT);
            } else if (CYCLING_SPEED_SERVICE.equals(service.getUuid())) {
                cyclingSpeedCharacteristic = service.getCharacteristic(CSC_MEASUREMENT);
            } else if (CYCLING_POWER_SERVICE.equals(service.getUuid())) {
                cyclingPowerCharacteristic = service.getCharacteristic(CYCLING_POWER_MEASUREMENT);
            } else if (BATTERY_SERVICE.equals(service.getUuid())) {
                batteryCharacteristic = service.getCharacteristic(BATTERY_LEVEL);
            } else if (DEVICE_INFORMATION_SERVICE.equals(service.getUuid())) {
                manufacturerCharacteristic = service.getCharacteristic(MANUFACTURER_NAME);
            }
        }

        return heartRateCharacteristic != null || runningSpeedCharacteristic != null || cyclingSpeedCharacteristic != null
                || cyclingPowerCharacteristic != null;
    }

    @Override
    public final void handleCharacteristicValue(final BluetoothGattCharacteristic characteristic) {
        // For heart rate, bit 0 of the flags byte picks a 16-bit or 8-bit value, read at offset 1
        // after the flags byte; for example bytes 0x00, 0x48 give 72 bpm. A null value or missing
        // field surfaces as a NullPointerException, which is logged and the report dropped.
        if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            try {
                final int bpmFormat = (characteristic.getValue()[0] & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
                heartRate = characteristic.getIntValue(bpmFormat, 1); // Second byte ??
                lastReportTime = System.currentTimeMillis();

                listener.onStatus(heartRate, config.getId());
            } catch (NullPointerException e) {
                Logs.logFormattedError(logTag, "onHeartRateResponse", e);
            }
        } else if (CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) {
            try {
                // The cycling power measurement starts with two flag bytes, so the signed 16-bit
                // instantaneous power is read at offset 2.
                power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
                lastReportTime = System.currentTimeMillis();

                listener.onValue((double) power, config.getId());
            } catch (NullPointerException e) {
                Logs.logFormattedError(logTag, "onCyclingPowerResponse", e);
            }
        } else if (CSC_MEASUREMENT.equals(characteristic.getUuid())) {
            /*
             * From Bluetooth Cycling Speed & Cadence profile
             * From Bluetooth CSC Measurement Characteristic
             *
             * size        content
             * 1 byte      Flags
             *     bit 0    Wheel Revolution Data Present
             *     bit 1    Crank Revolution Data Present
             * 4 bytes     Cumulative Wheel Revolutions
             * 2 bytes     Last Wheel Event Time
             * 2 bytes     Cumulative Crank Revolutions
             * 2 bytes     Last Crank Event Time
             *     Unit is "1/1024s"
             */
            try {
                final byte flags = characteristic.getValue()[0];
                final boolean wheelData = (flags & 0x01) != 0;
                final boolean crankData = (flags & 0x02) != 0;

                // Wheel fields sit at fixed offsets 1 and 5; crank fields move from offsets 7 and
                // 9 to 1 and 3 when no wheel data precedes them.
                int wheelCount = 0;
                Integer revs;
                if (wheelData) {
                    revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
                    final Integer time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                    // Difference from previous
                    if (revs != null) {
                        // A counter that goes backwards yields 0 revolutions through Math.max
                        // instead of a negative count.
                        wheelCount = previousWheelRevolutions < 0 ? 0 : Math.max(0, revs - previousWheelRevolutions);
                        previousWheelRevolutions = revs;
                    }
                    if (time == null) {
                        // With no wheel time, wheel cadence becomes 0 when crank data is present
                        // and Double.MIN_VALUE when it is not; the crank branch below mirrors
                        // this.
                        wheelCadence = crankData ? 0 : Double.MIN_VALUE;
                    } else {
                        if (previousWheelTime >= 0) {
                            // Example: previous time 1024, new time 3072, previous count 100, new
                            // count 103 gives 2048 ticks, 2.0 seconds and 3 * 60 / 2 = 90 rpm. A
                            // negative delta, as when the 16-bit time rolls past 65535, leaves the
                            // cadence unchanged while the stored time still advances.
                            final int timeDelta = time - previousWheelTime;
                            if (timeDelta >= 0) {
                                final double workTime = timeDelta * WHEEL_SCALE;
                                // A zero time delta, such as a repeated event time, sets cadence
                                // to 0 instead of dividing by zero; Math.round returns a whole
                                // number that is stored as a double.
                                wheelCadence = workTime > 0 ? Math.round(wheelCount * ROTATIONS_PER_SECOND_TO_RPM / workTime) : 0;
                            }
                        }
                        previousWheelTime = time;
                    }
                } else {
                    wheelCadence = crankData ? 0 : Double.MIN_VALUE;
                }

                int crankCount = 0;
                if (crankData) {
                    // The crank count is a 16-bit field, unlike the 32-bit wheel count.
                    revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, wheelData ? 7 : 1);
                    if (revs != null) {
                        // Same delta rule as for the wheel: no difference on the first sample and
                        // 0 when the counter decreases.
                        crankCount = previousCrankRevolutions < 0 ? 0 : Math.max(0, revs - previousCrankRevolutions);
                        previousCrankRevolutions = revs;
                    }
                    final Integer time = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, wheelData ? 9 : 3);
                    if (time == null) {
                        crankCadence = wheelData ? 0 : Double.MIN_VALUE;
                    } else {
                        final int timeDelta = time - previousCrankTime;
                        if (timeDelta >= 0) {
                            final double workTime = timeDelta * CADENCE_SCALE;
                            crankCadence = workTime > 0 ? Math.round(crankCount * ROTATIONS_PER_SECOND_TO_RPM / workTime) : 0;
                        }
                        previousCrankTime = time;
                    }
                } else {
                    crankCadence = wheelData ? 0 : Double.MIN_VALUE;
                }

                // The report time is updated even when both flags are clear and only the marker
                // values were set.
                lastReportTime = System.currentTimeMillis();

                // Passes crank cadence and count, then wheel cadence and count, for this sensor's
                // config id.
                listener.onSpeed(crankCadence, crankCount, wheelCadence, wheelCount, config.getId());
            } catch (NullPointerException e) {
                Logs.logFormattedError(logTag, "onCyclingSpeedCadenceResponse %s", e, config.getId());
            }
        } else if (RSC_MEASUREMENT.equals(characteristic.getUuid())) {
            /*
             * From Bluetooth Running speed and cadence
             *
             * Stride and distance information not yet supported
             *
             * From Bluetooth Running Speed and Cadence Measurement Characteristic
             *
             * From spec: size content
             * 1 byte      Flags
             * 		bit 0    Instantaneous Stride Length Present  file: StrideLength size:2
             * 		bit 1    Total Distance Present file: TotalDistance size:4
             *      bit 2    Walking or Running status
             * 2 bytes     Instantaneous Speed (m/s * 256)
             * 1 byte      Instantaneous Cadence
             * 2 bytes     Instantaneous Stride Length (m)  if bit 0 of flag set
             * 4 bytes     Total Distance (m)				if bit 1 of flag set
             */
            try {
                // The 16-bit instantaneous speed occupies offsets 1 and 2, so cadence is read at
                // offset 3 and the optional stride length at 4; total distance moves from offset 4
                // to 6 when the stride is present.
                final byte flags = characteristic.getValue()[0];
                final boolean strideLengthPresent = (flags & 0x01) != 0;
                strideLength = strideLengthPresent ? characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 4) : null;
                // A missing cadence byte makes getIntValue return null, and unboxing it throws the
                // NullPointerException caught below, so the whole report is skipped.
                runningCadence = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                if ((flags & 0x02) != 0) {
                    // Read but not used yet
                    characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, strideLengthPresent ? 6 : 4).intValue();
                }

                lastReportTime = System.currentTimeMillis();

                // Only cadence carries a reading; the other arguments are fixed zeros and
                // MIN_VALUE markers.
                listener.onSummary(runningCadence, 0, 0, Integer.MIN_VALUE, Double.MIN_VALUE, config.getId());
            } catch (NullPointerException e) {
                Logs.logFormattedError(logTag, "onRunningSpeedCadenceResponse", e);
            }
        } else if (MANUFACTURER_NAME.equals(characteristic.getUuid())) {
            final byte[] mv = characteristic.getValue();
            if (mv != null) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                manufacturerName = new String(mv);
            }
        } else if (BODY_SENSOR_LOCATION.equals(characteristic.getUuid())) {
            final byte[] mv = characteristic.getValue();
            // The first byte follows the Body Sensor Location codes 0 to 6; any other value is
            // stored as Reserved.
            switch (mv[0]) {
                case 0:
                    sensorLocation = "Other";
                    break;
                case 1:
                    sensorLocation = "Chest";
                    break;
                case 2:
                    sensorLocation = "Wrist";
                    break;
                case 3:
                    sensorLocation = "Finger";
                    break;
                case 4:
                    sensorLocation = "Hand";
                    break;
                case 5:
                    sensorLocation = "Ear Lobe";
                    break;
                case 6:
                    sensorLocation = "Foot";
                    break;

                default:
                    sensorLocation = "Reserved";
            }
        } else if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
            // Battery values go to the parent's readIntValue; getBatteryLevel returns the
            // inherited intValue field.
            readIntValue(characteristic);
        } else {
            // Characteristics not matched above are left to the parent class.
            super.handleCharacteristicValue(characteristic);
        }
    }

    @Override
    public final void appendStatus(StringBuilder status, String separator, String separator2, boolean textFormat, boolean dump) {
        super.appendStatus(status, separator, separator2, textFormat, dump);

        HtmlBuilder.appendPair("Manufacturer Name", manufacturerName, separator, separator2, status, textFormat);
        HtmlBuilder.appendPair("Battery", String.valueOf(getBatteryLevel()), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Altitude capable", String.valueOf(false), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Heart Rate capable", String.valueOf(supportsPower()), separator, separator2, status, textFormat);
        HtmlBuilder.appendPair("Heart Rate", String.valueOf(heartRate), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Pedometer capable", String.valueOf(supportsSpeed()), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Cycling Speed&Cadence capable", String.valueOf(supportsCadence()), separator, separator2, status, textFormat);
        HtmlBuilder.appendPair("Cycling Crank ", String.valueOf(crankCadence), separator, separator2, status, textFormat);
        HtmlBuilder.appendPair("Cycling Wheel ", String.valueOf(wheelCadence), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Power capable", String.valueOf(supportsHeartRate()), separator, separator2, status, textFormat);
        HtmlBuilder.appendPair("Location capable", String.valueOf(supportsTemperature()), separator, separator2, status, textFormat);

        HtmlBuilder.appendPair("Sensor Location", sensorLocation, separator, separator2, status, textFormat);

        // Left empty until a first measurement has set lastReportTime.
        HtmlBuilder.appendPair("Last sensor report", lastReportTime > 0 ? TimeFormat.formatDateMedium(new Date(lastReportTime)) : "", separator, separator2, status, textFormat);

        if (dump) {
            // The raw services listing is included only when dump is requested.
            HtmlBuilder.appendPair("Services", servicesDump, separator, separator2, status, textFormat);
        }
    }

    @Override
    public final synchronized void onServicesReady() {
        if (!supportsPower() && !supportsCadence() && !supportsSpeed() && !supportsHeartRate()) {
            Toaster.postToast("No verified support of type of sensors found so disconnect for now");
            stop();
        } else super.onServicesReady();
    }

    // Getters and Setters *********************************************************************************************************************

    @Override
    public final int getPower() {
        return power;
    }

    @Override
    public final int getHeartRate() {
        return heartRate;
    }

    @Override
    public final String getDisplayName(Context context) {
        // Falls back to the generic sensor label followed by the address when there is no device
        // or the device reports no name.
        final String name = device != null ? device.getName() : null;

        return name != null ? name : context.getString(R.string.sensor_btle_generic) + " " + address;
    }

    @Override
    public final long getSteps() {
        return totalTime;
    }

    /*
     * Commands supported by the discovered characteristics
     */

    @Override
    public final List<BtleCommand> getOperations() {

        // Extends the parent's list with a start and stop pair for each measurement characteristic
        // found, plus reads for battery and body location only when those exist; the manufacturer
        // name request is always added.
        final List<BtleCommand> rv = super.getOperations();
        if (supportsPower()) {
            rv.add(BtleCommand.HEART_RATE_MONITOR_START);
            rv.add(BtleCommand.HEART_RATE_MONITOR_STOP);
        }
        if (supportsCadence()) {
            rv.add(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_START);
            rv.add(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_STOP);
        }
        if (supportsHeartRate()) {
            rv.add(BtleCommand.CYCLING_POWER_MONITOR_START);
            rv.add(BtleCommand.CYCLING_POWER_MONITOR_STOP);
        }
        if (supportsSpeed()) {
            rv.add(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_START);
            rv.add(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_STOP);
        }
        if (batteryCharacteristic != null) {
            rv.add(BtleCommand.BATTERY_LEVEL_REQUEST);
        }
        if (sensorLocationCharacteristic != null) {
            rv.add(BtleCommand.BODY_SENSOR_LOCATION);
        }
        rv.add(BtleCommand.MANUFACTURER_NAME_REQUEST);

        return rv;
    }

    /**
     * Create a BTLE operation
     */
    @Override
    public final SensorOperation createOperation(BtleCommand cmd) {
        // Start commands are built only when not already subscribed; otherwise the call falls
        // through the chain and ends at super.createOperation. Each start callback records whether
        // the GATT write succeeded, and each stop callback clears its flag whatever the status.
        if (cmd.equals(BtleCommand.HEART_RATE_MONITOR_START) && !heartRateSubscribed) {
            return new NotifyCommand(heartRateCharacteristic, true, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    heartRateSubscribed = status == BluetoothGatt.GATT_SUCCESS;
                }
            };
        } else if (cmd.equals(BtleCommand.HEART_RATE_MONITOR_STOP)) {
            return new NotifyCommand(heartRateCharacteristic, false, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    heartRateSubscribed = false;
                }
            };
        } else if (cmd.equals(BtleCommand.CYCLING_POWER_MONITOR_START) && !cyclingPowerSubscribed) {
            return new NotifyCommand(cyclingPowerCharacteristic, true, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    cyclingPowerSubscribed = status == BluetoothGatt.GATT_SUCCESS;
                }
            };
        } else if (cmd.equals(BtleCommand.CYCLING_POWER_MONITOR_STOP)) {
            return new NotifyCommand(cyclingPowerCharacteristic, false, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    cyclingPowerSubscribed = false;
                }
            };
        } else if (cmd.equals(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_START) && !cyclingSpeedSubscribed) {
            return new NotifyCommand(cyclingSpeedCharacteristic, true, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    cyclingSpeedSubscribed = status == BluetoothGatt.GATT_SUCCESS;
                }
            };
        } else if (cmd.equals(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_STOP)) {
            return new NotifyCommand(cyclingSpeedCharacteristic, false, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    cyclingSpeedSubscribed = false;
                }
            };
        } else if (cmd.equals(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_START) && !runningSpeedSubscribed) {
            return new NotifyCommand(runningSpeedCharacteristic, true, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    runningSpeedSubscribed = status == BluetoothGatt.GATT_SUCCESS;
                }
            };
        } else if (cmd.equals(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_STOP)) {
            return new NotifyCommand(runningSpeedCharacteristic, false, false) {
                @Override
                public void onData(final int status, final byte[] value) {
                    runningSpeedSubscribed = false;
                }
            };
        } else if (cmd.equals(BtleCommand.BATTERY_LEVEL_REQUEST)) {
            // Read results arrive through handleCharacteristicValue, which fills the battery
            // level, manufacturer name or sensor location.
            return new ReadCommand(batteryCharacteristic);
        } else if (cmd.equals(BtleCommand.MANUFACTURER_NAME_REQUEST)) {
            return new ReadCommand(manufacturerCharacteristic);
        } else if (cmd.equals(BtleCommand.BODY_SENSOR_LOCATION)) {
            return new ReadCommand(sensorLocationCharacteristic);
        } else return super.createOperation(cmd);
    }

    @Override
    public final double getWheelCadence() {
        return wheelCadence;
    }

    @Override
    public final boolean supportsCadence() {
        // Each supports check is true exactly when dumpServices found the matching measurement
        // characteristic.
        return cyclingSpeedCharacteristic != null;
    }

    @Override
    public final boolean supportsHeartRate() {
        return cyclingPowerCharacteristic != null;
    }

    @Override
    public final boolean supportsPower() {
        return heartRateCharacteristic != null;
    }

    @Override
    public final boolean supportsSpeed() {
        return runningSpeedCharacteristic != null;
    }

    // Connections -----------------------------------------------------------

    @Override
    public final void onConnected() {
        // Once connected, the battery, manufacturer and body location reads are queued in that
        // order.
        super.onConnected();

        pushOperation(createOperation(BtleCommand.BATTERY_LEVEL_REQUEST));
        pushOperation(createOperation(BtleCommand.MANUFACTURER_NAME_REQUEST));
        pushOperation(createOperation(BtleCommand.BODY_SENSOR_LOCATION));
    }

    @Override
    public final void onPoll() {
        // On each poll while connected, every available measurement type gets a stop followed by a
        // start when its flag is clear or no report has come recently. Before any report
        // lastReportTime is 0, so the elapsed-time check is always true.
        super.onPoll();
        if (isConnected()) {
            // Resubscribe when not subscribed or when reports stopped arriving
            if (supportsPower()) {
                // Heart rate uses a 10 second limit: if the last report of any type was 12 seconds
                // ago, a stop and a start are queued.
                if (!heartRateSubscribed || System.currentTimeMillis() - lastReportTime > 10000) {
                    pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
                    pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_START));
                }
            }

            if (supportsCadence()) {
                // Because lastReportTime is shared, a report from any measurement type resets this
                // timer too.
                if (!cyclingSpeedSubscribed || System.currentTimeMillis() - lastReportTime > REPORT_TIMEOUT) {
                    pushOperation(createOperation(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_STOP));
                    pushOperation(createOperation(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_START));
                }
            }

            if (supportsHeartRate()) {
                if (!cyclingPowerSubscribed || System.currentTimeMillis() - lastReportTime > REPORT_TIMEOUT) {
                    pushOperation(createOperation(BtleCommand.CYCLING_POWER_MONITOR_STOP));
                    pushOperation(createOperation(BtleCommand.CYCLING_POWER_MONITOR_START));
                }
            }

            if (supportsSpeed()) {
                if (!runningSpeedSubscribed || System.currentTimeMillis() - lastReportTime > REPORT_TIMEOUT) {
                    pushOperation(createOperation(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_STOP));
                    pushOperation(createOperation(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_START));
                }
            }
        }
    }

    @Override
    public final void activate() {
        // Queues a notification start for each measurement characteristic found.
        super.activate();

        if (supportsPower()) pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_START));
        if (supportsSpeed()) pushOperation(createOperation(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_START));
        if (supportsCadence()) pushOperation(createOperation(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_START));
        if (supportsHeartRate()) pushOperation(createOperation(BtleCommand.CYCLING_POWER_MONITOR_START));
    }

    @Override
    public final void deactivate() {
        super.deactivate();
        // The flags are cleared before queuing stops, so onPoll and createOperation treat every
        // type as unsubscribed from here on.
        heartRateSubscribed = cyclingPowerSubscribed = cyclingSpeedSubscribed = runningSpeedSubscribed = false;

        if (supportsPower()) pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
        if (supportsSpeed()) pushOperation(createOperation(BtleCommand.RUNNING_SPEED_CADENCE_MONITOR_STOP));
        if (supportsCadence()) pushOperation(createOperation(BtleCommand.CYCLING_SPEED_CADENCE_MONITOR_STOP));
        if (supportsHeartRate()) pushOperation(createOperation(BtleCommand.CYCLING_POWER_MONITOR_STOP));
    }

    @Override
    public String toString() {
        // The hr value shows supportsPower(), which is true when a heart rate measurement
        // characteristic was found.
        return getClass().getSimpleName() + "[" + address + ", hr=" + supportsPower() + "]";
    }

    @Override
    public final void disconnect() {
        // Drops queued operations through abortAll and clears all subscription flags.
        abortAll();
        heartRateSubscribed = cyclingPowerSubscribed = cyclingSpeedSubscribed = runningSpeedSubscribed = false;
    }

    @Override
    public final long getCrankRevolutions() {
        // Math.max turns the MIN_VALUE no-sample marker into 0; otherwise this is the latest
        // cumulative crank count.
        return Math.max(0, previousCrankRevolutions);
    }

    @Override
    public final long getWheelRevolutions() {
        // Same as the crank count: 0 before the first wheel sample, then the latest cumulative
        // wheel count.
        return Math.max(0, previousWheelRevolutions);
    }

    // **********
    // * States *
    // **********

    @Override
    public final boolean isStepMonitorEnabled() {
        // The state flags are constants, and the setters below ignore their arguments, so none of
        // these states can be changed here.
        return true;
    }

    @Override
    public final boolean hasStepMonitor() {
        return false;
    }

    // Sensors --------------------------------------------------------------

    @Override
    public final boolean isContinuousMonitorEnabled() {
        return true;
    }

    // Implement Sensor Interfaces *************************************************************************************************************

    @Override
    public final void setStepMonitorEnabled(boolean paused) {
    }

    @Override
    public final void setContinuousMonitorEnabled(boolean muted) {
    }

    @Override
    public final void setSteps(int altitude) {
    }

    @Override
    public final void setStepGoal(int calories) {
    }

    /**
     * No step goal: shown as ---.
     */
    @Override
    public final int getStepGoal() {
        // Returns -1, the value used to mean no goal.
        return -1;
    }

    @Override
    public final int getPriority() {
        // Returns a fixed -1 for every instance of this sensor.
        return -1;
    }

    @Override
    public final boolean hasContinuousMonitor() {
        return false;
    }

    @Override
    public final boolean hasSleepMonitor() {
        return false;
    }

    @Override
    public final boolean isSleepMonitorEnabled() {
        return true;
    }

    // Identity ****************************************************************************************************************************

    @Override
    public final String getSensorName() {
        // A fixed name used for every generic sensor, unlike getDisplayName, which uses the device
        // name.
        return "GenericBLE";
    }

    @Override
    public final void setSleepMonitorEnabled(boolean autoPause) {
    }

    @Override
    public final boolean isStepsEditable() {
        // Steps and the step goal are never editable, matching the setters that ignore their
        // values.
        return false;
    }

    @Override
    public final boolean isStepGoalEditable() {
        return false;
    }

}
