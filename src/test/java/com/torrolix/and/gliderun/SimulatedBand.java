package com.torrolix.and.gliderun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;
import com.torrolix.and.gliderun.domain.service.ble.BluetoothLeDevice;
import com.torrolix.and.gliderun.domain.service.ble.GetFitDevice;
import com.torrolix.and.gliderun.domain.service.sensor.ConnectionType;
import com.torrolix.and.service.binding.ServiceBinder;
import com.torrolix.and.util.AppSettings;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GetFit band on Robolectric's Bluetooth shadows, as a phone that has paired it holds it:
 * Bluetooth LE on, the band bonded, and the app knowing it as a GetFit band. SensorService
 * registers it when it starts and opens a GATT connection, whose band side the test plays.
 * Or only nearby, for a scan to find.
 */
public final class SimulatedBand {
    public static final String ADDRESS = "C0:11:22:33:44:55";
    public static final String ID = TrackSensor.createId(ConnectionType.BTLE, ADDRESS);

    public final BluetoothDevice device;
    public BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic properties;
    /** What the app has written to the band's characteristics, in order. */
    public final List<String> written = new CopyOnWriteArrayList<>();

    private SimulatedBand(BluetoothDevice device) {
        this.device = device;
    }

    /** Before the app's services start (AndroidHost.install): Bluetooth LE on, the band in reach. */
    public static SimulatedBand nearby() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        return new SimulatedBand(device);
    }

    /** Before the app's services start (AndroidHost.install). */
    public static SimulatedBand paired() {
        SimulatedBand band = nearby();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(band.device));
        AppSettings.putString("sensor.known.ids", ID + ",");
        AppSettings.putString(ID + ".name", "GetFit");
        return band;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits for the GATT connection the app opens to the band. */
    public BluetoothGatt awaitConnection() throws Exception {
        waitFor("the band's GATT connection", () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        return gatt;
    }

    /**
     * Answers the connection as the band: connected, offering GetFit's main service with its
     * control (written) and properties (notifying) characteristics, and the device name.
     */
    public void acceptConnection() throws Exception {
        awaitConnection();
        BluetoothGattService main = new BluetoothGattService(GetFitDevice.MAIN_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        main.addCharacteristic(new BluetoothGattCharacteristic(GetFitDevice.CONTROL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        properties = new BluetoothGattCharacteristic(GetFitDevice.PROPERTIES_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        properties.addDescriptor(new BluetoothGattDescriptor(BluetoothLeDevice.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        main.addCharacteristic(properties);
        shadowOf(gatt).addDiscoverableService(main);
        BluetoothGattService access = new BluetoothGattService(BluetoothLeDevice.GENERIC_ACCESS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLeDevice.DEVICE_NAME, BluetoothGattCharacteristic.PROPERTY_READ, 0));
        shadowOf(gatt).addDiscoverableService(access);
        shadowOf(gatt).allowCharacteristicNotification(properties);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written.add(new String(characteristic.getValue()));
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** The band's heart-rate report (event 254) on its properties characteristic. */
    public void sendHeartRate(int bpm) {
        properties.setValue(new byte[] {(byte) 254, (byte) bpm});
        app.onCharacteristicChanged(gatt, properties);
    }

    /** SensorService as the app's screens bind it. */
    public static SensorService sensorService() throws Exception {
        ServiceBinder<SensorService> binder = new ServiceBinder<>(SensorService.class, RuntimeEnvironment.getApplication());
        waitFor("SensorService", () -> binder.service != null);
        return binder.service;
    }
}
