package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.NotificationApplicationConfiguration;
import com.torrolix.and.gliderun.domain.entity.PersonalProfile;
import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.HtmlBuilder;
import com.torrolix.and.gliderun.domain.service.sensor.ManagedSensor;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCallback;
import com.torrolix.and.gliderun.domain.service.sensor.SensorConfig;
import com.torrolix.and.gliderun.domain.service.sensor.SensorCount;
import com.torrolix.and.gliderun.domain.service.sensor.SensorDataSource;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.domain.service.sensor.SensorStatus;
import com.torrolix.and.gliderun.domain.service.settings.Alarm;
import com.torrolix.and.gliderun.domain.service.settings.Options;
import com.torrolix.and.gliderun.util.DistanceUnit;
import com.torrolix.and.gliderun.util.TextFormat;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.gliderun.util.WeightFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.AppUtils;
import com.torrolix.and.util.Logs;
import com.torrolix.and.util.StringUtils;
import com.torrolix.and.util.buffer.LongWindow;
import com.torrolix.and.util.buffer.MovingMinimum;
import com.torrolix.and.view.util.Toaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
public class MiBand1Sensor extends BluetoothLeDevice implements SensorConfig, SensorCount, SensorStatus, SensorCallback, SensorDataSource, ManagedSensor {
    static final String LOG_TAG = "";
    /**
     * One-byte payloads for notifyCharacteristic: NotifyStopCommand writes DISABLE_VALUE,
     * NotifyStartCommand writes ENABLE_VALUE, and createOperation uses INDICATE_VALUE and
     * NOTIFY_ALT_VALUE for NOTIFY_START_ALT1 and NOTIFY_START_ALT2.
     */
    private static final byte[] DISABLE_VALUE = new byte[] {0};
    private static final byte[] ENABLE_VALUE = new byte[] {1};
    private static final byte[] INDICATE_VALUE = new byte[] {2};
    private static final byte[] NOTIFY_ALT_VALUE = new byte[] {4};
    /**
     * Each UUID is registered with a readable name through the base class helpers; dumpServices
     * and findCharacteristic look characteristics up by these constants, and
     * handleCharacteristicValue dispatches incoming values by comparing against them.
     */
    public static final UUID SERVICE_UUID = registerServiceUuid("", "miband.service.mili");

    public static final UUID DEVICE_INFO_UUID = registerCharacteristicUuid("", "miband.characteristic.device_info");

    public static final UUID DEVICE_NAME_UUID = registerCharacteristicUuid("", "miband.characteristic.device_name");

    public static final UUID NOTIFICATION_UUID = registerCharacteristicUuid("", "miband.characteristic.Notification");

    public static final UUID USER_INFO_UUID = registerCharacteristicUuid("", "miband.characteristic.UserInfo");

    public static final UUID CONTROL_POINT_UUID = registerCharacteristicUuid("", "miband.characteristic.ControlPoint");

    public static final UUID STEPS_UUID = registerCharacteristicUuid("", "miband.characteristic.Steps");

    public static final UUID ACTIVITY_DATA_UUID = registerCharacteristicUuid("", "miband.characteristic.ActivityData");

    public static final UUID FIRMWARE_DATA_UUID = registerCharacteristicUuid("", "miband.characteristic.FirmwareData");

    public static final UUID LE_PARAMS_UUID = registerCharacteristicUuid("", "miband.characteristic.LeParams");

    public static final UUID DATE_TIME_UUID = registerCharacteristicUuid("", "miband.characteristic.DateTime");

    public static final UUID STATS_UUID = registerCharacteristicUuid("", "miband.characteristic.Stats");

    public static final UUID BATTERY_UUID = registerCharacteristicUuid("", "miband.characteristic.Battery");

    public static final UUID TEST_UUID = registerCharacteristicUuid("", "miband.characteristic.Test");

    public static final UUID SENSOR_DATA_UUID = registerCharacteristicUuid("", "miband.characteristic.SensorData");

    public static final UUID PAIR_UUID = registerCharacteristicUuid("", "miband.characteristic.Pair");

    /**
     * The six link-parameter fields are filled only by the LE_PARAMS_UUID branch of
     * handleCharacteristicValue; minConnInterval and maxConnInterval are stored after scaling by
     * 1.25, connIntervalAlt by 0.625 and advInterval by 10, while connLatency and connTimeout stay
     * as the raw 16-bit values.
     */
    public int minConnInterval;

    public int maxConnInterval;

    public int connLatency;

    public int connTimeout;

    public int advInterval;

    public int connIntervalAlt;

    /**
     * These characteristic references are set by dumpServices and stay null when the band does not
     * expose them. The command classes below call setValue on them directly, so a command that
     * uses, say, controlPointCharacteristic must only run after dumpServices found it.
     */
    protected BluetoothGattCharacteristic stepsCharacteristic;

    protected BluetoothGattCharacteristic controlPointCharacteristic;

    protected BluetoothGattCharacteristic userInfoCharacteristic;

    protected BluetoothGattCharacteristic pairCharacteristic;

    protected BluetoothGattCharacteristic notificationCharacteristic;

    protected BluetoothGattCharacteristic sensorDataCharacteristic;

    protected BluetoothGattCharacteristic activityDataCharacteristic;

    /**
     * Comes from the immediate alert service rather than the Mi Band service; when it is null,
     * NotifyStartCommand and NotifyStopCommand fall back to the control point, and getOperations
     * leaves out the two alternative notify commands.
     */
    protected BluetoothGattCharacteristic notifyCharacteristic;

    protected BluetoothGattCharacteristic dateTimeCharacteristic;

    protected BluetoothGattCharacteristic leParamsCharacteristic;

    /**
     * The user* fields mirror what the band reports on a USER_INFO_UUID read and are used only for
     * appendStatus; the values actually written come from UserInfoCommand, not from these fields.
     */
    private int userHeight;

    private int userWeight;

    private int userType;

    private int userGender;

    /**
     * Holds the formatted device info after a valid read, or one of the markers ERR_INFO_LENGTH or
     * ERR_INFO_CRC when the value failed the length or checksum test.
     */
    private String deviceInfo;

    private String firmwareVersion;

    private String firmwareHrVersion;

    /**
     * Set from a DEVICE_NAME_UUID read, decoded with the platform default charset; shown as "Name"
     * in appendStatus.
     */
    private String deviceName3;

    /**
     * currentTime and previousTime are the two six-byte dates of a DATE_TIME_UUID read, at offsets
     * 0 and 6, parsed by parseDate.
     */
    private Date currentTime;

    private Date previousTime;

    long lastActivityMillis;

    /**
     * Counts every activity byte received in the current sync, header bytes included; prepareSync
     * zeroes it and getSyncSummary divides it by 3 to estimate progress.
     */
    long activityBytesReceived;

    /**
     * Null until handleActivityData parses the activity header, and reset to null by prepareSync;
     * ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_B passes it to ActivityConfirmCommand.
     */
    Date activityStartDate;

    /**
     * Collects the first header bytes of a sync; handleActivityData calls size() on it whenever
     * activityFileStream is non-null, so it must be non-null whenever the stream is.
     */
    ByteArrayOutputStream activityBuffer;

    /**
     * Destination of raw activity packets during a sync; while it is null handleActivityData drops
     * packets, and disconnect closes it.
     */
    FileOutputStream activityFileStream;

    /**
     * The Mi Band service found by the latest dumpServices; findCharacteristic returns null until
     * it is set.
     */
    private BluetoothGattService gattService;

    /**
     * featureCode, appearanceCode and hardwareVersion stay 0 until a DEVICE_INFO_UUID read passes
     * its checks; the band-type tests, getDisplayName and UserInfoCommand all read them, so
     * results before that read differ from those after it.
     */
    private int featureCode;

    private int appearanceCode;

    private int hardwareVersion;

    /**
     * A boxed Integer so that appendStatus prints "null" until device info has been read.
     */
    private Integer profileVersion;

    /**
     * Usage counters from a STATS_UUID read; the Integer ones print as "null" in appendStatus
     * until that read happens, usageWake prints 0.0.
     */
    private double usageWake;

    private Integer usageVibrate;

    private Integer usageLight;

    private Integer usageConn;

    private Integer usageAdcv;

    /**
     * batteryCycles and batteryStatus are decoded by readIntValue from bytes 7 to 9 of the battery
     * value.
     */
    public int batteryCycles;
    public int batteryStatus;

    /**
     * Incremented by notification code 0x19; disconnect resets it and, once it has exceeded 1, may
     * rebuild the bond.
     */
    private int disconnectCount;

    /**
     * Gates listener.onSummary for step readings; loaded by activate and updated by
     * setStepMonitorEnabled.
     */
    private boolean pedometerMonitor;

    /**
     * The retry thread started by onServicesReady when persistent pairing checks are on;
     * disconnect cancels it and drops the reference.
     */
    private PairingRetryTask pairRetryTask;

    /**
     * True while onPoll has last queued a continuous heart-rate start, so leaving real-time mode
     * or stopHeartRateMonitors sends a single CONTINUOUS_STOP.
     */
    private boolean heartRateContinuous;

    /**
     * Time onPoll last queued STEPS_REQUEST; with lastStepsMillis it keeps step polls at least 5
     * seconds apart.
     */
    private long lastActionMillis;

    /**
     * Counts canConnectDevice calls that found the device still bonding; after more than 3 the
     * bond is cancelled.
     */
    private int bondAttempts;

    /**
     * Time of the last positive step reading, 0 before any; feeds the rate calculation, the poll
     * throttle and appendStatus.
     */
    private long lastStepsMillis;

    /**
     * userId, userAlias and userAge are decoded from a USER_INFO_UUID read of at least 20 bytes
     * and shown next to the stored settings in appendStatus.
     */
    private int userId;

    private String userAlias;

    private int userAge;

    /**
     * Time of the latest activity packet, refreshed by handleActivityData; startSyncWatchdog seeds
     * it with syncStartMillis.
     */
    long lastDataMillis;

    /**
     * Set by ActivitiesRequestCommand when a sync starts.
     */
    long syncStartMillis;

    /**
     * Record count from the activity header, bytes 9 and 10; reset by prepareSync and sent by the
     * SUCCESS_B confirm command.
     */
    private int activityDataCount;

    /**
     * An alert that arrived while disconnected; onConnected replays it if alertTimeMillis is less
     * than 60 seconds old and then clears it.
     */
    private NotificationApplicationConfiguration pendingAlert;

    private long alertTimeMillis;

    /**
     * Time of the last battery read; it starts at 0, so the first onPoll while connected queues a
     * battery request.
     */
    private long batteryTimeMillis;

    /**
     * Total from the activity header, bytes 7 and 8; handleActivityData and readActivityFile both
     * overwrite it, and getSyncSummary uses it as the 100% mark.
     */
    private int activityDataTotal;

    /**
     * Both come from the standard heart rate service; hasHeartRateSensor tests only the
     * measurement characteristic, and several band-type checks depend on that.
     */
    private BluetoothGattCharacteristic heartRateControlCharacteristic;

    private BluetoothGattCharacteristic heartRateMeasureCharacteristic;

    /**
     * lastHeartRateMillis is when onPoll last queued a measurement; lastHeartRateSeen is when a
     * positive value last arrived. onPoll compares both against its 5 second, 60 second and 2
     * minute limits.
     */
    private long lastHeartRateMillis;

    private long lastHeartRateSeen;

    /**
     * Read by createOperation and onPoll, and cleared by disconnect and stopHeartRateMonitors;
     * while it is true, HEART_RATE_MONITOR_START does not map to MiBand1HeartRateStartCommand.
     */
    boolean hrMonitorActive;

    /**
     * Last raw heart-rate value, including 0, returned by getHeartRate and shown in appendStatus.
     */
    private int heartRate;

    /**
     * Whether continuous heart-rate monitoring is wanted while status listeners exist; set in
     * activate and setContinuousMonitorEnabled.
     */
    private boolean hrContinuousEnabled;

    // 0: idle, 1: sync requested, 2: receiving activity data
    public AtomicInteger syncState = new AtomicInteger(0);

    /**
     * -1 marks "no positive reading yet"; the first positive reading only seeds the baseline and
     * clears the rate windows.
     */
    private long lastSteps = -1;

    /**
     * Paired windows of step deltas and time deltas; their sums give the steps-per-minute rate
     * over the same recent readings.
     */
    private LongWindow stepsDeltaStats = new LongWindow();

    private LongWindow timeDeltaStats = new LongWindow();

    /**
     * Reset to 0 by onConnected; checkTimeout starts syncs only while it is below 5.
     */
    int syncAttempts = 0;

    /**
     * Recent heart-rate values; while sensors are busy, the minimum of this window is reported
     * instead of each raw value.
     */
    public MovingMinimum heartRateHistory = new MovingMinimum();

    /**
     * Field initializers run after the superclass constructor returns, so this sees whatever the
     * superclass stored in context.
     */
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

    /**
     * Returned by getGattCallback for the base class to register with the GATT connection.
     */
    private BluetoothGattCallback gattCallback = new GattCallbacks();

    /**
     * Accepts a stored sensor by its manager name "MiBand1" or "MiBand" (or the extra name tested
     * by shownEquals); otherwise it judges the device itself, which then must be non-null. A
     * device without a name is rejected, and a name containing SCALE is rejected even when the
     * name and address checks pass.
     */
    public static boolean matches(TrackSensor sensor, BluetoothDevice device) {
        if (sensor != null && "MiBand1".equals(sensor.getSensorManagerName())) {
            return true;
        } else if (sensor != null && shownEquals("", sensor.getSensorManagerName())) {
            return true;
        } else if (sensor != null && ("MiBand"
                .equals(sensor.getSensorManagerName()))) {
            return true;
        } else {
            if (device.getName() == null) return false;
            // The name is uppercased before the checks, so the contains test and the SCALE
            // exclusion are case-insensitive.
            String uName = device.getName().toUpperCase();

            boolean aName = false;
            // Both address-prefix tests go through shownStartsWith, so they follow the same
            // empty-literal rule as the name tests.
            boolean mac = shownStartsWith(device.getAddress(), "") || shownStartsWith(device.getAddress(), "");
            if ((uName != null &&
                    (
                            shownContains(uName, "")
                    ) &&
                    !uName.contains("SCALE")) && (mac)) {
                aName = true;
            }
            return aName;
        }
    }

    /*
     * A hidden (empty) literal matches nothing, the rule registerServiceUuid and
     * registerCharacteristicUuid follow for an empty UUID.
     */
    private static boolean shownEquals(String literal, String value) {
        return !literal.isEmpty() && literal.equals(value);
    }

    /**
     * Same rule as shownEquals, but with the value first and the literal second.
     */
    private static boolean shownStartsWith(String value, String literal) {
        return !literal.isEmpty() && value.startsWith(literal);
    }

    private static boolean shownContains(String value, String literal) {
        return !literal.isEmpty() && value.contains(literal);
    }

    private static byte[] emptyBytes(int leeway, int jitter) {
        return new byte[] {};
    }

    /**
     * Only delegates; all characteristic fields stay null until dumpServices runs on the
     * discovered services.
     */
    public MiBand1Sensor(TrackSensor sensor, BluetoothAdapter btAdapter, SensorHost host, Context context) {
        super(sensor, btAdapter, host, context);
    }

    /**
     * Tests the band types in the order 1S, classic, 1A; all three need device info, so before a
     * DEVICE_INFO_UUID read (all codes 0) every test fails and the unknown label is shown.
     */
    @Override
    public final String getDisplayName(Context context) {
        if (isMiBand1S()) {
            return (context.getString(R.string.sensor_btle_miband1s) + " " +address);
        } else if (isMiBandClassic()) {
            return (context.getString(R.string.sensor_btle_miband) + " " +
                    address);
        } else if (isMiBand1A()) {
            return (context.getString(R.string.sensor_btle_miband1a) + " " +
                            address);
        } else {
            return (context.getString(R.string.sensor_btle_miband_unknown) + " " +
                    address);
        }
    }

    /**
     * Walks all discovered services and picks characteristics from three of them; the result is
     * true only when the control point, user info and pair characteristics were all found, since
     * start-up and UserInfoCommand write to them.
     */
    @Override
    public final boolean dumpServices(List<BluetoothGattService> services) {
        super.dumpServices(services);
        for (BluetoothGattService gattService : services) {
            if (SERVICE_UUID.equals(gattService.getUuid())) {
                this.gattService = gattService;
                this.controlPointCharacteristic = gattService.getCharacteristic(CONTROL_POINT_UUID);
                this.stepsCharacteristic = gattService.getCharacteristic(STEPS_UUID);
                this.userInfoCharacteristic = gattService.getCharacteristic(USER_INFO_UUID);
                this.pairCharacteristic = gattService.getCharacteristic(PAIR_UUID);
                this.notificationCharacteristic = gattService.getCharacteristic(NOTIFICATION_UUID);
                this.sensorDataCharacteristic = gattService.getCharacteristic(SENSOR_DATA_UUID);
                this.activityDataCharacteristic = gattService.getCharacteristic(ACTIVITY_DATA_UUID);
                this.dateTimeCharacteristic = gattService.getCharacteristic(DATE_TIME_UUID);
                // findCharacteristic reads gattService, which was assigned a few lines earlier in
                // this same branch, so the lookup goes to the Mi Band service.
                this.leParamsCharacteristic = findCharacteristic(LE_PARAMS_UUID);
            } else if (IMMEDIATE_ALERT_SERVICE.equals(gattService.getUuid())) {
                notifyCharacteristic = gattService
                        .getCharacteristic(ALERT_CHARACTERISTIC);
            } else if (HEART_RATE_SERVICE.equals(gattService.getUuid())) {
                this.heartRateControlCharacteristic = gattService.getCharacteristic(HEART_RATE_CONTROL_POINT);
                this.heartRateMeasureCharacteristic = gattService
                        .getCharacteristic(HEART_RATE_MEASUREMENT);
            }
        }
        if (this.controlPointCharacteristic != null && this.userInfoCharacteristic != null
                && this.pairCharacteristic != null) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the characteristic UUID and updates fields; anything not recognised here goes
     * to the base class.
     */
    @Override
    public final void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(MiBand1Sensor.STEPS_UUID)) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                long steps = -1;
                long time = System.currentTimeMillis();
                // Step counts arrive little-endian in 2 or 4 bytes, e.g. {0x10, 0x27} gives 0x2710
                // = 10000; any other length leaves steps at -1 and the reading is ignored.
                if (data.length == 2) {
                    steps = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                } else if (data.length == 4) {
                    steps = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) | ((data[2] & 0xFF) << 16)
                            | ((data[3] & 0xFF) << 24);
                }
                // A zero or invalid reading changes nothing, not even lastStepsMillis, so the next
                // rate is measured from the last positive reading.
                if (steps > 0) {
                    double stepsPerMinute;
                    long deltaSteps = 0l;
                    // The first reading after start has no baseline: the windows are cleared,
                    // deltaSteps stays 0 and Double.MIN_VALUE is passed as the rate.
                    if (lastSteps < 0) {
                        stepsDeltaStats.clear();
                        timeDeltaStats.clear();
                        stepsPerMinute = Double.MIN_VALUE;
                    } else {
                        // A counter that went down, as after a step reset, clamps to 0 and so
                        // takes the branch that clears the windows and reports a rate of 0.
                        deltaSteps = Math.max(0, steps - lastSteps);
                        long deltaTime = time - lastStepsMillis;
                        if (deltaSteps != 0 && deltaTime != 0) {
                            stepsDeltaStats.add(deltaSteps);
                            timeDeltaStats.add(deltaTime);
                            long st = stepsDeltaStats.sum();
                            long tt = timeDeltaStats.sum();
                            // Rate is taken over all deltas in the windows: 30 steps over 15000 ms
                            // gives 30 * 60000 / 15000 = 120 steps per minute, computed with long
                            // integer division.
                            stepsPerMinute = (int) (tt > 0 ? (st * 60 * 1000) / tt : 0);
                        } else {
                            stepsDeltaStats.clear();
                            timeDeltaStats.clear();
                            stepsPerMinute = 0;
                        }
                    }
                    // The baseline advances even when pedometerMonitor is off, so getSteps and the
                    // next delta stay current.
                    lastSteps = steps;
                    lastStepsMillis = time;
                    if (pedometerMonitor) {
                        listener.onSummary(stepsPerMinute, deltaSteps, lastSteps, Integer.MIN_VALUE,
                                Double.MIN_VALUE, config.getId());
                    }
                }
            }
        } else if (characteristic.getUuid().equals(MiBand1Sensor.HEART_RATE_MEASUREMENT)) {
            try {
                // The value is read at offset 1; in the standard heart rate measurement layout
                // byte 0 holds flags.
                int hrValue = characteristic.getIntValue(
                        (((characteristic.getProperties() & 1) != 0) ? BluetoothGattCharacteristic.FORMAT_UINT16
                                : BluetoothGattCharacteristic.FORMAT_UINT8), 1);
                heartRate = hrValue;
                // heartRate records zero values, but only positive ones update lastHeartRateSeen
                // or reach the listener.
                if (hrValue > 0) {
                    long time = System.currentTimeMillis();
                    // While sensors are busy, readings are smoothed: nothing is reported until
                    // more than 3 window slots are filled, then the window minimum is sent, e.g.
                    // after 4 readings of 80, 78, 85, 90 the listener gets 78.
                    if (listener.areSensorsBusy()) {
                        lastHeartRateSeen = time;
                        heartRateHistory.add(hrValue);
                        int count = 0;
                        for (int i = 0; i < heartRateHistory.window.length; i++) {
                            if (heartRateHistory.window[i] != null) count++;
                        }
                        if (count > 3) {
                            double min = heartRateHistory.minimum();
                            if (min > 0) listener.onStatus((int) min, config.getId());
                        }
                    } else {
                        lastHeartRateSeen = time;
                        listener.onStatus(hrValue, config.getId());
                    }
                }
            } catch (NullPointerException ex) {
                Logs.logFormattedError(LOG_TAG, "onHeartRateResponse", ex);
            }
        } else if (characteristic.getUuid().equals(ACTIVITY_DATA_UUID)) {
            // Activity packets are handled under the object lock and dropped when no sync is
            // running.
            handleActivityData(characteristic);
        } else if (characteristic.getUuid().equals(SENSOR_DATA_UUID)) {
            // Sensor data notifications are not used.
        } else if (characteristic.getUuid().equals(BATTERY_UUID)) {
            // Battery values go through the readIntValue override below, which decodes the full
            // battery record.
            readIntValue(characteristic);
        } else if (characteristic.getUuid().equals(NOTIFICATION_UUID)) {
            byte[] data = characteristic.getValue();
            // Only one-byte notifications are interpreted. Codes 0x05, 0x0a and 0x15 report
            // authentication (0x05 via showToast, the others via postToast, all only when
            // connection toasts are on), 0x09 and 0x13 always toast, and 0x19 feeds the bond reset
            // in disconnect.
            if (data.length == 1) {
                byte b = data[0];
                log("" + (int) b + ")");
                switch (b) {
                    case 0x05:
                        if (listener.isConnectionToastEnabled())
                            Toaster.showToast(R.string.sensor_authenticated);
                        break;
                    case 0x08:
                        break;
                    case 0x09:
                        Toaster.postToast(context.getString(R.string.sensor_authentication_request_failed)
                                + "");
                        break;
                    case 0x0a:
                        if (listener.isConnectionToastEnabled())
                            Toaster.postToast(context
                                    .getString(R.string.sensor_authenticated)
                                    + "");
                        break;
                    case 0x13:
                        Toaster.postToast(
                                context
                                        .getString(R.string.sensor_authentication_requested)
                                        + "");
                        break;
                    case 0x15:
                        if (listener.isConnectionToastEnabled())
                            Toaster.postToast(context
                                    .getString(R.string.sensor_authenticated)
                                    + "");
                        break;
                    case 0x19:
                        disconnectCount++;
                        break;
                    default:
                        break;
                }
            }
        } else if (characteristic.getUuid().equals(DEVICE_NAME_UUID)) {
            byte[] data = characteristic.getValue();
            deviceName3 = new String(data);
        } else if (characteristic.getUuid().equals(DEVICE_INFO_UUID)) {
            byte[] data = characteristic.getValue();
            // Device info must be 16 or 20 bytes; the 20-byte form carries an extra firmware
            // version in bytes 16 to 19.
            if (data == null || (data.length != 16 && data.length != 20)) {
                deviceInfo = "ERR_INFO_LENGTH " + data;
            } else {
                // The checksum covers the first seven bytes; XORed with byte 3 it must equal byte
                // 7, otherwise only the error marker is stored and the codes keep their old
                // values.
                byte[] bCrc = new byte[]{data[0], data[1], data[2], data[3], data[4], data[5], data[6]};
                int crc = computeChecksum(bCrc);
                boolean isCrcOk = ((data[3] & 0xff) ^ crc) == (data[7] & 0xff);
                if (!isCrcOk) {
                    deviceInfo = "ERR_INFO_CRC";
                } else {
                    deviceInfo = String
                            .format("", data[0], data[1], data[2],
                                    data[3], data[4], data[5],
                                    data[6], data[7]);
                    // The three codes are parsed by Integer.decode from character pairs at
                    // positions 8, 10 and 12 of the formatted deviceInfo string, and they drive
                    // every band-type check.
                    featureCode = Integer.decode("" + deviceInfo.substring(8, 10));
                    appearanceCode = Integer.decode("" + deviceInfo.substring(10, 12));
                    hardwareVersion = Integer.decode("" + deviceInfo.substring(12, 14));
                    // profileVersion is the unsigned 32-bit little-endian value at offset 8.
                    profileVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8);
                    // The firmware version uses bytes 15 down to 12, most significant first; the
                    // heart-rate firmware uses bytes 19 down to 16 the same way.
                    firmwareVersion = String
                            .format(Locale.getDefault(), "", data[15], data[14], data[13],
                                    data[12]);
                    if (data.length == 20) {
                        firmwareHrVersion = String
                                .format(Locale.getDefault(), "", data[19], data[18], data[17], data[16]);
                    }
                }
            }
        } else if (characteristic.getUuid().equals(STATS_UUID)) {
            // The wake counter is divided by 1.6, so a raw 16000 becomes 10000.0; the other four
            // counters are unsigned 32-bit values at offsets 4, 8, 12 and 16.
            usageWake = characteristic
                    .getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0).intValue() / 1.6;
            usageVibrate = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 4);
            usageLight = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 8);
            usageConn = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,
                    12);
            usageAdcv = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32,
                    16);
        } else if (characteristic.getUuid().equals(DATE_TIME_UUID)) {
            byte[] data = characteristic.getValue();
            // An empty value is ignored; otherwise two dates are read, so a full value needs 12
            // bytes.
            if (data == null || data.length == 0) return;
            currentTime = parseDate(data, 0);
            previousTime = parseDate(data, 6);
        } else if (characteristic.getUuid().equals(USER_INFO_UUID)) {
            byte[] data = characteristic.getValue();
            try {
                // Values shorter than 20 bytes are ignored. The id is little-endian; data[3] is
                // not masked, but shifting it by 24 drops any sign-extension bits, so the result
                // equals the masked form.
                if (data.length < 20) {
                    return;
                }
                userId = (data[3] << 24) | ((data[2] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[0]
                        & 0xFF);
                userGender = data[4];
                userAge = (data[5] & 0xff);
                userHeight = (data[6] & 0xff);
                userWeight = (data[7] & 0xff);
                userType = data[8];
                try {
                    // The alias is bytes 9 to 16 decoded as UTF-8; zero padding written by
                    // UserInfoCommand stays in the string as NUL characters.
                    userAlias = new String(data, 9, 8, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    userAlias = "??";
                }
            } catch (Exception ex) {
                new String(data);
            }
        } else if (characteristic.getUuid().equals(LE_PARAMS_UUID)) {
            byte[] data = characteristic.getValue();
            // Six little-endian unsigned 16-bit values are read at offsets 0, 2, 4, 6, 8 and 10
            // before scaling, e.g. a raw min interval of 40 becomes 40 * 1.25 = 50, and an
            // advInterval of 16 becomes 160.
            minConnInterval = ((data[0] & 255) | ((data[1] & 255) << 8)) & 65535;
            maxConnInterval = ((data[2] & 255) | ((data[3] & 255) << 8)) & 65535;
            connTimeout = ((data[4] & 255) | ((data[5] & 255) << 8)) & 65535;
            advInterval = ((data[6] & 255) | ((data[7] & 255) << 8)) & 65535;
            connLatency = ((data[8] & 255) | ((data[9] & 255) << 8)) & 65535;
            connIntervalAlt = ((data[10] & 255) | ((data[11] & 255) << 8)) & 65535;
            minConnInterval = ((int) (((double) minConnInterval) * 1.25d));
            maxConnInterval = ((int) (((double) maxConnInterval) * 1.25d));
            connIntervalAlt = ((int) (((double) connIntervalAlt) * 0.625d));
            advInterval *= 10;
        } else if (characteristic.getUuid().equals(PAIR_UUID)) {
            // Pairing responses need no handling.
        } else {
            super.handleCharacteristicValue(characteristic);
        }
    }

    /**
     * Appends one label/value pair per field after the base status; fields not yet read show their
     * defaults (0, "null" or an empty date), so the output also tells which reads have not
     * happened.
     */
    @Override
    public final void appendStatus(StringBuilder buf, String l, String n, boolean spannable, boolean serv) {
        super.appendStatus(buf, l, n, spannable, serv);
        HtmlBuilder.appendPair("Name", deviceName3, l, n, buf, spannable);
        HtmlBuilder.appendPair("Firmware", firmwareVersion, l, n, buf, spannable);
        HtmlBuilder.appendPair("Firmware HR", firmwareHrVersion, l, n, buf, spannable);
        HtmlBuilder.appendPair("", deviceInfo, l, n, buf, spannable);
        HtmlBuilder.appendPair("Feature", String.valueOf(featureCode), l, n, buf, spannable);
        HtmlBuilder.appendPair("Appearance", String.valueOf(appearanceCode), l, n, buf, spannable);
        HtmlBuilder.appendPair("HardwareVersion", String.valueOf(hardwareVersion), l, n, buf, spannable);
        HtmlBuilder.appendPair("profileVersion", String.valueOf(profileVersion), l, n, buf, spannable);
        HtmlBuilder.appendPair("Usage Wake (msec)", String.valueOf(usageWake), l, n, buf, spannable);
        HtmlBuilder.appendPair("Usage Vibrate (msec)", String.valueOf(usageVibrate), l, n, buf, spannable);
        HtmlBuilder.appendPair("Usage Light (msec)", String.valueOf(usageLight), l, n, buf, spannable);
        HtmlBuilder.appendPair("Usage Conn (msec)", String.valueOf(usageConn), l, n, buf, spannable);
        HtmlBuilder.appendPair("Usage Adcv (msec)", String.valueOf(usageAdcv), l, n, buf, spannable);
        HtmlBuilder.appendPair("Battery", String.valueOf(intValue), l, n, buf, spannable);
        HtmlBuilder.appendPair("Battery cycles", String.valueOf(batteryCycles), l, n, buf, spannable);
        HtmlBuilder.appendPair("Battery status", String.valueOf(batteryStatus), l, n, buf, spannable);
        HtmlBuilder.appendPair("Battery last charge", timestamp != null ? TimeFormat.formatDateMedium(timestamp.getTime())
                        : "",
                l, n, buf, spannable);
        HtmlBuilder.appendPair("Current time", currentTime != null ? TimeFormat.formatDateMedium(currentTime)
                : "", l, n, buf, spannable);
        HtmlBuilder.appendPair("Previous time", previousTime != null ? TimeFormat.formatDateMedium(previousTime)
                : "", l, n, buf, spannable);
        HtmlBuilder.appendPair("Steps", String.valueOf(lastSteps), l, n, buf, spannable);
        HtmlBuilder.appendPair("Steps Last report", lastStepsMillis > 0 ? TimeFormat.formatDateMedium(new Date(
                lastStepsMillis)) : "", l,
                n, buf, spannable);
        HtmlBuilder.appendPair("Heart Rate capable", String.valueOf(hasHeartRateSensor()), l, n, buf, spannable);
        HtmlBuilder.appendPair("Heart Rate", String.valueOf(heartRate), l, n, buf, spannable);
        // The default-user settings are shown so a maintainer can see which identity path
        // UserInfoCommand took.
        HtmlBuilder.appendPair("User info Using default", String.valueOf(AppSettings
                .getBoolean2("miband_user_default", false)), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info Default user", String.valueOf(AppSettings
                .getString2("miband_user_default_id", null)), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info Default alias", AppSettings
                        .getString2("miband_user_default_alias", null), l, n,
                buf,
                spannable);
        // Shows the value read from the band next to the stored setting, e.g. "0/-1" for the id
        // before anything was read or stored.
        HtmlBuilder.appendPair("User info alias", userAlias + "/" + AppSettings.getString2(
                getAliasKey(), "???"), l, n,
                buf, spannable);
        HtmlBuilder.appendPair("User info id", String.valueOf(userId)
                        + "/" + AppSettings.readInt(getUserIdKey(), -1), l,
                n, buf, spannable);
        HtmlBuilder.appendPair("User info gender", String.valueOf(userGender), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info age", String.valueOf(userAge), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info height", String.valueOf(userHeight), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info weight", String.valueOf(userWeight), l, n, buf, spannable);
        HtmlBuilder.appendPair("User info type", String.valueOf(userType), l, n, buf, spannable);
        // The services dump is included only when serv is set, and the log only when something was
        // logged.
        if (serv) HtmlBuilder.appendPair("Services", servicesDump, l, n, buf, spannable);
        if (logBuffer.length() > 0) HtmlBuilder.appendPair("Log", logBuffer.toString(), l, n, buf, spannable);
    }

    /**
     * Builds and writes the 20-byte user record. reset is 1 for USER_INFO_RESET, and on a first
     * connection when the wipe setting is on; otherwise it is 0.
     */
    public final class UserInfoCommand extends SensorOperation {
        private byte reset;

        public PersonalProfile profile;

        public PersonalProfileMeasurement measurement;

        public UserInfoCommand(PersonalProfile profile, PersonalProfileMeasurement measurement, byte
                reset) {
            this.reset = reset;
            this.profile = profile;
            this.measurement = measurement;
        }

        @Override
        public final void execute() {
            // Resolves the identity in order: shared default user if enabled, else this band's
            // stored alias and id, then the legacy uid key, and finally a fresh random identity.
            String uidKey = getUidKey();
            String aliasKey = getAliasKey();
            String userIdKey = getUserIdKey();
            int userId;
            String alias;
            // In default-user mode alias is never null, so the legacy migration is skipped; the
            // random fallback still applies when the configured id parses to 0 or less.
            if (AppSettings.getBoolean2("miband_user_default", false)) {
                alias = "";
                String defaultAlias = AppSettings.getString2("miband_user_default_alias", null);
                if (StringUtils.isNotEmpty(defaultAlias)) {
                    alias = defaultAlias;
                }
                userId = 20271234;
                String defaultId = AppSettings.getString2("miband_user_default_id", null);
                if (StringUtils.isNotEmpty(defaultId)) {
                    try {
                        userId = Integer.parseInt(defaultId);
                    } catch (NumberFormatException e) {
                        // Keep the built-in id.
                    }
                }
            } else {
                alias = AppSettings.getString2(aliasKey, null);
                userId = AppSettings.readInt(userIdKey, -1);
            }
            // Migrates the legacy uid key: its value becomes the alias, and the id is the alias as
            // a number or else its hashCode, e.g. "abc" gives 96354; the old key is removed so
            // this runs once per band.
            if (alias == null) {
                // Migrate the old uid key to the alias/id keys
                alias = AppSettings.getString2(uidKey, null);
                if (alias != null) {
                    AppSettings.remove(uidKey);
                    try {
                        userId = Integer.parseInt(alias);
                    } catch (NumberFormatException e) {
                        userId = alias.hashCode();
                    }
                    AppSettings.putString(aliasKey, alias);
                    AppSettings.putInt(userIdKey, userId);
                }
            }
            // A negative hashCode or a missing alias lands here. 1000000000 + random * 1000000000
            // lies in [1000000000, 2000000000), below Integer.MAX_VALUE, so parseInt succeeds and
            // the id equals the alias digits; both are persisted for the next connection.
            if (alias == null || userId <= 0) {
                alias = String.valueOf((long) (1000000000 + (Math.random() * 1000000000)));
                try {
                    userId = Integer.parseInt(alias);
                } catch (NumberFormatException e) {
                    userId = alias.hashCode();
                }
                AppSettings.putString(aliasKey, alias);
                AppSettings.putInt(userIdKey, userId);
            }
            // Defaults of 30 years, 165 cm and 72 kg are used when there is no profile or
            // measurement, and a missing profile counts as male.
            int age = 30;
            int heightCm = 165;
            int weightKg = 72;
            if (profile != null) {
                age = profile.getAge();
                heightCm = (int) DistanceUnit.toUnit(profile.height, DistanceUnit.cm);
            }
            if (measurement != null) {
                weightKg = (int) WeightFormat.toUnit(measurement.weight, WeightFormat.Kg);
            }
            boolean male = profile == null || profile.isMale();
            byte gender = (byte) ((male ?
                    1 : 0) & 0xff);
            // Clamping keeps each value within one unsigned byte and a plausible range, e.g. a
            // height of 260 cm is sent as 250 and an age of 3 as 5.
            age = Math.min(Math.max(age, 5), 150);
            heightCm = Math.min(Math.max(heightCm, 100), 250);
            weightKg = Math.min(Math.max(weightKg, 25), 250);
            // With reset set, age, height and weight are shifted by one, so the record written
            // differs from the plain one built from the same profile.
            if (1 == reset) {
                age -= 1;
                heightCm += 1;
                weightKg += 1;
            }
            byte[] aliasArray;
            try {
                aliasArray = alias.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                aliasArray = new byte[] {};
            }
            // Layout: id (4 bytes little-endian), gender, age, height, weight, reset, two device
            // bytes, 8 alias bytes, checksum byte, 20 bytes in all.
            ByteBuffer buff = ByteBuffer.allocate(20);
            // Little-endian: an id of 0x12345678 is written as 78 56 34 12, the same order the
            // USER_INFO_UUID branch reads it back.
            buff.put((byte) (userId & 0xff));
            buff.put((byte) ((userId >> 8) & 0xff));
            buff.put((byte) ((userId >> 16) & 0xff));
            buff.put((byte) ((userId >> 24) & 0xff));
            buff.put(gender);
            buff.put((byte) (age & 0xff));
            buff.put((byte) (heightCm & 0xff));
            buff.put((byte) (weightKg & 0xff));
            buff.put(reset);
            // Bands recognised as 1A, 1S or by shouldRetry get their own feature and appearance
            // codes in bytes 9 and 10; all others get the fixed pair 4, 0.
            if (isMiBand1A() || isMiBand1S() || shouldRetry()) {
                buff.put((byte) (featureCode & 0xff));
                buff.put((byte) (appearanceCode & 0xff));
            } else {
                buff.put((byte) 4);
                buff.put((byte) 0);
            }
            // The alias is zero-padded to exactly 8 bytes, or cut to 8, which can split a
            // multi-byte UTF-8 character.
            if (aliasArray.length <= 8) {
                buff.put(aliasArray);
                buff.put(new byte[8 - aliasArray.length]);
            } else {
                buff.put(aliasArray, 0, 8);
            }
            // The checksum covers the first 19 bytes and is XORed with the last two hex digits of
            // the device address, e.g. an address ending in A3 gives XOR 0xA3; the result fills
            // the 20th byte.
            byte[] crcBuffer = new byte[19];
            for (int i = 0; i < crcBuffer.length; i++) {
                crcBuffer[i] = buff.array()[i];
            }
            int computedCrc = MiBand1Sensor.computeChecksum(crcBuffer);
            buff.put((byte) ((computedCrc ^ Integer.parseInt(address.substring(address
                            .length() -
                            2), 16))
                    & 0xff));
            userInfoCharacteristic.setValue(buff.array());
            // A failed write is counted in failedOps and the queue moves to the next command at
            // once, instead of waiting for a write callback.
            if (!writeCharacteristic(userInfoCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    /**
     * Writes the phone clock minus one minute as year - 2000, the zero-based Calendar month, day,
     * hour, minute and second, then six 0xFF bytes; parseDate reads the month back in the same
     * zero-based form.
     */
    public final class DateSetCommand extends SensorOperation {
        @Override
        public final void execute() {
            Calendar now = Calendar.getInstance();
            Date d = new Date();
            now.setTime(d);
            now.add(Calendar.MINUTE, -1);
            dateTimeCharacteristic.setValue(new byte[]{
                    (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.MONTH),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND), (byte) -1,
                    (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1
            });
            if (!writeCharacteristic(dateTimeCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    /**
     * Writes 0x0f followed by the location byte; createOperation uses 0 for the left wrist and 1
     * for the right.
     */
    public final class WearLocationCommand extends SensorOperation {
        private byte location = 0;

        public WearLocationCommand(byte location) {
            this.location = location;
        }

        @Override
        public final void execute() {
            controlPointCharacteristic.setValue(new byte[]{(byte) 0x0f, location});
            if (!writeCharacteristic(controlPointCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    /**
     * One alarm slot; the weekday mask is built in the constructor, and execute converts the time
     * with the phone's Calendar at run time.
     */
    public final class AlarmCommand extends SensorOperation {
        public Date time = new Date();

        public byte index = 0;

        public boolean enabled = true;

        private boolean sunday;

        private boolean notify;
        private byte weekdaysMask;

        public AlarmCommand(byte index, boolean enabled, Date time, boolean smartAlert, boolean
      repeat,
                            boolean monday, boolean tuesday, boolean wednesday, boolean thursday,
                            boolean friday, boolean saturday, boolean sunday, boolean
                                    notifyBack) {
            this.notify = notifyBack;
            this.index = index;
            this.time = time;
            this.sunday = sunday;
            this.enabled = enabled;
            // The mask is only built for enabled smart alarms: repeat adds 1, Monday 2, Tuesday 4
            // and so on up to Saturday 64, e.g. repeat + Monday + Friday = 1 + 2 + 32 = 35. Sunday
            // is sent in a separate byte.
            this.weekdaysMask = 0;
            if (enabled && smartAlert) {
                if (repeat) {
                    this.weekdaysMask += 1;
                }
                if (monday) {
                    this.weekdaysMask += 2;
                }
                if (tuesday) {
                    this.weekdaysMask += 4;
                }
                if (wednesday) {
                    this.weekdaysMask += 8;
                }
                if (thursday) {
                    this.weekdaysMask += 16;
                }
                if (friday) {
                    this.weekdaysMask += 32;
                }
                if (saturday) {
                    this.weekdaysMask += 64;
                }
            }
        }

        @Override
        public final void execute() {
            Calendar now = Calendar.getInstance();
            now.setTime(time);
            // Layout: 0x04, slot index, enabled flag, six date bytes (year - 2000, zero-based
            // month), then 30 or 0 for Sunday, then the weekday mask.
            controlPointCharacteristic.setValue(new byte[]{(byte) 0x04, index, (byte)
                    (enabled ? 1 : 0),
                    (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar.MONTH),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                    (byte) (sunday ? 30 : 0), weekdaysMask});
            if (!writeCharacteristic(controlPointCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }

        /**
         * type 0 is treated as success; toasts appear only when the alarm was scheduled with
         * notify on, which applyAlarms passes through as selfNotify.
         */
        @Override
        public final void onData(int type, byte[] data) {
            super.onData(type, data);
            if (!notify) return;
            if (type == 0) {
                if (enabled)
                    Toaster.postToast(context.getString(R.string.sensor_alarm_set, String
                            .valueOf(index), TimeFormat.formatDateMedium(time), config.getId
                            ()));
                else
                    Toaster.postToast(context.getString(R.string.sensor_alarm_clear, String
                            .valueOf(index), config.getId()));
            } else {
                Toaster.postToast(context.getString(R.string.sensor_alarm_fail, String
                        .valueOf(index), config.getId()));
            }
        }
    }

    public final class StepCountSetCommand extends SensorOperation {
        public int steps;

        public StepCountSetCommand(int steps) {
            this.steps = steps;
        }

        @Override
        public final void execute() {
            controlPointCharacteristic.setValue(new byte[]{});
            if (!writeCharacteristic(controlPointCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }

        /**
         * On success the count is re-read with STEPS_REQUEST so lastSteps and the listener follow
         * the new value; steps is set to -1 after the toast uses it.
         */
        @Override
        public final void onData(int type, byte[] data) {
            super.onData(type, data);
            if (type == 0) {
                Toaster.postToast(context.getString(R.string.sensor_step_count_set_success, String
                        .valueOf
                                (steps), config.getId()));
                steps = -1;
                pushOperation(createOperation(BtleCommand.STEPS_REQUEST));
            } else {
                Toaster.postToast(context.getString(R.string.sensor_step_count_set_fail, String
                        .valueOf
                                (steps), config.getId()));
            }
        }
    }

    /**
     * Sets the LED alert colour; createOperation passes channel levels from 0 to 6, e.g. orange is
     * 6, 3, 0 and white 6, 6, 6.
     */
    public final class AlertColorCommand extends SensorOperation {
        public boolean on = true;

        private byte red;

        private byte green;

        private byte blue;

        public AlertColorCommand(int red, int green, int blue) {
            this.red = (byte) red;
            this.green = (byte) green;
            this.blue = (byte) blue;
        }

        @Override
        public final void execute() {
            // Layout: 0x0e, red, green, blue, then 1 to switch the colour on or 0 for off.
            controlPointCharacteristic.setValue(new byte[]{(byte) 0x0e, red, green, blue, (byte)
                    (on ? 1 : 0)});
            if (!writeCharacteristic(controlPointCharacteristic)) {
                processNextCommand();
            }
        }
    }

    public final class StepGoalCommand extends SensorOperation {
        private int goal = 1000;
        private boolean notify;

        public StepGoalCommand(int goal, boolean notify) {
            this.goal = goal;
            this.notify = notify;
        }

        @Override
        public final void execute() {
            controlPointCharacteristic.setValue(new byte[]{});
            if (!writeCharacteristic(controlPointCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }

        /**
         * A failed goal write always toasts, a successful one only when notify is set; onConnected
         * uses notify false so routine goal pushes stay silent.
         */
        @Override
        public final void onData(int type, byte[] data) {
            super.onData(type, data);
            if (type == 0) {
                if (notify)
                    Toaster.postToast(context.getString(R.string.sensor_step_goal_set_success,
                            String.valueOf(goal), config.getId()));
            } else {
                Toaster.postToast(context.getString(R.string.sensor_step_goal_set_fail, String
                        .valueOf(goal), config.getId()));
            }
        }
    }

    /**
     * Confirms received activity data to the band; the SUCCESS_A variant sends the current time
     * with count 0, SUCCESS_B the header date and count.
     */
    public final class ActivityConfirmCommand extends SensorOperation {
        private Date time;

        private int count;

        public ActivityConfirmCommand(Date time, int count) {
            this.time = time;
            this.count = count;
        }

        @Override
        public final void execute() {
            Calendar now = Calendar.getInstance();
            now.setTime(time);
            // Layout: 0x0a, six date bytes, then the count little-endian, e.g. 300 is sent as
            // 0x2C, 0x01.
            controlPointCharacteristic.setValue(new byte[]{
                    (byte) 0x0a, (byte) (now.get(Calendar.YEAR) - 2000), (byte) now.get(Calendar
                    .MONTH),
                    (byte) now.get(Calendar.DAY_OF_MONTH), (byte) now.get(Calendar.HOUR_OF_DAY),
                    (byte) now.get(Calendar.MINUTE), (byte) now.get(Calendar.SECOND),
                    (byte) (count & 0xff), (byte) ((count >> 8) & 0xff)
            });
            Boolean flag = writeCharacteristic(controlPointCharacteristic);
            if (!flag) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    public final class LatencyLowCommand extends SensorOperation {
        @Override
        public final void execute() {
            leParamsCharacteristic.setValue(emptyBytes(39, 49));
            if (!writeCharacteristic(leParamsCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    public final class LatencyHighCommand extends SensorOperation {
        @Override
        public final void execute() {
            leParamsCharacteristic.setValue(emptyBytes(460, 500));
            if (!writeCharacteristic(leParamsCharacteristic)) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    /**
     * Retries pairing while the connection is stuck in CONNECTING: after an initial 2.5 s wait it
     * sleeps 2.5 s before each attempt and queues PAIR up to five times, about 15 s in all,
     * returning as soon as the state is no longer CONNECTING.
     */
    final class PairingRetryTask implements Runnable {
        boolean cancelled = false;

        @Override
        public final void run() {
            try {
                Thread.sleep(2500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            int iteration = 0;
            do {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // cancelled is checked after every sleep and in the loop condition, so disconnect
                // stops further PAIR commands within one sleep period.
                if (!cancelled) {
                    if (SensorState.CONNECTING.equals(state)) {
                        pushOperation(createOperation(BtleCommand.PAIR));
                    } else {
                        return;
                    }
                }
            } while (++iteration < 5 && !cancelled);
        }
    }

    /**
     * Result of readActivityFile: valid starts true and is cleared on any failed check;
     * stepsByTime maps each block's start date to its record count times endTs, and trackPoints
     * stays null when no point was kept.
     */
    final class ActivityFetchResult {
        TreeMap<Date, Integer> stepsByTime;

        List<TrackPoint> trackPoints;

        boolean futureData;

        boolean valid;

        private ActivityFetchResult() {
            this.valid = true;
            this.stepsByTime = new TreeMap<>();
        }
    }

    /**
     * Plays an alert on the band. It does nothing for activity alerts unless system notifications
     * are enabled, and a null alert queues NOTIFY_STOP instead.
     */
    @Override
    public final void notifyCall(boolean activity, NotificationApplicationConfiguration
      alert, boolean now) {
        if (!activity || isSystemNotificationEnabled()) {
            if (alert != null) {
                if (state.connected) {
                    String v = alert.vibration;
                    if (v != null && !v.equals("none")) {
                        // Repetitions are clamped to at least 1 and at most REPETITION_MAX, so a
                        // configured 0 still vibrates once.
                        int repetitions = Math.min(NotificationApplicationConfiguration.REPETITION_MAX, Math.max(1, alert.vibrationRepetition));
                        for (int repeat = 0; repeat < repetitions; repeat++) {
                            // Each repetition queues a delay, a start, a pause and a stop; classic
                            // bands get a 500 ms lead delay and others 1000 ms, with a 500 ms
                            // pause for "standard" and 250 ms for "short".
                            if (isMiBandClassic()) {
                                if (v.equals("standard")) enqueueVibration(500, 500);
                                else if (v.equals("short")) enqueueVibration(500, 250);
                            } else {
                                if (v.equals("standard")) enqueueVibration(1000, 500);
                                else if (v.equals("short")) enqueueVibration(1000, 250);
                            }
                        }
                    }
                    String m = alert.visual;
                    // LED colours are used only on classic bands; the first colour name found in
                    // the listed order wins, so a value containing both "green" and "blue" shows
                    // green, and an unknown colour shows white.
                    if (m != null && !m.equals("none") && isMiBandClassic()) {
                        pushOperation(new DelayCommand(1000));
                        if (m.contains("green")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_GREEN));
                        } else if (m.contains("blue")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_BLUE));
                        } else if (m.contains("orange")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_ORANGE));
                        } else if (m.contains("red")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_RED));
                        } else if (m.contains("yellow")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_YELLOW));
                        } else if (m.contains("fuchsia")) {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_FUCHSIA));
                        } else {
                            pushOperation(createOperation(BtleCommand.ALERT_COLOR_WHITE));
                        }
                    }
                } else if (activity && now) {
                    pendingAlert = alert;
                    alertTimeMillis = System.currentTimeMillis();
                    if (state.equals(SensorState.DISCONNECTED)) reset();
                }
            } else {
                pushOperation(createOperation(BtleCommand.NOTIFY_STOP));
            }
        }
    }

    /**
     * Queues the pattern as delay, start, delay, stop; a non-positive value skips its delay, so
     * the start and stop follow each other directly.
     */
    private void enqueueVibration(int vibration, int pause) {
        if (vibration > 0) pushOperation(new DelayCommand(vibration));
        pushOperation(new NotifyStartCommand());
        if (pause > 0) pushOperation(new DelayCommand(pause));
        pushOperation(new NotifyStopCommand());
    }

    /**
     * Uses the immediate alert characteristic when present and otherwise falls back to the Mi Band
     * control point.
     */
    public final class NotifyStartCommand extends SensorOperation {

        @Override
        public final void execute() {
            boolean written;
            if (notifyCharacteristic != null) {
                notifyCharacteristic.setValue(ENABLE_VALUE);
                written = writeCharacteristic(notifyCharacteristic);
            } else {
                controlPointCharacteristic.setValue(new byte[]{});
                written = writeCharacteristic(controlPointCharacteristic);
            }
            if (!written) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    public final class NotifyStopCommand extends SensorOperation {
        /**
         * Setting useAlt forces the control-point path even when the immediate alert
         * characteristic exists.
         */
        boolean useAlt = false;

        @Override
        public final void execute() {
            boolean written;
            if (notifyCharacteristic != null && !useAlt) {
                notifyCharacteristic.setValue(DISABLE_VALUE);
                written = writeCharacteristic(notifyCharacteristic);
            } else {
                controlPointCharacteristic.setValue(new byte[]{});
                written = writeCharacteristic(controlPointCharacteristic);
            }
            if (!written) {
                failedOps++;
                processNextCommand();
            }
        }
    }

    /**
     * isSyncing is checked under the lock and again on the new thread, and the queueing runs on
     * that thread, so a caller such as a Timer or checkTimeout is not blocked by the toast or by
     * pushOperation.
     */
    @Override
    public final synchronized void startSync() {
        if (!isSyncing()) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!isSyncing()) {
                                if (AppSettings.getBoolean2("sensor_synchronization_toast_enabled", true))
                                    Toaster.postToast(context.getString(R.string.sensor_sync_requested, config.getId()));
                                pushOperation(createOperation(BtleCommand.ACTIVITIES_DATA_REQUEST_START));
                            }
                        }
                    }
            ).start();
        }
    }

    /**
     * Stores -1, which getSyncSummary treats as "no recent sync" and shows as dashes.
     */
    @Override
    public final void resetSync() {
        AppSettings.putLong("miband." + config.getId() + ".track_point.last.millis", -1L);
    }

    /**
     * Removes the sync marker and every identity key, including the legacy uid key, so the next
     * onConnected treats the band as a first connection.
     */
    @Override
    public final void release() {
        super.release();
        AppSettings.remove("miband." + config.getId() + ".track_point.last.millis");
        AppSettings.remove(getUidKey());
        AppSettings.remove(getAliasKey());
        AppSettings.remove(getUserIdKey());
    }

    @Override
    public final int getBatteryLevel() {
        // intValue is the base class field that readIntValue fills with byte 0 of the battery
        // value.
        return intValue;
    }

    @Override
    public final BluetoothGattCallback getGattCallback() {
        return this.gattCallback;
    }

    /**
     * Returns null before dumpServices found the Mi Band service or when the characteristic is
     * missing; ReadCommand and WriteCommand then receive null.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (gattService == null) return null;
        return gattService.getCharacteristic(uuid);
    }

    /**
     * Reads six bytes at offset: year - 2000, zero-based month, day, hour, minute, second.
     * Milliseconds keep the value of the current clock, since the Calendar is not cleared.
     */
    private static Date parseDate(byte[] date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, date[offset] + 2000);
        cal.set(Calendar.MONTH, date[offset + 1]);
        cal.set(Calendar.DATE, date[offset + 2]);
        cal.set(Calendar.HOUR_OF_DAY, date[offset + 3]);
        cal.set(Calendar.MINUTE, date[offset + 4]);
        cal.set(Calendar.SECOND, date[offset + 5]);
        Date dt = cal.getTime();
        return dt;
    }

    /**
     * A missing value gives 0, so the recency computed in onConnected and checkTimeout is huge and
     * a sync becomes due.
     */
    @Override
    public final long getLastActivityUpdate() {
        return AppSettings.getLong2("miband." + config.getId() +
                ".activity_track_last_update", 0L);
    }

    @Override
    @SuppressLint("NewApi")
    public final synchronized void onServicesReady() {
        // Clears anything still queued from an earlier connection and starts notification
        // monitoring first, so authentication codes from the band reach handleCharacteristicValue
        // during pairing.
        clearCommandQueue();
        pushOperation(createOperation(BtleCommand.NOTIFICATION_MONITOR_START));
        if (manualMode) {
            Toaster.postToast("Start manual pair now");
        } else {
            // With the security check on, the link is tuned and the clock set and read before PAIR
            // is queued, and onConnected is not called from here; without it onConnected runs at
            // once.
            boolean secure = AppSettings.getBoolean2("sensors_btle_security_check", false);
            if (secure) {
                pushOperation(createOperation(BtleCommand.LATENCY_LOW));
                pushOperation(createOperation(BtleCommand.DATE_SET));
                pushOperation(createOperation(BtleCommand.DATE_REQUEST));
                pushOperation(createOperation(BtleCommand.PAIR));
                boolean persistPairCheck = AppSettings.getBoolean2("sensors_btle_security_check_persistent", false);
                if (persistPairCheck) {
                    pairRetryTask = new PairingRetryTask();
                    new Thread(pairRetryTask).start();
                }
            } else {
                onConnected();
            }
        }
    }

    @Override
    public final int getStepGoal() {
        return AppSettings.readInt("miband." + config.getId() + ".goal", 0);
    }

    @Override
    public final void setStepGoal(int goal) {
        // The goal is persisted and sent only when it changed, so repeating the same value does
        // not write to the band.
        int oldGoal = getStepGoal();
        if (oldGoal != goal) {
            AppSettings.putInt("miband." + config.getId() + ".goal", goal);
            pushOperation(new StepGoalCommand(goal, true));
        }
    }

    @Override
    public final long getSteps() {
        return lastSteps;
    }

    @Override
    public final void setSteps(int steps) {
        pushOperation(new StepCountSetCommand(steps));
    }

    /**
     * Builds an HTML snippet for the three sync states: idle shows the last sync time and READY,
     * requested shows it with START, and receiving shows a percentage.
     */
    @Override
    public final String getSyncSummary() {
        StringBuilder builder = new StringBuilder();
        switch (syncState.get()) {
            case 0: {
                long recentTrackMillis = AppSettings.getLong2("miband." + config.getId() +
                                ".track_point.last.millis",
                        -1l);
                if (recentTrackMillis > 0) {
                    HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " +
                            TimeFormat.formatDateTimeMillis(recentTrackMillis), builder);
                } else {
                    HtmlBuilder.appendHeading(context.getResources().getString(R.string.general_recent) + " : " +
                            context.getResources().getString(R.string.general_dashes), builder);
                }
                HtmlBuilder.appendBreak(builder, true);
                builder.append(context.getResources().getString(R.string.general_ready).toUpperCase());
            }
            break;
            case 1: {
                long recentTrackMillis = AppSettings.getLong2("miband." + config.getId() +
                        ".track_point.last.millis", -1l);
                if (recentTrackMillis > 0) {
                    HtmlBuilder.appendHeading(
                            context.getResources().getString(R.string.general_recent) + " : " +
                                    TimeFormat.formatDateTimeMillis(recentTrackMillis), builder);
                } else {
                    HtmlBuilder.appendHeading(
                            context.getResources().getString(R.string.general_recent) + " : " +
                                    context.getResources().getString(R.string.general_dashes), builder);
                }
                HtmlBuilder.appendBreak(builder, true);
                builder.append(context.getResources().getString(R.string.general_start).toUpperCase());
            }
            break;
            case 2: {
                // Progress assumes 3 bytes per record: 900 bytes received give 300 records, which
                // against a header total of 600 is 50%; the value is capped at 100 and is 0 before
                // the header is parsed.
                long processed = activityBytesReceived / 3;
                int total = activityDataTotal;
                int percent =
                        (int) (total > 0 ? (processed * 100 / total) : 0);
                HtmlBuilder.appendHeading(TextFormat.formatWithUnit(Math.min(100, percent), 0, 0, "%"), builder);
                HtmlBuilder.appendBreak(builder, true);
                builder.append(context.getResources().getString(R.string.general_processing).toUpperCase());
            }
            break;
        }
        return builder.toString();
    }

    @Override
    public final boolean isSyncing() {
        // Any non-zero syncState, requested or receiving, counts as syncing.
        return (syncState.get() != 0);
    }

    @Override
    public final boolean isSyncEnabled() {
        // Defaults to config.useForTracking until the user changes the per-band setting.
        return AppSettings.getBoolean2("miband." + config.getId()
                + ".synchronize_enabled", config.useForTracking);
    }

    @Override
    public final void setSyncEnabled(boolean enabled) {
        AppSettings.putBoolean("miband." + config.getId() + ".synchronize_enabled", enabled);
    }

    @Override
    public final List<BtleCommand> getOperations() {
        // Adds to the base list: most entries only in debuggable builds, model-dependent ones only
        // for classic or heart-rate bands, while ACTIVITIES_DATA_REQUEST_START, SELFTEST and
        // REBOOT are always offered.
        List<BtleCommand> r = super.getOperations();
        if (AppUtils.isDebuggable()) {
            r.add(BtleCommand.USER_INFO_SET);
            r.add(BtleCommand.USER_INFO_RESET);
            r.add(BtleCommand.DEVICE_INFO_REQUEST);
            r.add(BtleCommand.DEVICE_NAME_REQUEST);
            r.add(BtleCommand.BATTERY_LEVEL_REQUEST);
            r.add(BtleCommand.DATE_REQUEST);
            r.add(BtleCommand.BTLE_PARAMS_REQUEST);
            r.add(BtleCommand.STEPS_REQUEST);
            r.add(BtleCommand.USER_INFO_REQUEST);
            r.add(BtleCommand.STATS_REQUEST);
            if (isMiBandClassic()) {
                r.add(BtleCommand.NOTIFY_LED0_SHORT);
                r.add(BtleCommand.NOTIFY_LED3_SHORT);
                r.add(BtleCommand.NOTIFY_LED1_LONG);
            }
            r.add(BtleCommand.NOTIFY_STOP);
            r.add(BtleCommand.NOTIFY_START);
            if (notifyCharacteristic != null) {
                r.add(BtleCommand.NOTIFY_START_ALT1);
                r.add(BtleCommand.NOTIFY_START_ALT2);
            }
            r.add(BtleCommand.WEAR_LOCATION_LEFT);
            r.add(BtleCommand.WEAR_LOCATION_RIGHT);
            r.add(BtleCommand.STEP_SET);
            if (isMiBandClassic()) {
                r.add(BtleCommand.ALERT_COLOR_BLUE);
                r.add(BtleCommand.ALERT_COLOR_RED);
                r.add(BtleCommand.ALERT_COLOR_ORANGE);
                r.add(BtleCommand.ALERT_COLOR_GREEN);
                r.add(BtleCommand.ALERT_COLOR_FUCHSIA);
                r.add(BtleCommand.ALERT_COLOR_YELLOW);
                r.add(BtleCommand.ALERT_COLOR_WHITE);
            }
            if (hasHeartRateSensor()) {
                r.add(BtleCommand.HEART_RATE_MONITOR_START);
                r.add(BtleCommand.HEART_RATE_MONITOR_STOP);
                r.add(BtleCommand.HEART_RATE_MANUAL_START);
                r.add(BtleCommand.HEART_RATE_MANUAL_STOP);
                r.add(BtleCommand.HEART_RATE_CONTINUOUS_START);
                r.add(BtleCommand.HEART_RATE_CONTINUOUS_STOP);
                r.add(BtleCommand.HEART_RATE_SLEEP_START);
                r.add(BtleCommand.HEART_RATE_SLEEP_STOP);
            }
            r.add(BtleCommand.GOAL_SET);
            r.add(BtleCommand.DATE_SET);
        }
        if (AppUtils.isDebuggable()) {
            r.add(BtleCommand.LATENCY_HIGH);
            r.add(BtleCommand.LATENCY_LOW);
            r.add(BtleCommand.STEPS_REALTIME_DISABLE);
            r.add(BtleCommand.STEPS_REALTIME_ENABLE);
            r.add(BtleCommand.STEPS_MONITOR_START);
            r.add(BtleCommand.STEPS_MONITOR_STOP);
            r.add(BtleCommand.SENSOR_DATA_DISABLE);
            r.add(BtleCommand.SENSOR_DATA_ENABLE);
            r.add(BtleCommand.SENSOR_DATA_MONITOR_START);
            r.add(BtleCommand.SENSOR_DATA_MONITOR_STOP);
        }
        r.add(BtleCommand.ACTIVITIES_DATA_REQUEST_START);
        if (AppUtils.isDebuggable()) {
            r.add(BtleCommand.ACTIVITIES_DATA_REQUEST_OPERATION);
            r.add(BtleCommand.ACTIVITIES_DATA_REQUEST_INTERRUPT);
            r.add(BtleCommand.ACTIVITIES_DATA_MONITOR_START);
            r.add(BtleCommand.ACTIVITIES_DATA_MONITOR_STOP);
            r.add(BtleCommand.ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_A);
            r.add(BtleCommand.ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_B);
        }
        if (AppUtils.isDebuggable()) {
            r.add(BtleCommand.NOTIFICATION_MONITOR_START);
            r.add(BtleCommand.NOTIFICATION_MONITOR_STOP);
            r.add(BtleCommand.PAIR);
            r.add(BtleCommand.PAIR_READ);
            r.add(BtleCommand.FACTORY_RESET);
        }
        r.add(BtleCommand.SELFTEST);
        r.add(BtleCommand.REBOOT);
        return r;
    }

    @Override
    public final SensorOperation createOperation(BtleCommand btleCommand) {
        // Each command maps to a specific operation; commands not matched here, and
        // HEART_RATE_MONITOR_START while hrMonitorActive is true, fall through to the base class.
        if (btleCommand.equals(BtleCommand.DATE_SET)) {
            return new DateSetCommand();
        } else if (btleCommand.equals(BtleCommand.USER_INFO_RESET)) {
            // Both user-info variants load the stored profile and latest measurement at creation
            // time, so the record reflects the profile as it was when the command was created.
            PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
            PersonalProfileMeasurement measurement = DataAccess.getInstance().getLatestMeasurement(profile);
            return new UserInfoCommand(profile, measurement, (byte) 1);
        } else if (btleCommand.equals(BtleCommand.USER_INFO_SET)) {
            PersonalProfile profile = DataAccess.getInstance().getOrCreatePersonalProfile();
            PersonalProfileMeasurement measurement = DataAccess.getInstance().getLatestMeasurement(profile);
            return new UserInfoCommand(profile, measurement, (byte) 0);
        } else if (btleCommand.equals(BtleCommand.FACTORY_RESET)) {
            return new WriteCommand(controlPointCharacteristic, new byte[]{9});
        } else if (btleCommand.equals(BtleCommand.BATTERY_LEVEL_REQUEST)) {
            return new ReadCommand(findCharacteristic(BATTERY_UUID));
        } else if (btleCommand.equals(BtleCommand.DATE_REQUEST)) {
            return new ReadCommand(dateTimeCharacteristic);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_A)) {
            return new ActivityConfirmCommand(new Date(), 0);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_REQUEST_CONFIRM_SUCCESS_B)) {
            // Uses the header fields of the current sync, so before a header is parsed it passes a
            // null date.
            return new ActivityConfirmCommand(activityStartDate, activityDataCount);
        } else if (btleCommand.equals(BtleCommand.STATS_REQUEST)) {
            return new ReadCommand(findCharacteristic(STATS_UUID));
        } else if (btleCommand.equals(BtleCommand.DEVICE_INFO_REQUEST)) {
            return new ReadCommand(findCharacteristic(DEVICE_INFO_UUID));
        } else if (btleCommand.equals(BtleCommand.DEVICE_NAME_REQUEST)) {
            return new ReadCommand(findCharacteristic(DEVICE_NAME_UUID));
        } else if (btleCommand.equals(BtleCommand.BTLE_PARAMS_REQUEST)) {
            return new ReadCommand(findCharacteristic(MiBand1Sensor.LE_PARAMS_UUID));
        } else if (btleCommand.equals(BtleCommand.STEPS_REQUEST)) {
            return new ReadCommand(stepsCharacteristic);
        } else if (btleCommand.equals(BtleCommand.USER_INFO_REQUEST)) {
            return new ReadCommand(userInfoCharacteristic);
        } else if (btleCommand.equals(BtleCommand.STEP_SET)) {
            return new StepCountSetCommand(101);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_BLUE)) {
            return new AlertColorCommand(0, 0, 6);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_GREEN)) {
            return new AlertColorCommand(0, 6, 0);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_RED)) {
            return new AlertColorCommand(6, 0, 0);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_ORANGE)) {
            return new AlertColorCommand(6, 3, 0);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_FUCHSIA)) {
            return new AlertColorCommand(6, 0, 6);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_YELLOW)) {
            return new AlertColorCommand(6, 6, 0);
        } else if (btleCommand.equals(BtleCommand.ALERT_COLOR_WHITE)) {
            return new AlertColorCommand(6, 6, 6);
        } else if (btleCommand.equals(BtleCommand.GOAL_SET)) {
            return new StepGoalCommand(1000, true);
        } else if (btleCommand.equals(BtleCommand.LATENCY_HIGH)) {
            return new LatencyHighCommand();
        } else if (btleCommand.equals(BtleCommand.LATENCY_LOW)) {
            return new LatencyLowCommand();
        } else if (btleCommand.equals(BtleCommand.PAIR)) {
            // Pairing writes the single byte 2 to the pair characteristic through
            // MiBand1PairCommand.
            return new MiBand1PairCommand(this, pairCharacteristic,
                    new byte[] {2});
        } else if (btleCommand.equals(BtleCommand.PAIR_READ)) {
            return new ReadCommand(pairCharacteristic);
        } else if (btleCommand.equals(BtleCommand.STEPS_REALTIME_DISABLE)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.STEPS_REALTIME_ENABLE)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.SENSOR_DATA_DISABLE)) {
            return new WriteCommand(this.controlPointCharacteristic,
                                             new byte[]{});
        } else if (btleCommand.equals(BtleCommand.SENSOR_DATA_ENABLE)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.STEPS_MONITOR_START)) {
            return new NotifyCommand(this.stepsCharacteristic, true, true);
        } else if (btleCommand.equals(BtleCommand.STEPS_MONITOR_STOP)) {
            return new NotifyCommand(this.stepsCharacteristic, false, true);
        } else if (btleCommand.equals(BtleCommand.SENSOR_DATA_MONITOR_START)) {
            return new NotifyCommand(this.sensorDataCharacteristic, true, true);
        } else if (btleCommand.equals(BtleCommand.SENSOR_DATA_MONITOR_STOP)) {
            return new NotifyCommand(this.sensorDataCharacteristic, false, true);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_REQUEST_START)) {
            // Sync starts through MiBand1SyncCommand, which receives this sensor.
            return new MiBand1SyncCommand(this);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_REQUEST_OPERATION)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{6});
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_MONITOR_START)) {
            return new NotifyCommand(this.activityDataCharacteristic, true, true);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_MONITOR_STOP)) {
            return new NotifyCommand(this.activityDataCharacteristic, false, true);
        } else if (btleCommand.equals(BtleCommand.NOTIFICATION_MONITOR_START)) {
            return new NotifyCommand(this.notificationCharacteristic, true, true);
        } else if (btleCommand.equals(BtleCommand.NOTIFICATION_MONITOR_STOP)) {
            return new NotifyCommand(this.notificationCharacteristic, false, true);
        } else if (btleCommand.equals(BtleCommand.ACTIVITIES_DATA_REQUEST_INTERRUPT)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{0x11});
        } else if (btleCommand.equals(BtleCommand.REBOOT)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{12});
        } else if (btleCommand.equals(BtleCommand.SELFTEST)) {
            return new WriteCommand(findCharacteristic(TEST_UUID),
              new byte[]{2});
        } else if (btleCommand.equals(BtleCommand.NOTIFY_LED3_SHORT)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.NOTIFY_LED1_LONG)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.NOTIFY_LED0_SHORT)) {
            return new WriteCommand(this.controlPointCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.NOTIFY_START)) {
            return new NotifyStartCommand();
        } else if (btleCommand.equals(BtleCommand.NOTIFY_STOP)) {
            return new NotifyStopCommand();
        } else if (btleCommand.equals(BtleCommand.NOTIFY_START_ALT1)) {
            return new WriteCommand(this.notifyCharacteristic,
                                             INDICATE_VALUE);
        } else if (btleCommand.equals(BtleCommand.NOTIFY_START_ALT2)) {
            return new WriteCommand(this.notifyCharacteristic,
                                             NOTIFY_ALT_VALUE);
        } else if (btleCommand.equals(BtleCommand.WEAR_LOCATION_LEFT)) {
            return new WearLocationCommand((byte) 0);
        } else if (btleCommand.equals(BtleCommand.WEAR_LOCATION_RIGHT)) {
            return new WearLocationCommand((byte) 1);
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_MONITOR_START) && !hrMonitorActive) {
            return new MiBand1HeartRateStartCommand(this, this.heartRateMeasureCharacteristic);
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_MONITOR_STOP)) {
            return new MiBand1HeartRateStopCommand(this, this.heartRateMeasureCharacteristic);
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_MANUAL_START)) {
            return new WriteCommand(this.heartRateControlCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_MANUAL_STOP)) {
            return new WriteCommand(this.heartRateControlCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_CONTINUOUS_START)) {
            return new WriteCommand(this.heartRateControlCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_CONTINUOUS_STOP)) {
            return new WriteCommand(this.heartRateControlCharacteristic, new byte[]{});
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_SLEEP_START)) {
            return new WriteCommand(this.heartRateControlCharacteristic,
                    new byte[]{});
        } else if (btleCommand.equals(BtleCommand.HEART_RATE_SLEEP_STOP)) {
            return new WriteCommand(this.heartRateControlCharacteristic,
                    new byte[]{});
        } else {
            return super.createOperation(btleCommand);
        }
    }

    @Override
    public final boolean isConnected() {
        // Reports not connected while a sync runs, so onPoll, setSleepMonitorEnabled and other
        // callers that test isConnected leave the link to the sync.
        return super.isConnected() && !isSyncing();
    }

    private synchronized void handleActivityData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (isSyncing()) {
            // The first packet after a sync request moves the state from requested (1) to
            // receiving (2); later packets leave it at 2.
            syncState.compareAndSet(1, 2);
            if (activityFileStream == null) return;
            lastDataMillis = System.currentTimeMillis();
            activityBytesReceived += data.length;
            try {
                // The first 12 bytes hold the header: start date, total and count
                if (activityBuffer.size() < 12) {
                    // Header bytes accumulate until the buffer holds at least 12; the header is
                    // parsed on the next packet after that, e.g. with 20-byte packets the first
                    // fills the buffer and the second triggers parsing.
                    activityBuffer.write(data);
                } else if (activityStartDate == null) {
                    byte[] buffer = activityBuffer.toByteArray();
                    activityStartDate = parseDate(buffer, 1);
                    // Header: start date at offset 1 read by parseDate, total at bytes 7 and 8 and
                    // count at bytes 9 and 10, both little-endian.
                    int total = buffer[7] & 0xFF;
                    total = total | ((buffer[8] & 0xFF) << 8);
                    activityDataTotal = total;
                    int counter = buffer[9] & 0xFF;
                    counter = counter | ((buffer[10] & 0xFF) << 8);
                    activityDataCount = counter;
                }
                // Every packet, header packets included, is appended to the file and flushed, so
                // readActivityFile sees the full stream.
                activityFileStream.write(data);
                activityFileStream.flush();
            } catch (IOException e) {
                // A write failure is rethrown unchecked to whoever delivered the characteristic
                // value.
                throw new RuntimeException(e);
            }
            return;
        }
    }

    @Override
    public final void readIntValue(BluetoothGattCharacteristic characteristic) {
        // Battery layout: byte 0 level, bytes 1 to 6 the last charge time (year - 2000, zero-based
        // month), bytes 7 and 8 the cycle count little-endian (0x2C, 0x01 is 300), byte 9 the
        // status.
        byte[] v = characteristic.getValue();
        batteryTimeMillis = System.currentTimeMillis();
        intValue = v[0];
        timestamp = Calendar.getInstance();
        timestamp.set(Calendar.YEAR, v[1] + 2000);
        timestamp.set(Calendar.MONTH, v[2]);
        timestamp.set(Calendar.DATE, v[3]);
        timestamp.set(Calendar.HOUR_OF_DAY, v[4]);
        timestamp.set(Calendar.MINUTE, v[5]);
        timestamp.set(Calendar.SECOND, v[6]);
        batteryCycles = (v[7] & 255) | ((v[8] & 255) << 8);
        batteryCycles &= 65535;
        batteryStatus = v[9];
    }

    @Override
    public final void onCharacteristicWriteError(BluetoothGattCharacteristic characteristic,
                                                 int status) {
        // Write errors reach the base class handling only when the security check setting is on;
        // otherwise they are ignored here.
        boolean checkAdapter = AppSettings.getBoolean2("sensors_btle_security_check", false);
        if (checkAdapter) {
            super.onCharacteristicWriteError(characteristic, status);
        }
    }

    @Override
    public final boolean canConnectDevice(BluetoothDevice device) {
        // The adapter and bond checks run only on KitKat and later; older releases go straight to
        // the base class check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final boolean checkAdapter = AppSettings.getBoolean2("sensors_bt_adapter_check", false);
            // After a last status of 1 or 4, an adapter reset is queued and the thread sleeps 2 s
            // before continuing.
            if (checkAdapter && (lastStatus == 1 || lastStatus == 4)) {
                pushOperation(createOperation(BtleCommand.ADAPTER_RESET));
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            boolean checkBond = AppSettings.getBoolean2("sensors_btle_security_check", false);
            if (checkBond) {
                // 10 and 11 are BluetoothDevice.BOND_NONE and BOND_BONDING. An unbonded device
                // starts bonding and a bonding one is waited on; both refuse the connection for
                // now.
                int state = device.getBondState();
                if (state == 10) {
                    bondAttempts = 0;
                    confirmPairing();
                    boolean created = createBond();
                    if (created) {
                        if (listener.isConnectionToastEnabled())
                            Toaster.showToast(R.string.sensor_not_bound_bind_now);
                    } else {
                        if (listener.isConnectionToastEnabled()) Toaster.showToast
                                (R.string.sensor_not_bound_bind_error);
                    }
                    return false;
                } else if (state == 11) {
                    if (listener.isConnectionToastEnabled())
                        Toaster.showToast(R.string.sensor_not_bound_bind_in_process);
                    bondAttempts++;
                    // After more than three checks that find the device still bonding, the bond is
                    // cancelled so the next attempt can start over.
                    if (bondAttempts > 3) {
                        if (listener.isConnectionToastEnabled())
                            Toaster.postToast("Too much time trying to bond");
                        cancelBond();
                    }
                    return false;
                }
                // A bonded device resets the counter and continues to the base class check.
                bondAttempts = 0;
            }
        }
        return super.canConnectDevice(device);
    }

    @Override
    public final void disconnect() {
        log("");
        // Stops the pairing retry first so it cannot queue PAIR into the connection being torn
        // down.
        if (pairRetryTask != null) {
            pairRetryTask.cancelled = true;
            pairRetryTask = null;
        }
        if (gatt != null) {
            // 7 is BluetoothProfile.GATT and 2 is STATE_CONNECTED; monitor-stop commands are
            // queued only while the link is still up.
            int gattState = bluetoothManager.getConnectionState(device, 7);
            if (gattState == 2) {
                if (stepsCharacteristic != null) {
                    pushOperation(createOperation(BtleCommand.STEPS_MONITOR_STOP));
                }
                if (sensorDataCharacteristic != null) {
                    pushOperation(createOperation(BtleCommand.SENSOR_DATA_MONITOR_STOP));
                }
                if (notificationCharacteristic != null) {
                    pushOperation(createOperation(BtleCommand.NOTIFICATION_MONITOR_STOP));
                }
                if (activityDataCharacteristic != null) {
                    pushOperation(createOperation(BtleCommand.ACTIVITIES_DATA_MONITOR_STOP));
                }
                if (heartRateControlCharacteristic != null) {
                    pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
                }
            }
        }


        if (activityFileStream != null) {
            try {
                activityFileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set off by repeated 0x19 notifications with the security check on: if the device is
        // still bonding, the GATT link is closed and the bond cancelled and recreated, with 2 s
        // and 3 s pauses between steps on the calling thread.
        if (disconnectCount > 1) {
            disconnectCount = 0;
            boolean secureCheck = AppSettings.getBoolean2("sensors_btle_security_check", false);
            if (secureCheck) {
                // Still bonding after repeated auth failures: reset the bond
                if (device.getBondState() == 11) {
                    clearCommandQueue();
                    closeGatt();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                    }
                    cancelBond();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                    createBond();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e1) {
                    }
                }
            }
        }
        // The heart-rate flag is cleared before abortAll, so the next connection's
        // HEART_RATE_MONITOR_START maps to the dedicated start command again.
        hrMonitorActive = false;
        abortAll();
    }

    @Override
    public final void onConnected() {
        super.onConnected();
        // Sync state and attempts start fresh on each connection, so checkTimeout counts retries
        // per connection.
        syncState.set(0);
        syncAttempts = 0;
        if (manualMode) {
            Toaster.postToast("Paired " +config.getId());
        } else {
            // A band counts as new when neither the alias key nor the legacy uid key is stored for
            // it.
            boolean firstConnection = AppSettings.getString2(getAliasKey(), AppSettings.getString2(getUidKey(), null))
                    == null;
            // Device info is queued before the user record because UserInfoCommand reads
            // featureCode and appearanceCode when it executes, and those come from this read.
            pushOperation(createOperation(BtleCommand.DEVICE_INFO_REQUEST));
            PersonalProfile userProfile = DataAccess.getInstance().getOrCreatePersonalProfile();
            PersonalProfileMeasurement measurement = DataAccess.getInstance()
                    .getLatestMeasurement(userProfile);
            if (firstConnection) {
                boolean wipe = AppSettings.getBoolean2("miband_on_first_paired_wipe", false);
                if (listener.isConnectionToastEnabled()) Toaster.showToast(R.string.sensor_first_connection);
                pushOperation(new UserInfoCommand(userProfile, measurement, (byte) (wipe ? 1 : 0)));
            } else {
                pushOperation(new UserInfoCommand(userProfile, measurement,
                        (byte) 0));
            }
            pushOperation(createOperation(BtleCommand.DEVICE_NAME_REQUEST));
            // The 200 ms delay separates setting the clock from reading it back into currentTime
            // and previousTime.
            pushOperation(createOperation(BtleCommand.DATE_SET));
            pushOperation(new DelayCommand(200));
            pushOperation(createOperation(BtleCommand.DATE_REQUEST));
            pushOperation(createOperation(BtleCommand.BATTERY_LEVEL_REQUEST));
            pushOperation(createOperation(BtleCommand.LATENCY_HIGH));
            pushOperation(createOperation(BtleCommand.STEPS_REQUEST));
            // A positive day target from the profile is stored as this band's goal and sent
            // silently.
            if (userProfile.pedometerDayStepTarget > 0) {
                int goal = (int) userProfile.pedometerDayStepTarget;
                AppSettings.putInt("miband." + config.getId()
                        + ".goal", goal);
                pushOperation(new StepGoalCommand(goal, false));
            }
            if (hasHeartRateSensor()) {
                setSleepMonitorEnabled(isSleepMonitorEnabled());
            }

            // A stored alert older than 60 s is dropped; a fresh one is replayed 2 s later on a
            // Timer thread, after the start-up commands above were queued.
            if (pendingAlert != null) {
                if (System.currentTimeMillis() - alertTimeMillis < 60000) {
                    final NotificationApplicationConfiguration alert = pendingAlert;
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            notifyCall(true, alert, false);
                            t.cancel();
                            t.purge();
                        }
                    }, 2000);
                }
                pendingAlert = null;
            }
            // On a first connection the sync marker is set to now, so the band's older history is
            // not treated as recent; otherwise a sync is scheduled 5 s later when the last
            // activity update is more than an hour old.
            if (firstConnection) {
                AppSettings.putLong("miband." + config.getId() + ".track_point.last.millis",
                        System.currentTimeMillis());
            } else {
                long activityRecency = System.currentTimeMillis() - getLastActivityUpdate();
                if (isSyncEnabled() && activityRecency > 60 * 60 * 1000) {
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            startSync();
                            t.cancel();
                            t.purge();
                        }
                    }, 5000);
                }
            }
        }
    }

    @Override
    public final void checkTimeout() {
        super.checkTimeout();
        // While connected, a sync starts when enabled, none is running and fewer than 5 attempts
        // were made, provided a retry is pending or the last update is over an hour old, e.g. 70
        // minutes ago with 0 attempts qualifies.
        long activityRecency = System.currentTimeMillis() - getLastActivityUpdate();
        if (state.connected) {
            // Retry a pending sync, or start one when the last is older than an hour
            if (isSyncEnabled() && !isSyncing() && syncAttempts < 5
                    && (syncAttempts > 0 || activityRecency > 60 * 60 * 1000)) {
                startSync();
            }
        }
    }

    private boolean isMiBandClassic() {
        // Classic bands have no heart-rate characteristic and a hardware version of 0x02 or 0x08.
        return !hasHeartRateSensor() && (hardwareVersion == 0X02 || hardwareVersion == 0X8);
    }

    private boolean isMiBand1A() {
        // 1A bands have no heart-rate characteristic and either feature 5 with appearance 0, or
        // feature 0 with hardware version 0xd0.
        return
                !hasHeartRateSensor() && ((featureCode == 5 && appearanceCode == 0) || (featureCode == 0
                        && hardwareVersion == 0xd0));
    }

    private boolean isMiBand1S() {
        // 1S bands need the heart-rate characteristic and feature 4 together with appearance 0 or
        // hardware version 4.
        return hasHeartRateSensor() && ((featureCode == 0X04 && appearanceCode == 0) || (featureCode == 0X4 && hardwareVersion == 0X04));
    }

    public final boolean shouldRetry() {
        // True for heart-rate bands with hardware version 0x08, or feature 8 with appearance 0;
        // used alongside isMiBand1S for the user record codes and the 4-byte record size.
        return hasHeartRateSensor() && (hardwareVersion == 0X08 || (featureCode == 0X8 && appearanceCode == 0));
    }


    @Override
    public final void onPoll() {
        super.onPoll();
        // All polling stops while a sync runs or when the band is not used for tracking.
        if (isConnected() && config.useForTracking && !isSyncing()) {
            boolean realTime = listener.areSensorsBusy();


            if ((listener.hasStatusListeners() || realTime)) {
                long stepRecency = System.currentTimeMillis() - lastStepsMillis;
                long opRecency = System.currentTimeMillis() - lastActionMillis;
                // A step read is queued only when both the last reading and the last queued read
                // are over 5 s old, so slow replies do not pile up requests.
                if (stepRecency > 5 * 1000 && opRecency > 5 * 1000) {

                    lastActionMillis = System.currentTimeMillis();
                    pushOperation(createOperation(BtleCommand.STEPS_REQUEST));
                }
            }

            // Battery is re-read after 20 minutes, and at once after connecting since
            // batteryTimeMillis starts at 0.
            if ((System.currentTimeMillis() - batteryTimeMillis) > 20 * 60000) {
                pushOperation(createOperation(BtleCommand.BATTERY_LEVEL_REQUEST));
            }

            if (hasHeartRateSensor()) {
                long hrRecency = System.currentTimeMillis() - lastHeartRateSeen;
                // Parsed as (hrContinuousEnabled && hasStatusListeners) || realTime, so real-time
                // use always keeps heart-rate polling on.
                if (hrContinuousEnabled && listener.hasStatusListeners() || realTime) {
                    long hrCheckRecency = System.currentTimeMillis() - lastHeartRateMillis;
                    if (realTime) {
                        // In real time a measurement cycle runs every 5 s, or at once when
                        // continuous mode is not yet on; the monitor is restarted when it is
                        // inactive or silent for over 60 s.
                        if (hrRecency > 5 * 1000 && hrCheckRecency > 5 * 1000 || !heartRateContinuous) {
                            lastHeartRateMillis = System.currentTimeMillis();
                            if (!hrMonitorActive || hrRecency > 60000) {
                                pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
                                pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_START));
                            }
                            heartRateContinuous = true;
                            pushOperation(createOperation(BtleCommand.HEART_RATE_CONTINUOUS_STOP));
                            pushOperation(createOperation(BtleCommand.HEART_RATE_CONTINUOUS_START));
                        }
                    } else {
                        // Outside real time, continuous mode is stopped once, then a manual
                        // measurement runs when both the last value and the last request are over
                        // 60 s old, with a monitor restart after 2 minutes of silence.
                        if (heartRateContinuous) {
                            heartRateContinuous = false;
                            pushOperation(createOperation(BtleCommand.HEART_RATE_CONTINUOUS_STOP));
                        }
                        if (hrRecency > 60 * 1000 && hrCheckRecency > 60 * 1000) {
                            lastHeartRateMillis = System.currentTimeMillis();
                            if (!hrMonitorActive || hrRecency > 2 * 60 * 1000) {
                                pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
                                pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_START));
                            }
                            pushOperation(createOperation(BtleCommand.HEART_RATE_MANUAL_STOP));
                            pushOperation(createOperation(BtleCommand.HEART_RATE_MANUAL_START));
                        }
                    }
                } else {
                    stopHeartRateMonitors();
                }
            }
        }
    }

    /**
     * Each stop is queued only when its flag is set, so repeated calls queue nothing extra.
     */
    private void stopHeartRateMonitors() {
        if (heartRateContinuous) {
            heartRateContinuous = false;
            pushOperation(createOperation(BtleCommand.HEART_RATE_CONTINUOUS_STOP));
        }
        if (hrMonitorActive) {
            hrMonitorActive = false;
            pushOperation(createOperation(BtleCommand.HEART_RATE_MONITOR_STOP));
        }
    }

    /**
     * Clears the header state of the last sync, so the next header is parsed again.
     */
    static void prepareSync(MiBand1Sensor sensor) {
        // activityBytesReceived back at 0 also restarts getSyncSummary's percentage at 0.
        sensor.activityBytesReceived = 0;
        sensor.activityStartDate = null;
        sensor.activityDataTotal = 0;
        sensor.activityDataCount = 0;
    }

    /**
     * The end-of-sync check counts the silence from the sync start until the first packet.
     */
    static void startSyncWatchdog(MiBand1Sensor sensor) {
        sensor.lastDataMillis = sensor.syncStartMillis;
    }

    public final ActivityFetchResult readActivityFile(File file, Date startTime) {
        InputStream fileStream = null;
        ActivityFetchResult result = new ActivityFetchResult();
        activityDataTotal = 0;
        int counter;
        try {
            fileStream = new FileInputStream(file);
            // Heart rate capable bands add a heart rate byte to each record
            int REC_SIZE = isMiBand1S() || shouldRetry() ? 4 : 3;
            // Each block starts with an 11-byte header: type at 0, start date at 1, total at 7 and
            // 8, and the block's record count at 9 and 10, little-endian.
            byte[] cfgBuffer = new byte[11];
            byte[] nfoBuffer = new byte[REC_SIZE];
            Date currentTime = new Date();
            // dateFloor is today's midnight via Apache Commons DateUtils.truncate; only minutes
            // between it and now become track points.
            Date dateFloor = org.apache.commons.lang3.time.DateUtils.truncate(currentTime, Calendar.DATE);
            int endTs = -1;
            counter = 0;
            byte type = 0;
            // The loop runs until the bytes consumed reach activityDataTotal * endTs or the file
            // ends; endTs starts at -1, so only the first block header is read before that limit
            // is known.
            while ((counter == 0 || counter < activityDataTotal * endTs)
                    && fileStream.read(cfgBuffer) != -1) {
                Date startDate = parseDate(cfgBuffer, 1);
                Calendar time = Calendar.getInstance();
                time.setTime(startDate);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                // Type and total are taken from the first block only; later blocks contribute only
                // their own count.
                if (activityDataTotal == 0) {
                    type = cfgBuffer[0];
                    int total = cfgBuffer[7] & 0xff;
                    total = total | ((cfgBuffer[8] & 0xff) << 8);
                    activityDataTotal = total;
                }
                int total2 = cfgBuffer[9] & 0xff;
                total2 = total2 | ((cfgBuffer[10] & 0xff) << 8);

                // For step blocks endTs is the record size, so total2 * endTs is the block's byte
                // length, e.g. 60 records of 3 bytes give 180 bytes covering 60 minutes.
                endTs = (type == 1) ? REC_SIZE : 1;
                result.stepsByTime.put(startDate, total2 * endTs);
                if (type != 1) {
                    // Only step records (type 1) are parsed
                    result.valid = false;
                    break;
                } else {
                    int readCounter = 0;
                    while (readCounter < total2 * endTs) {
                        fileStream.read(nfoBuffer);
                        readCounter += REC_SIZE;
                        counter += REC_SIZE;
                        time.add(Calendar.MINUTE, 1);
                        // Record layout: byte 0 holds the status in its low nibble, byte 1 the
                        // activity intensity, byte 2 the steps, and byte 3 the heart rate on
                        // 4-byte bands.
                        int spd = Math.abs(nfoBuffer[0]);
                        int hrSyntheticSystleCurve = Math.abs(nfoBuffer[1]);
                        int expectedSteps = Math.abs(nfoBuffer[2]);
                        int expectedHr = (REC_SIZE > 3) ? nfoBuffer[3] : Integer.MIN_VALUE;
                        int status = spd & 0x0F;
                        int corrections = 0;
                        if (expectedSteps > 0) {
                            corrections = spd >> 4;
                        }
                        if (corrections > 0) {
                            expectedSteps += spd;
                        }
                        Date partDate = time.getTime();
                        // Minutes past the current time only set futureData and produce no point.
                        if (partDate.after(currentTime)) {
                            result.futureData = true;
                        } else {
                            if (partDate.after(dateFloor) && partDate.before(currentTime)) {
                                TrackPoint trackPoint = new TrackPoint();
                                trackPoint.date = partDate;
                                trackPoint.timeDelta = 60000;
                                trackPoint.activityIntensity = hrSyntheticSystleCurve;
                                trackPoint.description = "" +
                                        (device != null ? device.getAddress() : "") + "),";
                                trackPoint.pedometerStepDelta = expectedSteps;
                                trackPoint.heartRate = (expectedHr > 0 ? expectedHr : Integer.MIN_VALUE);

                                // A minute counts as moving with any steps, a status of 1 or 2, or
                                // an intensity above 60.
                                boolean moving =
                                        expectedSteps > 0
                                                || status == 2
                                                || status == 1
                                                || hrSyntheticSystleCurve > 60;
                                trackPoint.moving = moving;
                                if (result.trackPoints == null)
                                    result.trackPoints = new ArrayList<>();
                                result.trackPoints.add(trackPoint);
                            }
                        }
                    }
                }
            }
            // Allows a shortfall of up to two bytes: with 100 records of 3 bytes expected, 298
            // bytes read is still valid and 297 is not.
            if (counter < activityDataTotal * endTs - 2) {
                result.valid = false;
            }
            // A file that produced no point within today is marked invalid even when it parsed
            // completely.
            if (result.trackPoints == null) {
                result.valid = false;
            }
        } catch (IOException e) {
            // Return what was parsed so far.
        } finally {
            if (fileStream != null) try {
                fileStream.close();
            } catch (IOException e) {
            }
        }
        return result;
    }

    @Override
    public final void configure(int index, boolean enabled, int hourOfDay, int minute,
                                boolean intelligent, boolean repeat, boolean monday,
                                boolean tuesday, boolean wednesday, boolean thursday, boolean
                                        friday, boolean saturday, boolean
                                        sunday) {
        // The local config string shadows the config field, which is why the key below uses
        // this.config. Field order: enabled, smart, repeat, Monday to Saturday, hour, minute,
        // Sunday, the same order scheduleAlarm reads back.
        String config = enabled +
                "," + intelligent + "," + repeat + "," + monday + "," + tuesday + "," + wednesday + "," + thursday + "," + friday + "," + saturday + "," + hourOfDay + "," + minute + "," + sunday;
        String existing = getAlarmSetting(index);
        // The setting is written only when it changed; nothing is sent to the band here, that
        // happens in scheduleAlarm.
        boolean update = existing == null || !existing.equals(config);
        if (update) {
            AppSettings.putString("alarm." + index + "." + this.config.getId(), config);
        }
    }

    @Override
    public final void applyAlarms(boolean enabled) {
        // reset is true for all three slots, so each stored alarm is queued, including disabled
        // ones, which clears them on the band.
        scheduleAlarm(0, true, enabled);
        scheduleAlarm(1, true, enabled);
        scheduleAlarm(2, true, enabled);
    }

    public final void scheduleAlarm(int index, boolean reset, boolean selfNotify) {
        String param = getAlarmSetting(index);
        if (param != null) {
            try {
                String[] params = param.split(",");
                boolean enabled = Boolean.parseBoolean(params[0]);
                boolean smartAlert = Boolean.parseBoolean(params[1]);
                boolean repeat = Boolean.parseBoolean(params[2]);
                boolean monday = Boolean.parseBoolean(params[3]);
                boolean tuesday = Boolean.parseBoolean(params[4]);
                boolean wednesday = Boolean.parseBoolean(params[5]);
                boolean thursday = Boolean.parseBoolean(params[6]);
                boolean
                        friday =
                        Boolean.parseBoolean(params[7]);
                boolean saturday = Boolean.parseBoolean(params[8]);
                int hourOfDay = Integer.parseInt(params[9].trim());
                int minute = Integer.parseInt(params[10].trim());
                // Sunday was added as a twelfth field; an eleven-field setting is read with Sunday
                // off.
                boolean sunday = params.length >= 12 ? Boolean
                        .parseBoolean(params[11]) : false;
                // Without reset, only enabled smart alarms are sent.
                if ((reset) || (enabled && smartAlert)) {
                    Calendar nowdar = Calendar.getInstance();
                    nowdar.setTime(new Date());
                    nowdar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    nowdar.set(Calendar.MINUTE, minute);
                    nowdar.set(Calendar.SECOND, 0);
                    // The alarm goes to its next occurrence: if it is 18:00 now, an alarm at 07:30
                    // is set for tomorrow at 07:30, and one at 19:00 for today.
                    if (nowdar.getTime().before(new Date())) nowdar.add(Calendar.DAY_OF_YEAR, 1);
                    Date now = nowdar.getTime();
                    pushOperation(new AlarmCommand((byte) index, enabled, now, smartAlert,
                            repeat, monday,
                            tuesday, wednesday, thursday, friday, saturday, sunday, selfNotify));
                }
            } catch (Exception ex) {
                Logs.logException(LOG_TAG, ex);
            }
        }
    }

    @Override
    public final String getAlarmSetting(int index) {
        // Key format is "alarm.<index>.<sensor id>", the same key configure writes.
        return AppSettings.getPreferences().getString("alarm." + index + "." + config
                .getId(), null);
    }

    @Override
    public final String getAlarmSummary() {
        StringBuilder builder = new StringBuilder();
        // A slot with no setting passes null to Alarm; each description is separated by two
        // breaks.
        builder.append(new Alarm(getAlarmSetting(0)).describe(true, context));
        HtmlBuilder.appendBreak(builder, true);
        HtmlBuilder.appendBreak(builder, true);
        builder.append(new Alarm(getAlarmSetting(1)).describe(true, context));
        HtmlBuilder.appendBreak(builder, true);
        HtmlBuilder.appendBreak(builder, true);
        builder.append(new Alarm(getAlarmSetting(2)).describe(true, context));
        return builder.toString();
    }

    @Override
    public final void stop() {
        // Clears the sync state and polling before the base stop, so no poll sees a sync in
        // progress afterwards.
        syncState.set(0);
        setPollingEnabled(false);
        super.stop();
    }

    private String getUidKey() {
        // Legacy identity key, read only to migrate into the alias and id keys and removed by
        // release.
        return "miband." + config.getId() + ".uid";
    }

    private String getAliasKey() {
        return "miband." + config.getId() + ".user_alias";
    }

    private String getUserIdKey() {
        return "miband." + config.getId() + ".user_id";
    }

    @Override
    public final void activate() {
        // Caches the stored switches in fields, so onPoll and the step handler do not read
        // settings on every update.
        super.activate();
        hrContinuousEnabled = hasHeartRateSensor() && isContinuousMonitorEnabled();
        pedometerMonitor = isStepMonitorEnabled();
    }

    @Override
    public final void deactivate() {
        super.deactivate();
        // Heart-rate monitors are stopped only on bands that have the heart-rate characteristic.
        if (hasHeartRateSensor()) stopHeartRateMonitors();
    }

    @Override
    public final boolean isStepMonitorEnabled() {
        // Defaults to true, so step summaries reach the listener unless the user turned them off.
        return AppSettings.getBoolean2("miband." + config.getId() + ".pedometer_monitor", true);
    }

    @Override
    public final void setStepMonitorEnabled(boolean monitorPedometer) {
        this.pedometerMonitor = monitorPedometer;
        AppSettings.putBoolean("miband." + config.getId() + ".pedometer_monitor",
                pedometerMonitor);
    }

    @Override
    public final int getHeartRate() {
        return heartRate;
    }

    @Override
    public final boolean hasSleepMonitor() {
        return hasHeartRateSensor();
    }

    @Override
    public final boolean isSleepMonitorEnabled() {
        return AppSettings.getBoolean2("miband." + config.getId() + ".hr_monitor_sleep", true);
    }

    @Override
    public final void setSleepMonitorEnabled(boolean enabled) {
        // The setting is always stored; the band is updated only when connected and not syncing,
        // otherwise onConnected applies it on the next connection.
        AppSettings.putBoolean("miband." + config.getId() + ".hr_monitor_sleep", enabled);
        if (isConnected()) {
            if (enabled) {
                pushOperation(createOperation(BtleCommand.HEART_RATE_SLEEP_START));
            } else {
                pushOperation(createOperation(BtleCommand.HEART_RATE_SLEEP_STOP));
            }
        }
    }


    @Override
    public final boolean hasContinuousMonitor() {
        return hasHeartRateSensor();
    }

    @Override
    public final boolean isContinuousMonitorEnabled() {
        return AppSettings
                .getBoolean2("miband." + config.getId() + ".hr_monitor_continuous", true);
    }

    @Override
    public final void setContinuousMonitorEnabled(boolean continuousHrMonitor) {
        // Takes effect on the next onPoll, which reads hrContinuousEnabled.
        this.hrContinuousEnabled = continuousHrMonitor;
        AppSettings.putBoolean("miband." + config.getId() + ".hr_monitor_continuous",
                this.hrContinuousEnabled);
    }

    public final boolean hasHeartRateSensor() {
        return this.heartRateMeasureCharacteristic != null;
    }

    @Override
    public final int getUpdateIntervalMillis() {
        // Heart-rate bands poll about once a second (1010 ms); other bands use the base interval.
        if (hasHeartRateSensor()) return 1010;
        return super.getUpdateIntervalMillis();
    }

    @Override
    public final boolean supportsNotifications() {
        return true;
    }

    /**
     * Three alarm slots (getAlarmSetting 0 to 2), described with their options.
     */
    @Override
    public final int getAlarmCount() {
        return 3;
    }

    @Override
    public final boolean isAlarmOptionsSupported() {
        return true;
    }

    @Override
    public final boolean isDisconnectionAlarmEnabled() {
        return false;
    }

    @Override
    public final boolean isSedentaryAlarmSupported() {
        return false;
    }

    @Override
    public final boolean isSedentaryPauseSupported() {
        return false;
    }

    @Override
    public final boolean isHydrationAlarmSupported() {
        return false;
    }

    @Override
    public final boolean isStepGoalEditable() {
        return true;
    }

    @Override
    public final String getSensorName() {
        return "MiBand1";
    }

    @Override
    public final void setSedentaryAlarm(Options options) {
    }

    public final long getSyncIntervalMillis() {
        // Three minutes between syncs.
        return 180000L;
    }

    @Override
    public final void setHydrationAlarm(Options options) {
    }

    @Override
    public final void setDisconnectionAlarmEnabled(boolean enabled) {
    }

    @Override
    public final boolean isDisconnectionAlarmSupported() {
        return false;
    }

    @Override
    public final boolean supportsDistance() {
        return false;
    }

    @Override
    public final boolean supportsSpeed() {
        return false;
    }

    @Override
    public final boolean hasStepMonitor() {
        return true;
    }

    @Override
    public final boolean supportsCadence() {
        return false;
    }

    @Override
    public final Options getSedentaryAlarm() {
        return null;
    }

    @Override
    public final boolean supportsPower() {
        return false;
    }

    @Override
    public final Options getHydrationAlarm() {
        return null;
    }

    @Override
    public final int getPriority() {
        return 3;
    }

    @Override
    public final boolean isStepsEditable() {
        return true;
    }
}
