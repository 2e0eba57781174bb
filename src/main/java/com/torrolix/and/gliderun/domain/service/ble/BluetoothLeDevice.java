/*
 * Manages one Bluetooth Low Energy sensor on Android. It holds a GATT connection to a single
 * device address and runs reads, writes and notification setups through a bounded command queue.
 * It also caches device-information strings for a status report. Static tables turn 4-digit codes
 * into full UUIDs and map them to readable names, which logs and the HTML service dump use.
 * Control runs from doConnect to connectGatt, then to the callback object that subclasses return
 * from getGattCallback. Each completion callback calls processNextCommand, so a queued operation
 * that starts a GATT request finishes only when its callback arrives. Maintenance commands such as
 * bonding, adapter on/off/reset, manual mode and logging run at once from createOperation instead
 * of being queued.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.HtmlBuilder;
import com.torrolix.and.gliderun.domain.service.sensor.AbstractSensor;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.gliderun.domain.service.sensor.SensorHost;
import com.torrolix.and.gliderun.domain.service.sensor.SensorOperation;
import com.torrolix.and.gliderun.domain.service.sensor.SensorState;
import com.torrolix.and.gliderun.util.TimeFormat;
import com.torrolix.and.util.AppSettings;
import com.torrolix.and.util.Logs;
import com.torrolix.and.view.util.Toaster;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Subclasses supply the GATT callback and may override onPoll, canConnectDevice and
 * handleCharacteristicValue; state, listener and config are inherited from AbstractSensor.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BluetoothLeDevice extends AbstractSensor {

    /**
     * These characteristic UUIDs come straight from parseUuid and are put in no name table here;
     * the static block below gives them their names.
     */
    public static final UUID HEART_RATE_MEASUREMENT = parseUuid("2a37");
    public static final UUID BODY_SENSOR_LOCATION = parseUuid("2a38");
    public static final UUID HEART_RATE_CONTROL_POINT = parseUuid("2a39");

    public static final UUID BATTERY_LEVEL = parseUuid("2a19");

    /**
     * Built from the same code as ACCELEROMETER_SERVICE, so the two UUIDs are equal; they do not
     * clash because services and characteristics use separate name tables.
     */
    public static final UUID ACCELEROMETER_DATA = parseUuid("ffa0");
    //@formatter:off

  public static final UUID HEALTH_THERMOMETER_0 = parseUuid("2a1c");
  public static final UUID HEALTH_THERMOMETER_1 = parseUuid("2a1d");
  public static final UUID HEALTH_THERMOMETER_2 = parseUuid("2a1e");
  public static final UUID HEALTH_THERMOMETER_3 = parseUuid("2a21");
    //@formatter:on


    public static final UUID DEVICE_NAME = parseUuid("2a00");
    public static final UUID APPEARANCE = parseUuid("2a01");
    public static final UUID PERIPHERAL_PRIVACY_FLAG = parseUuid("2a02");
    public static final UUID RECONNECTION_ADDRESS = parseUuid("2a03");
    public static final UUID PERIPHERAL_CONNECTION_PARAMETERS = parseUuid("2a04");
    public static final UUID SERVICE_CHANGED = parseUuid("2a05");

    public static final UUID SYSTEM_ID = parseUuid("2a23");
    public static final UUID MODEL_NUMBER = parseUuid("2a24");
    public static final UUID SERIAL_NUMBER = parseUuid("2a25");
    public static final UUID FIRMWARE_REVISION = parseUuid("2a26");
    public static final UUID HARDWARE_REVISION = parseUuid("2a27");
    public static final UUID SOFTWARE_REVISION = parseUuid("2a28");
    public static final UUID CERTIFICATION_DATA_LIST = parseUuid("2a2a");
    public static final UUID PNP_ID = parseUuid("2a50");

    public static final UUID ACCELEROMETER_ENABLE = parseUuid("ffa1");
    public static final UUID ACCELEROMETER_RANGE = parseUuid("ffa2");

    public static final UUID X_COORDINATE = parseUuid("ffa3");
    public static final UUID Y_COORDINATE = parseUuid("ffa4");
    public static final UUID Z_COORDINATE = parseUuid("ffa5");

    public static final UUID KEY_PRESS_STATE = parseUuid("ffe1");

    private static final String TAG8 = BluetoothLeDevice.class.getSimpleName();

    /**
     * Must stay declared above the first registerServiceUuid call: static fields initialize in
     * text order, and putting into a map that is still null would throw while the class loads.
     */
    private static final HashMap<String, String> SERVICE_NAMES = new HashMap<>();

    /**
     * Each registerServiceUuid call returns the UUID for the constant and also records its name
     * under the UUID's string form, for dumpServices.
     */
    public static final UUID GENERIC_ACCESS_SERVICE = registerServiceUuid("1800",
            "org.bluetooth.service.generic_access");

    public static final UUID GENERIC_ATTRIBUTE_SERVICE = registerServiceUuid("1801",
            "org.bluetooth.service.generic_attribute");

    public static final UUID IMMEDIATE_ALERT_SERVICE = registerServiceUuid("1802",
            "org.bluetooth.service.immediate_alert");

    public static final UUID LINK_LOSS_SERVICE = registerServiceUuid("1803",
            "org.bluetooth.service.link_loss");

    public static final UUID TX_POWER_SERVICE = registerServiceUuid("1804",
            "org.bluetooth.service.tx_power");

    public static final UUID CURRENT_TIME_SERVICE = registerServiceUuid("1805",
            "org.bluetooth.service.current_time_service");

    public static final UUID GLUCOSE_SERVICE = registerServiceUuid("1808",
            "org.bluetooth.service.glucose");

    public static final UUID HEALTH_THERMOMETER_SERVICE = registerServiceUuid("1809",
            "org.bluetooth.service.health_thermometer");

    public static final UUID BLOOD_PRESSURE_SERVICE = registerServiceUuid("1810",
            "org.bluetooth.service.blood_pressure");

    public static final UUID ALERT_NOTIFICATION_SERVICE = registerServiceUuid("1811",
            "org.bluetooth.service.alert_notification");

    public static final UUID DEVICE_INFORMATION_SERVICE = registerServiceUuid("180a",
            "org.bluetooth.service.device_information");

    public static final UUID HEART_RATE_SERVICE = registerServiceUuid("180d",
            "org.bluetooth.service.heart_rate");
    public static final UUID BATTERY_SERVICE = registerServiceUuid("180f",
            "org.bluetooth.service.battery_service");
    public static final UUID RUNNING_SPEED_SERVICE = registerServiceUuid("1814",
            "org.bluetooth.service.running_speed_and_cadence");
    public static final UUID CYCLING_SPEED_SERVICE = registerServiceUuid("1816",
            "org.bluetooth.service.cycling_speed_and_cadence");
    public static final UUID CYCLING_POWER_SERVICE = registerServiceUuid("1818",
            "org.bluetooth.service.cycling_power");

    public static final UUID ACCELEROMETER_SERVICE = registerServiceUuid("ffa0",
            "org.bluetooth.service.accelerometer");
    public static final UUID SIMPLE_KEYS_SERVICE = registerServiceUuid("ffe0",
            "org.bluetooth.service.simple_keys");
    public static final UUID KENSINGTON_SERVICE = registerServiceUuid("fff0",
            "org.bluetooth.service.kensington_unknown_service");
    /**
     * Same text-order rule as SERVICE_NAMES: it must be initialized before the
     * registerCharacteristicUuid calls that follow it.
     */
    private static final HashMap<String, String> CHARACTERISTIC_NAMES = new HashMap<>();
    public static final UUID ALERT_CHARACTERISTIC = registerCharacteristicUuid("2a06",
            "org.bluetooth.service.alert");
    public static final UUID CLIENT_CONFIG = registerCharacteristicUuid("2902",
            "org.bluetooth.characteristic.client_config");
    public static final UUID MANUFACTURER_NAME = registerCharacteristicUuid("2a29",
            "org.bluetooth.characteristic.manufacturer_name");
    /**
     * Upper-case codes work: UUID.fromString parses hex in either case and UUID.toString writes
     * lower case, so the key matches lookups made from device UUIDs.
     */
    public static final UUID NEW_ALERT = registerCharacteristicUuid("2A46",
            "org.bluetooth.characteristic.new_alert");
    public static final UUID RSC_MEASUREMENT = registerCharacteristicUuid("2A53",
            "org.bluetooth.characteristic.rsc_measurement");
    public static final UUID CSC_MEASUREMENT = registerCharacteristicUuid("2A5B",
            "org.bluetooth.characteristic.csc_measurement");
    public static final UUID CYCLING_POWER_MEASUREMENT = registerCharacteristicUuid("2A63",
            "org.bluetooth.characteristic.cycling_power_measurement");
    public static final UUID TIME_CHARACTERISTIC = registerCharacteristicUuid("2A2B",
            "org.bluetooth.characteristic.time");

    static {
        // Runs after every field declared above it, so all constants are already set; it names the
        // parseUuid-only constants and can replace names given by registerCharacteristicUuid.
        CHARACTERISTIC_NAMES
                .put(HEART_RATE_MEASUREMENT.toString(), "org.bluetooth.characteristic.heart_rate_measurement");
        CHARACTERISTIC_NAMES
                .put(BODY_SENSOR_LOCATION.toString(), "org.bluetooth.characteristic.body_sensor_location");
        CHARACTERISTIC_NAMES.put(HEART_RATE_CONTROL_POINT.toString(),
                "org.bluetooth.characteristic.heart_rate_control_point");

        CHARACTERISTIC_NAMES.put(BATTERY_LEVEL.toString(), "org.bluetooth.characteristic.battery_level");
        // Replaces the name registered together with CLIENT_CONFIG above, so getUuidName returns
        // this string for descriptor 2902.
        CHARACTERISTIC_NAMES.put(CLIENT_CONFIG.toString(), "C_Stand_client_config");
        // Likewise replaces the name registered with MANUFACTURER_NAME; this one carries the
        // _string suffix.
        CHARACTERISTIC_NAMES.put(MANUFACTURER_NAME.toString(), "org.bluetooth.characteristic.manufacturer_name_string");

        CHARACTERISTIC_NAMES.put(ACCELEROMETER_DATA.toString(), "org.bluetooth.characteristic.accelerometer");

        //@formatter:off
    CHARACTERISTIC_NAMES.put(HEALTH_THERMOMETER_0.toString(), "org.bluetooth.characteristic.health_thermometer_0");
    CHARACTERISTIC_NAMES.put(HEALTH_THERMOMETER_1.toString(), "org.bluetooth.characteristic.health_thermometer_1");
    CHARACTERISTIC_NAMES.put(HEALTH_THERMOMETER_2.toString(), "org.bluetooth.characteristic.health_thermometer_2");
    CHARACTERISTIC_NAMES.put(HEALTH_THERMOMETER_3.toString(), "org.bluetooth.characteristic.health_thermometer_3");
        //@formatter:on

        CHARACTERISTIC_NAMES.put(DEVICE_NAME.toString(), "org.bluetooth.characteristic.device_name");
        CHARACTERISTIC_NAMES.put(APPEARANCE.toString(), "org.bluetooth.characteristic.appearance");
        CHARACTERISTIC_NAMES.put(PERIPHERAL_PRIVACY_FLAG.toString(),
                "org.bluetooth.characteristic.peripheral_privacy_flag");
        CHARACTERISTIC_NAMES.put(RECONNECTION_ADDRESS.toString(),
                "org.bluetooth.characteristic.reconnection_address");
        CHARACTERISTIC_NAMES.put(PERIPHERAL_CONNECTION_PARAMETERS.toString(),
                "org.bluetooth.characteristic.peripheral_preferred_connection_parameters");
        CHARACTERISTIC_NAMES.put(SERVICE_CHANGED.toString(),
                "org.bluetooth.characteristic.service_changed");
        CHARACTERISTIC_NAMES.put(SYSTEM_ID.toString(), "org.bluetooth.characteristic.system_id");
        CHARACTERISTIC_NAMES
                .put(MODEL_NUMBER.toString(), "org.bluetooth.characteristic.model_number_string");
        CHARACTERISTIC_NAMES
                .put(SERIAL_NUMBER.toString(), "org.bluetooth.characteristic.serial_number_string");
        CHARACTERISTIC_NAMES.put(FIRMWARE_REVISION.toString(),
                "org.bluetooth.characteristic.firmware_revision_string");
        CHARACTERISTIC_NAMES.put(HARDWARE_REVISION.toString(),
                "org.bluetooth.characteristic.hardware_revision_string");
        CHARACTERISTIC_NAMES.put(SOFTWARE_REVISION.toString(),
                "org.bluetooth.characteristic.software_revision_string");
        CHARACTERISTIC_NAMES.put(CERTIFICATION_DATA_LIST.toString(),
                "org.bluetooth.characteristic.ieee_11073_20601_regulatory_certification_data_list");
        CHARACTERISTIC_NAMES.put(PNP_ID.toString(), "org.bluetooth.characteristic.pnp_id");

        CHARACTERISTIC_NAMES
                .put(ACCELEROMETER_ENABLE.toString(), "org.bluetooth.characteristic.accelerometer_enable");
        CHARACTERISTIC_NAMES
                .put(ACCELEROMETER_RANGE.toString(), "org.bluetooth.characteristic.accelerometer_range");

        CHARACTERISTIC_NAMES.put(X_COORDINATE.toString(), "org.bluetooth.characteristic.x_coordinate");
        CHARACTERISTIC_NAMES.put(Y_COORDINATE.toString(), "org.bluetooth.characteristic.y_coordinate");
        CHARACTERISTIC_NAMES.put(Z_COORDINATE.toString(), "org.bluetooth.characteristic.z_coordinate");
        CHARACTERISTIC_NAMES.put(KEY_PRESS_STATE.toString(), "org.bluetooth.characteristic.key_press_state");
    }

    /**
     * Device address copied from the TrackSensor; doConnect and shouldRetry resolve it to a
     * BluetoothDevice through the adapter.
     */
    public final String address;
    public BluetoothAdapter adapter;
    Context context;
    /**
     * Operation last started by processNextCommand. GATT callbacks pass their results to it, and
     * pushOperation reads it and its lastTime to decide whether to start the queue.
     */
    SensorOperation currentCommand;
    protected BluetoothDevice device;
    /**
     * Counts operations whose execute could not start a GATT request; stop resets it to 0 and
     * appendStatus shows it.
     */
    public int failedOps;
    public BluetoothGatt gatt;
    public StringBuilder logBuffer;
    /**
     * Nesting depth of processNextCommand, which recurses when an operation throws; every exit
     * path restores the earlier value.
     */
    public int queueDepth = 0;
    /**
     * HTML text built by dumpServices from the connected device's services, characteristics and
     * descriptors.
     */
    public String servicesDump;
    /**
     * Operations waiting behind currentCommand, capacity 256; pushOperation adds to it and
     * processNextCommand takes from it.
     */
    BlockingQueue<SensorOperation> commandQueue = new ArrayBlockingQueue<>(256);
    /**
     * When set, every log message is also shown as a toast and appendStatus reports the mode; the
     * MANUAL_MODE commands toggle it.
     */
    public boolean manualMode;
    public Calendar timestamp;
    /**
     * Last battery level, read by readIntValue as one unsigned byte.
     */
    public int intValue;
    public int lastStatus;
    private String deviceName;
    private String deviceSerial;
    private String hardwareRevision;
    private String softwareRevision;
    private String systemId;
    private String pnpId;
    /**
     * Wall-clock start of the last operation begun by processNextCommand; it stays 0 until the
     * first one starts.
     */
    private long lastOperationTime;
    /**
     * Gates appends to logBuffer; the LOG_ON and LOG_OFF commands toggle it.
     */
    private boolean logEnabled = false;
    private boolean refreshPending;
    /**
     * Non-null only while polling is enabled; setPollingEnabled creates and cancels it.
     */
    private Timer pollTimer;

    /**
     * device is left null here and set by the first doConnect, so until then shouldRetry looks it
     * up from the adapter.
     */
    public BluetoothLeDevice(TrackSensor ts, BluetoothAdapter adapter, SensorHost listener, Context context) {
        super(ts, listener);
        this.logBuffer = new StringBuilder();
        this.context = context;
        this.address = ts.address;
        this.adapter = adapter;
    }

    /**
     * A 4-character code is expanded into the Bluetooth base UUID. For example, "2a37" becomes
     * 00002a37-0000-1000-8000-00805f9b34fb. Any other length must already be a full UUID string,
     * or fromString throws. A hidden (empty) code gives no UUID.
     */
    private static UUID parseUuid(String code) {
        if (code.isEmpty()) return null;
        return code.length() == 4 ?
                UUID.fromString("0000" + code + "-0000-1000-8000-00805f9b34fb") :
                UUID.fromString(code);
    }

    /**
     * Records the name only when a UUID comes back; a later registration or put for the same UUID
     * replaces the earlier name.
     */
    public static UUID registerCharacteristicUuid(String code, String name) {
        UUID result = parseUuid(code);

        if (result != null) CHARACTERISTIC_NAMES.put(result.toString(), name);

        return result;
    }

    public static UUID registerServiceUuid(String code, String name) {
        UUID result = parseUuid(code);

        if (result != null) SERVICE_NAMES.put(result.toString(), name);

        return result;
    }

    /**
     * Called for both reads and notifications. It copies known device-information values into the
     * fields that appendStatus reports, and passes any other UUID only to logCharacteristicValue.
     */
    public void handleCharacteristicValue(BluetoothGattCharacteristic characteristic) {
        if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
            readIntValue(characteristic);
        } else if (DEVICE_NAME.equals(characteristic.getUuid())) {
            // new String(byte[]) decodes with the platform default charset and keeps every byte
            // the device sent.
            deviceName = new String(characteristic.getValue());
        } else if (SERIAL_NUMBER.equals(characteristic.getUuid())) {
            logCharacteristicValue("onDeviceSerialNumberReceived", characteristic);
            deviceSerial = new String(characteristic.getValue());
        } else if (HARDWARE_REVISION.equals(characteristic.getUuid())) {
            logCharacteristicValue("onDeviceHardwareRevisionReceived", characteristic);
            hardwareRevision = new String(characteristic.getValue());
        } else if (SOFTWARE_REVISION.equals(characteristic.getUuid())) {
            logCharacteristicValue("onDeviceSoftwareRevisionReceived", characteristic);
            softwareRevision = new String(characteristic.getValue());
        } else if (SYSTEM_ID.equals(characteristic.getUuid())) {
            logCharacteristicValue("onDeviceSystemIdReceived", characteristic);
            systemId = new String(characteristic.getValue());
        } else if (PNP_ID.equals(characteristic.getUuid())) {
            logCharacteristicValue("onDevicePnpIdReceived", characteristic);
            pnpId = new String(characteristic.getValue());
        } else {
            logCharacteristicValue("onDataReceived_Unknown", characteristic);
        }
    }

    /**
     * Reads the services from gatt and writes them as HTML text into servicesDump. It writes one
     * block per service, then each characteristic's name and UUID, then each descriptor's name,
     * UUID, permissions and value. It always returns true.
     */
    public boolean dumpServices(List<BluetoothGattService> ignored) {
        List<BluetoothGattService> services = gatt.getServices();
        Map<String, Map> servicesMap = new LinkedHashMap<>();
        final StringBuilder buffer = new StringBuilder();
        if (services != null) {
            for (BluetoothGattService service : services) {
                UUID su = service.getUuid();
                // Services missing from SERVICE_NAMES print as name=null; characteristics and
                // descriptors are named through getUuidName, so unknown ones print null as well.
                String rsn = su == null ? null : SERVICE_NAMES.get(su.toString());
                buffer.append("service ").append("\tname=" + rsn).append("<br/>");
                buffer.append("\tuuid='" + service.getUuid());
                HtmlBuilder.appendBreak(buffer, false);
                Map<String, Object> characteristicMap = new LinkedHashMap<>();
                servicesMap.put(rsn, characteristicMap);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    String characteristicName = getUuidName(characteristic.getUuid());

                    buffer.append("\t\tcharacteristic");
                    HtmlBuilder.appendBreak(buffer, false);
                    buffer.append("\t\tname=" + characteristicName);
                    HtmlBuilder.appendBreak(buffer, false);
                    buffer.append("\t\tuuid=" + characteristic.getUuid());
                    HtmlBuilder.appendBreak(buffer, false);

                    List<String> descriptorList = new ArrayList<>();
                    characteristicMap.put(characteristicName, descriptorList);
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        String descriptorName = getUuidName(descriptor.getUuid());
                        buffer.append("\t\t\tdescriptor");
                        HtmlBuilder.appendBreak(buffer, false);
                        buffer.append("\t\t\tname=" + descriptorName);
                        HtmlBuilder.appendBreak(buffer, false);
                        buffer.append("\t\t\tuuid=" + descriptor.getUuid());
                        HtmlBuilder.appendBreak(buffer, false);
                        // Arrays.toString prints the cached descriptor value, or null when none
                        // has been read or set.
                        buffer.append("\t\t\tpermissions=" + descriptor.getPermissions() + ", value=" + Arrays.toString(descriptor.getValue()));
                        descriptorList.add(descriptorName);
                        HtmlBuilder.appendBreak(buffer, false);
                    }
                }
                HtmlBuilder.appendBreak(buffer, false);
                HtmlBuilder.appendBreak(buffer, false);
            }
        }
        // Replaced whole on each call, so it holds only the latest dump.
        servicesDump = buffer.toString();
        return true;
    }

    /**
     * Adds Bluetooth details after the base status: manual mode, device class, bond state (-1 when
     * no device can be found), last operation time and failure count. It then adds the
     * device-information strings cached by handleCharacteristicValue, which show as null until
     * read.
     */
    @Override
    public void appendStatus(StringBuilder builder, String p, String s, boolean noDebug, boolean empty) {
        super.appendStatus(builder, p, s, noDebug, empty);
        // Falls back to an adapter lookup, so these details can be shown before the first connect.
        BluetoothDevice dev = shouldRetry();

        if (manualMode) HtmlBuilder.appendPair("Manual Mode", "ON", p, s, builder, noDebug);
        if (dev != null && dev.getBluetoothClass() != null) {
            HtmlBuilder.appendPair("BT Device class", dev.getBluetoothClass().getMajorDeviceClass() + " " + dev.getBluetoothClass()
                    .getDeviceClass(), p, s, builder, noDebug);
        }
        HtmlBuilder.appendPair("BT Bond", String.valueOf(dev != null ? dev.getBondState() : -1), p, s, builder, noDebug);
        // With no operation yet, lastOperationTime is 0 and this shows the epoch start.
        HtmlBuilder.appendPair("Last operation", TimeFormat.formatDateMedium(new Date(lastOperationTime)), p, s, builder, noDebug);
        HtmlBuilder.appendPair("Failed Ops", String.valueOf(failedOps), p, s, builder, noDebug);

        HtmlBuilder.appendPair("Manual mode", String.valueOf(manualMode), p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device name", deviceName, p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device serial", deviceSerial, p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device HW rev", hardwareRevision, p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device SW rev", softwareRevision, p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device SysId", systemId, p, s, builder, noDebug);
        HtmlBuilder.appendPair("Device PnpId", pnpId, p, s, builder, noDebug);
    }

    /**
     * Discards the text logged so far, along with the base reset.
     */
    @Override
    public final synchronized void reset() {
        super.reset();
        logBuffer = new StringBuilder();
    }

    /**
     * Does nothing when Bluetooth is off or there is no adapter. Otherwise it resolves the
     * address, marks the sensor CONNECTING and closes any earlier connection. It then opens a GATT
     * link, or disconnects when canConnectDevice refuses. Any exception, such as getRemoteDevice
     * rejecting a malformed address, ends in updateWaitingState.
     */
    @Override
    public final void doConnect() {
        log("coIn");
        boolean btAvailable = adapter != null && adapter.isEnabled();
        if (!btAvailable) {
            return;
        }

        try {
            device = adapter.getRemoteDevice(address);

            final BluetoothDevice dev = device;

            setState(SensorState.CONNECTING);
            // An old connection is closed first; the 2-second sleep then blocks the caller before
            // connecting again, and an interrupt just cuts the wait short.
            if (gatt != null) {
                closeGatt();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
            }

            if (gatt == null) {
                if (canConnectDevice(dev)) {
                    // autoConnect is false, so the stack makes a direct connection attempt; the
                    // results arrive in the callback returned by getGattCallback.
                    gatt = dev.connectGatt(context, false, getGattCallback());

                    if (refreshPending) {
                        refreshPending = false;
                        refreshGattCache(gatt);
                    }
                } else {
                    disconnect();
                }
            } else {
                if (canConnectDevice(dev)) {
                    if (refreshPending) {
                        refreshPending = false;
                        refreshGattCache(gatt);
                    }
                    gatt.connect();

                } else {
                    disconnect();
                }
            }
        } catch (Exception e) {
            // A failed connect shows a toast only when the listener allows connection toasts.
            if (listener.isConnectionToastEnabled()) Toaster.postToast("Conn stop " + e.getMessage());
            updateWaitingState();
        }
    }

    /**
     * Drops currentCommand and every queued operation without running them; drainTo moves them
     * into a throwaway list.
     */
    public final void clearCommandQueue() {
        currentCommand = null;
        try {
            commandQueue.drainTo(new ArrayList<SensorOperation>());
        } catch (Exception e) {
            Logs.logException(TAG8, e);
        }
    }

    /**
     * Releases the GATT client, then requests a disconnect. Each call has its own try, so a
     * failure in one still lets the other run and gatt is always set to null. A null gatt returns
     * at once.
     */
    public final void closeGatt() {
        if (gatt == null) {
            return;
        }

        try {
            gatt.close();
        } catch (Exception e) {
            Logs.logFormattedError(TAG8, "resetGatt close %s", e, new Object[]{config.getId()});
        }
        try {
            gatt.disconnect();
        } catch (Exception e) {
            Logs.logFormattedError(TAG8, "resetGatt disconnect %s", e, new Object[]{config.getId()});
        }
        gatt = null;
    }

    /**
     * Starts an asynchronous write of the value already set on cc. A true result only means the
     * request was accepted; the outcome comes back through onCharacteristicWrite.
     */
    public final boolean writeCharacteristic(final BluetoothGattCharacteristic cc) {
        if (cc == null) {
            return false;
        }
        boolean res = gatt.writeCharacteristic(cc);
        log("cW0 (" + res + ") " + getCharacteristicName(cc));

        return res;
    }

    /**
     * Runs once the services are known. The queue is cleared first so operations left from an
     * earlier connection do not run on this one; then the sensor is marked connected.
     */
    @SuppressLint("NewApi")
    public synchronized void onServicesReady() {
        clearCommandQueue();
        onConnected();
    }

    /**
     * Reads the stored alarm string for slot i of this sensor under the key alarm.<i>.<id>. For
     * example, slot 2 of a sensor with id hr1 uses alarm.2.hr1. Returns null when unset.
     */
    public String getAlarmSetting(int i) {
        return AppSettings.getPreferences().getString("alarm." + i + "." + config.getId(), null);
    }

    /**
     * CRC-8 with the reflected polynomial 0x8C, starting from 0.
     */
    public static int computeChecksum(byte[] buffer) {
        // Worked example: the single byte 0x01 gives 0x5E, and an empty buffer returns 0. For each
        // of a byte's 8 bits, crc shifts right and is XORed with 0x8C when the low bit of the old
        // crc XOR the data byte was 1.
        byte crc = 0;

        int len = buffer.length;
        int pos = 0;

        while (len-- > 0) {
            byte extract = buffer[pos++];
            byte tempI = 8;

            do {
                byte mix;
                {
                    // Both values are masked to 0..255 so the right shifts are unsigned and no
                    // sign bits come in from the byte type.
                    int cc = (crc & 0xff);
                    int bb = (extract & 0xff);

                    crc = (byte) (cc >>> 1);

                    // mix is the low bit of the old crc XOR the current data bit, taken before the
                    // shift.
                    mix = (byte) (((byte) (cc ^ bb) & 0xff) & 1);

                }

                if (mix != 0) {
                    crc = (byte) ((crc & 0xff) ^ 0x8c);
                }

                extract = (byte) (((extract & 0xff) >>> 1));
            } while (--tempI != 0);
        }

        // Masked so the signed byte comes back as 0..255.
        return crc & 0xff;
    }

    @Override
    public final ConnectionType getConnectionType() {
        return ConnectionType.BTLE;
    }

    /**
     * Returns the registered name, else the raw UUID string, so log lines always get a label; the
     * result is null only for a null characteristic.
     */
    public static String getCharacteristicName(BluetoothGattCharacteristic cc) {
        if (cc == null) {
            return null;
        }
        String name = getUuidName(cc.getUuid());

        if (name != null) {
            return name;
        }

        return cc.getUuid().toString();
    }

    /**
     * Only CHARACTERISTIC_NAMES is searched, so a service UUID gives null here unless it is also
     * registered as a characteristic.
     */
    public static String getUuidName(UUID id) {
        if (id == null) {
            return null;
        }

        return CHARACTERISTIC_NAMES.get(id.toString());
    }

    public final boolean isSystemNotificationEnabled() {
        // Per-sensor flag stored under <id>.system_notification. It defaults to true when unset,
        // and release removes the key, so reads go back to that default.
        return AppSettings.getBoolean2(config.getId() + ".system_notification", true);
    }

    public final void setSystemNotificationEnabled(boolean enabled) {
        AppSettings.putBoolean(config.getId() + ".system_notification", enabled);
    }

    public final void logCharacteristicValue(final String action, BluetoothGattCharacteristic cc) {
        final byte[] value = cc.getValue();
    }

    /**
     * The value must hold at least one byte: getIntValue returns null when offset 0 is past the
     * end, and unboxing null into int throws. A valid read gives 0..255.
     */
    public void readIntValue(BluetoothGattCharacteristic ca) {
        intValue = ca.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    }

    /**
     * Appends [s], to logBuffer only while logging is on; for example, log("cR0 (true) x") adds
     * [cR0 (true) x],. In manual mode the same text is also toasted.
     */
    public final void log(String s) {
        if (this.logBuffer != null && logEnabled) {
            logBuffer.append("[").append(s).append("],");
        }
        if (manualMode) {
            Toaster.postToast(s);
        }
    }

    public final void requestDisconnect() {
        disconnect();
    }

    /**
     * Sets CONNECTED only once; further calls while already connected do not call setState again.
     */
    public void onConnected() {
        if (SensorState.CONNECTED.equals(state)) {
            return;
        }

        setState(SensorState.CONNECTED);
    }

    /**
     * Subclasses return the callback handed to connectGatt; its GATT events drive the command
     * queue.
     */
    public abstract BluetoothGattCallback getGattCallback();

    /**
     * Hook checked by doConnect before connecting; false makes doConnect disconnect instead. This
     * class accepts every device.
     */
    public boolean canConnectDevice(BluetoothDevice device) {
        return true;
    }

    /**
     * Takes the next queued operation and runs it. execute usually only starts an asynchronous
     * GATT request, so the queue moves on when the matching callback calls this method again.
     * Operations that fail to start call it themselves. With an empty queue, currentCommand
     * becomes null so the next pushOperation restarts the queue.
     */
    public final synchronized void processNextCommand() {
        queueDepth++;
        try {
            SensorOperation cmd = commandQueue.poll();

            if (cmd != null) {
                currentCommand = cmd;

                // The same timestamp is stored on the operation so pushOperation can measure how
                // long it has been running.
                lastOperationTime = System.currentTimeMillis();
                cmd.lastTime = lastOperationTime;

                try {
                    cmd.execute();
                } catch (Exception e) {
                    // An operation that throws is skipped and the next one runs at once,
                    // recursively; queueDepth shows the nesting.
                    processNextCommand();
                }
            } else {
                currentCommand = null;
            }
        } catch (Exception e) {
        }
        queueDepth--;
    }

    public void onPoll() {

    }

    @Override
    public final synchronized void pushOperation(final SensorOperation e) {
        if (e == null) {
            return;
        }

        SensorOperation cc = currentCommand;

        // A command running for more than 4 seconds is treated as stuck
        boolean stuck = cc != null && (System.currentTimeMillis() - cc.lastTime) > 4000;

        try {
            // add throws IllegalStateException when all 256 slots are full.
            commandQueue.add(e);
        } catch (IllegalStateException ex) {
            Toaster.postToast("FULL QUEUE!!");
            Logs.logException(TAG8, ex);
            // On overflow everything queued is dropped, e included, and currentCommand becomes
            // null, so the call below finds nothing to run.
            clearCommandQueue();
        }

        // stuck was measured before the add, from the running operation's lastTime. For example,
        // an operation started 5000 ms earlier counts as stuck, so the next one starts without
        // waiting for its callback.
        if (currentCommand == null || stuck) {
            processNextCommand();
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh() to clear the cached services.
     */
    private boolean refreshGattCache(BluetoothGatt target) {
        // Any lookup or call failure is logged with the sensor id and gives false.
        try {
            Method localMethod = target.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(target);
            }
        } catch (Exception e) {
            Logs.logFormattedError(TAG8, "refreshDeviceCache %s failed", e, new Object[]{config.getId()});
        }
        return false;
    }

    /**
     * Enabling while a timer exists, or disabling while none exists, does nothing. The first
     * onPoll runs 5 seconds after enabling and then every 5 seconds, on the Timer's own background
     * thread rather than the caller's.
     */
    public final synchronized void setPollingEnabled(boolean enabled) {
        if (enabled) {
            if (pollTimer == null) {
                pollTimer = new Timer();
                pollTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        onPoll();
                    }
                }, 5000, 5000);
            }
        } else {
            if (pollTimer != null) {
                // cancel stops future runs and purge drops the cancelled task. A cancelled Timer
                // cannot schedule again, so the null lets a later enable create a fresh one.
                pollTimer.cancel();
                pollTimer.purge();
                pollTimer = null;
            }
        }
    }

    /**
     * Marks the sensor ACTIVE and starts the 5-second poll.
     */
    @Override
    public void activate() {
        setState(SensorState.ACTIVE);
        setPollingEnabled(true);
    }

    /**
     * Stops polling before handing over to the base connectIfActive.
     */
    @Override
    public void deactivate() {
        setPollingEnabled(false);
        connectIfActive();
    }

    /**
     * Pending operations are dropped before the GATT link is closed, so nothing queued runs
     * against the closed connection; the waiting state is updated last.
     */
    protected final void abortAll() {
        clearCommandQueue();
        closeGatt();
        updateWaitingState();
    }

    /**
     * Returns the cached device, or resolves the address through the adapter without caching the
     * result. Any exception, including one from a null adapter, gives null.
     */
    private BluetoothDevice shouldRetry() {
        if (device != null) {
            return device;
        }
        try {
            return adapter.getRemoteDevice(address);
        } catch (Exception ee) {
        }

        return null;
    }

    /**
     * NO when there is no adapter or no resolved device yet, otherwise DISCONNECTED.
     */
    @Override
    public final SensorState initialState() {
        if (adapter == null || device == null) {
            return SensorState.NO;
        }
        return SensorState.DISCONNECTED;
    }

    /**
     * Calls removeBond by reflection. Errors are ignored and the result is always false, so
     * callers cannot tell whether it worked.
     */
    private boolean removeBond() {
        BluetoothDevice dev = shouldRetry();
        if (dev == null) {
            return false;
        }
        try {
            Method localMethod = dev.getClass().getMethod("removeBond");
            if (localMethod != null) {
                localMethod.invoke(dev);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Accepts a pending pairing request. It is tried only on KitKat and later, where the platform
     * result is returned; older versions and any exception give false.
     */
    public final boolean confirmPairing() {
        log("bPaCr");
        BluetoothDevice dev = shouldRetry();
        if (dev == null) {
            return false;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean res = dev.setPairingConfirmation(true);
                return res;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * From KitKat on, the public createBond result is returned. Before that the method is called
     * by reflection and false is returned whatever happens; exceptions also give false.
     */
    public final boolean createBond() {
        log("bbCr");
        BluetoothDevice dev = shouldRetry();
        if (dev == null) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                boolean res = dev.createBond();
                return res;
            } else {
                Method localMethod = dev.getClass().getMethod("createBond");
                if (localMethod != null) {
                    localMethod.invoke(dev);
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Calls cancelBondProcess by reflection; it always returns false.
     */
    public final boolean cancelBond() {
        log("bbCa");
        BluetoothDevice dev = shouldRetry();
        if (dev == null) {
            return false;
        }
        try {
            Method localMethod = dev.getClass().getMethod("cancelBondProcess");
            if (localMethod != null) {
                localMethod.invoke(dev);
            }
        } catch (Exception localException) {
        }

        return false;
    }

    /**
     * Clears the failure count and closes the GATT link after the base stop.
     */
    @Override
    public synchronized void stop() {
        super.stop();
        failedOps = 0;
        closeGatt();
    }

    /**
     * Adds the bond state, or 0 when no device has been resolved yet.
     */
    @Override
    public final String getDebugInfo() {
        return super.getDebugInfo() + ", b=" + (device != null ? device.getBondState() : "0");
    }

    /**
     * Adds the Bluetooth maintenance commands to the base list in the order shown; createOperation
     * below handles each of them.
     */
    @Override
    public List<BtleCommand> getOperations() {
        final List<BtleCommand> commands = super.getOperations();

        commands.add(BtleCommand.PAIRING_CONFIRMATION);
        commands.add(BtleCommand.BIND_CREATE);
        commands.add(BtleCommand.BIND_REMOVE);
        commands.add(BtleCommand.BIND_CANCEL);
        commands.add(BtleCommand.MANUAL_MODE_ON);
        commands.add(BtleCommand.MANUAL_MODE_OFF);
        commands.add(BtleCommand.CONNECT);
        commands.add(BtleCommand.DISCONNECT);

        commands.add(BtleCommand.ADAPTER_ON);
        commands.add(BtleCommand.ADAPTER_OFF);
        commands.add(BtleCommand.ADAPTER_RESET);
        commands.add(BtleCommand.LOG_ON);
        commands.add(BtleCommand.LOG_OFF);

        return commands;
    }

    /**
     * Each command added in getOperations is carried out at once on the calling thread and returns
     * null, so none of them enters the command queue. Any other command goes to the base class.
     * CONNECT and ADAPTER_RESET can block for seconds.
     */
    @Override
    public SensorOperation createOperation(final BtleCommand cc) {
        if (BtleCommand.PAIRING_CONFIRMATION.equals(cc)) {
            confirmPairing();
            return null;
        }
        if (BtleCommand.BIND_CREATE.equals(cc)) {
            createBond();
            return null;
        }
        if (BtleCommand.BIND_REMOVE.equals(cc)) {
            removeBond();
            return null;
        }
        if (BtleCommand.BIND_CANCEL.equals(cc)) {
            cancelBond();
            return null;
        }
        if (BtleCommand.DISCONNECT.equals(cc)) {
            disconnect();
            return null;
        }
        if (BtleCommand.CONNECT.equals(cc)) {
            doConnect();
            return null;
        }
        if (BtleCommand.ADAPTER_ON.equals(cc)) {
            adapter.enable();
            return null;
        }
        if (BtleCommand.ADAPTER_OFF.equals(cc)) {
            adapter.disable();
            return null;
        }
        // Turns the adapter off and waits up to 10 one-second polls for STATE_OFF. It then turns
        // the adapter on and waits up to 10 more for STATE_ON, so the call can block for about 20
        // seconds. It carries on even if a state is never reached.
        if (BtleCommand.ADAPTER_RESET.equals(cc)) {
            adapter.disable();
            for (int i = 0; i < 10; i++) {
                if (adapter.getState() != BluetoothAdapter.STATE_OFF) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException localInterruptedException) {
                        localInterruptedException.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            adapter.enable();
            for (int i = 0; i < 10; i++) {
                if (adapter.getState() != BluetoothAdapter.STATE_ON) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException localInterruptedException) {
                        localInterruptedException.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            return null;
        }
        if (BtleCommand.MANUAL_MODE_ON.equals(cc)) {
            manualMode = true;
            return null;
        }
        if (BtleCommand.MANUAL_MODE_OFF.equals(cc)) {
            manualMode = false;
            return null;
        }
        if (BtleCommand.LOG_ON.equals(cc)) {
            logEnabled = true;
            return null;
        }
        if (BtleCommand.LOG_OFF.equals(cc)) {
            logEnabled = false;
            return null;
        }
        return super.createOperation(cc);
    }

    @Override
    public void release() {
        super.release();
        AppSettings.remove(config.getId() + ".system_notification");
    }


    /**
     * Status 5 always starts bonding; insufficient encryption starts bonding only when the device
     * is not already bonded. Any other error status is only passed through here without action.
     */
    public void onCharacteristicWriteError(BluetoothGattCharacteristic ca, int status) {
        if (status == 5) {
            log("cW1 (" + status + ") " + getCharacteristicName(ca) + "-> GIA!!");
            createBond();
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {
            log("cW1 (" + status + ") " + getCharacteristicName(ca) + "-> GIE!!");
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return;
            }
            createBond();
        }
    }


    /**
     * Toasts the sensor id and status code when connection toasts are enabled, then disconnects
     * through the base class.
     */
    public final void onConnectionLost(int status) {
        if (listener.isConnectionToastEnabled())
            Toaster.postToast("Sensor connection " + config.getId() + " closed. Reasons #" + status);

        disconnect();
    }

    @Override
    public boolean isConnected() {
        return state.connected;
    }

    @Override
    public int getUpdateIntervalMillis() {
        return 1000;
    }

    @Override
    public final boolean isRunnable() {
        return true;
    }


    /**
     * Queued pause between GATT operations; it completes itself instead of waiting for a callback.
     */
    public final class DelayCommand extends SensorOperation {
        int delayMillis = 500;

        public DelayCommand(int delayMillis) {
            this.delayMillis = delayMillis;
        }

        @Override
        public final void execute() {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException localInterruptedException) {
            }

            onData(0, null);

            processNextCommand();
        }
    }


    /**
     * Turns notifications or indications for one characteristic on or off: first the local
     * setCharacteristicNotification, then a write of the client configuration descriptor. On
     * success the queue moves on from onDescriptorWrite; every failure path counts the failure and
     * advances at once.
     */
    public class NotifyCommand extends SensorOperation {
        private BluetoothGattCharacteristic characteristic;
        private boolean enable;
        private boolean indicate;

        public NotifyCommand(BluetoothGattCharacteristic characteristic, boolean enable, boolean indicate) {
            this.characteristic = characteristic;
            this.enable = enable;
            this.indicate = indicate;
        }

        @Override
        public final void execute() {
            BluetoothLeDevice device = BluetoothLeDevice.this;
            BluetoothGattCharacteristic characteristic = this.characteristic;
            boolean enable = this.enable;
            boolean indicate = this.indicate;

            boolean result;

            if (device.adapter == null || device.gatt == null) {
                result = false;
            } else if (characteristic == null) {
                result = false;
            } else {
                // This registers locally only; the device sends nothing until the descriptor write
                // below reaches it.
                boolean res = device.gatt.setCharacteristicNotification(characteristic, enable);

                device.log("dW0 (" + res + ") " + getCharacteristicName(characteristic));

                // indicate forces the descriptor step even when the local registration was
                // refused.
                if (res || indicate) {
                    BluetoothGattDescriptor desc = null;
                    // o is true for the listed measurement and key UUIDs, which then pass the
                    // property check below whatever their properties are.
                    boolean o = (BluetoothLeDevice.HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) ||
                            (BluetoothLeDevice.CSC_MEASUREMENT.equals(characteristic.getUuid())) ||
                            (BluetoothLeDevice.CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) ||
                            BluetoothLeDevice.RSC_MEASUREMENT.equals(characteristic.getUuid()) ||
                            BluetoothLeDevice.KEY_PRESS_STATE.equals(characteristic.getUuid()) ||
                            (BluetoothLeDevice.ACCELEROMETER_DATA.equals(characteristic.getUuid()));

                    desc = characteristic.getDescriptor(BluetoothLeDevice.CLIENT_CONFIG);
                    // The descriptor is written only when it exists and either the properties
                    // equal exactly 32 or 16 as whole values, or o or indicate holds; otherwise
                    // the command fails.
                    if (desc == null || !(
                            characteristic.getProperties() == 32 || characteristic.getProperties() == 16 || o || indicate)) {
                        result = false;
                    } else {
                        int props = characteristic.getProperties();
                        // Indication is chosen only when the characteristic supports indicate but
                        // not notify; a characteristic with both flags set gets notification.
                        byte[] on = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                                && (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                        // Disabling writes the same disable value whichever mode was enabled.
                        desc.setValue(enable ? on : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        // true here only means the stack accepted the write; the result arrives in
                        // onDescriptorWrite.
                        result = device.gatt.writeDescriptor(desc);
                    }
                } else {
                    result = false;
                }
            }
            if (!result) {
                device.failedOps++;
                processNextCommand();
            }
        }

        @Override
        public void onData(int status, byte[] data) {
            super.onData(status, data);
        }

        @Override
        public String toString() {
            return "CSO[" + getCharacteristicName(characteristic) + "]";
        }
    }

    /**
     * Sets the given bytes on the characteristic and writes them. The queue moves on from
     * onCharacteristicWrite, or at once when writeCharacteristic refuses the request.
     */
    public class WriteCommand extends SensorOperation {
        private BluetoothGattCharacteristic characteristic;
        private byte[] value;


        public WriteCommand(BluetoothGattCharacteristic characteristic, byte[] params) {
            this.characteristic = characteristic;
            this.value = params;
        }

        @Override
        public final void execute() {
            // The value is stored in the characteristic object just before writing, replacing
            // whatever value it held.
            characteristic.setValue(value);

            if (!writeCharacteristic(characteristic)) {
                failedOps++;

                processNextCommand();
            }
        }

        @Override
        public void onData(int status, byte[] data) {
        }

        @Override
        public String toString() {
            return "CWO[" + getCharacteristicName(characteristic) + "]";
        }
    }

    /**
     * Requests a read of one characteristic. onCharacteristicRead hands the value to
     * handleCharacteristicValue and the running operation, then advances the queue. A null
     * characteristic or a refused request counts a failure and advances at once.
     */
    public class ReadCommand extends SensorOperation {
        private final BluetoothGattCharacteristic characteristic;

        public ReadCommand(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        public final void execute() {
            BluetoothLeDevice dev = BluetoothLeDevice.this;
            BluetoothGattCharacteristic cc = characteristic;
            boolean result = false;
            if (cc != null) {
                boolean res = dev.gatt.readCharacteristic(cc);
                dev.log("cR0 (" + res + ") " + getCharacteristicName(cc));

                result = res;
            }

            if (!result) {
                failedOps++;
                processNextCommand();
            }
        }


        @Override
        public void onData(int status, byte[] data) {
        }

        @Override
        public String toString() {
            return "CRO[" + getCharacteristicName(characteristic) + "]";
        }
    }


    /**
     * Turns GATT events into queue steps. Read, write and descriptor-write results go to
     * currentCommand and then start the next operation, while connection and discovery events lead
     * to onServicesReady or a disconnect.
     */
    public final class GattCallbacks extends BluetoothGattCallback {
        boolean serviceDiscovered = false;

        /**
         * Notifications update the cached values but do not advance the queue, since no queued
         * operation is waiting on them.
         */
        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            log("cC1 (_) " + getCharacteristicName(characteristic));
            handleCharacteristicValue(characteristic);
        }

        /**
         * The value is handled even when status reports a failure. The current operation then gets
         * the status and bytes, and the queue moves on.
         */
        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            log("cR1 (" + status + ") " + getCharacteristicName(characteristic));
            handleCharacteristicValue(characteristic);
            if (currentCommand != null) {
                byte[] result = characteristic.getValue();
                currentCommand.onData(status, result);
            }
            processNextCommand();
        }

        /**
         * A non-zero status first goes to onCharacteristicWriteError, which may start bonding.
         * Only then is the current operation told and the queue advanced.
         */
        @Override
        @SuppressLint("NewApi")
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                int status) {
            log("cW1 (" + status + ") " + getCharacteristicName(characteristic));

            if (status != 0) onCharacteristicWriteError(characteristic, status);

            if (currentCommand != null) {
                currentCommand.onData(status, null);
            }

            processNextCommand();
        }

        /**
         * On connect, it either reuses services the stack already holds or starts discovery, which
         * onServicesDiscovered continues. On disconnect the status goes to onConnectionLost; other
         * states are only logged.
         */
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log("cSC (" + status + ") ->" + newState);

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothLeDevice device = BluetoothLeDevice.this;
                List<BluetoothGattService> services = gatt.getServices();

                // Skip discovery when the services are already known
                if (services != null && !services.isEmpty()) {
                    // dumpServices always returns true, so this branch always leads to
                    // onServicesReady.
                    if (dumpServices(device.gatt.getServices())) {
                        device.onServicesReady();
                        return;
                    }
                }
                gatt.discoverServices();

                return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onConnectionLost(status);
            }
        }

        @Override
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log("dR1 (" + status + ") " + getUuidName(descriptor.getUuid()));
            super.onDescriptorRead(gatt, descriptor, status);

        }

        /**
         * Logs the owning characteristic's name, not the descriptor's. This completes a
         * NotifyCommand: the operation gets the status and the queue advances.
         */
        @Override
        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            log("dW1 (" + status + ") " + getUuidName(descriptor.getCharacteristic().getUuid()));
            super.onDescriptorWrite(gatt, descriptor, status);

            if (currentCommand != null) {
                currentCommand.onData(status, null);
            }
            processNextCommand();

        }

        /**
         * Only logged; it neither informs currentCommand nor advances the queue.
         */
        @Override
        public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            log("rWC1 (" + status + ")");

        }


        /**
         * On success the services are dumped and onServicesReady runs, returning before
         * updateWaitingState. On failure, pairing is confirmed for the listed statuses, the status
         * is toasted if allowed, and the waiting state is updated.
         */
        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            log("sD1 (" + status + ")");

            if (status == BluetoothGatt.GATT_SUCCESS) {
                serviceDiscovered = true;

                if (dumpServices(BluetoothLeDevice.this.gatt.getServices())) {
                    onServicesReady();
                    return;
                }
            } else {
                // Authentication failures: confirm pairing
                if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
                        || status == 137) {
                    confirmPairing();
                }
                if (listener.isConnectionToastEnabled())
                    Toaster.postToast("Sensor connection " + config.getId() + " failed. Reasons=" + status);
            }
            updateWaitingState();
        }
    }


}
