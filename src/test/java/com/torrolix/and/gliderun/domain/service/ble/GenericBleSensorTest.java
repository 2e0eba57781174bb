package com.torrolix.and.gliderun.domain.service.ble;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.torrolix.and.gliderun.domain.entity.TrackSensor;
import com.torrolix.and.gliderun.domain.service.SensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A Bluetooth cycling speed and cadence sensor's wheel packets, parsed by the generic BLE sensor
 * and handed to SensorService: the first packet only sets the counters, later ones give the
 * revolutions since the last packet and the wheel cadence over the packet's event time (1/1024 s).
 * A cadence sensor's crank-only packets, and a foot pod's packets with the total distance.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericBleSensorTest {
    private static BluetoothGattCharacteristic wheelPacket(int revolutions, int eventTime) {
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(BluetoothLeDevice.CSC_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        packet.setValue(new byte[] {1, (byte) revolutions, (byte) (revolutions >> 8), (byte) (revolutions >> 16), (byte) (revolutions >> 24),
                (byte) eventTime, (byte) (eventTime >> 8)});
        return packet;
    }

    private static BluetoothGattCharacteristic packet(UUID uuid, int... bytes) {
        BluetoothGattCharacteristic packet = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        packet.setValue(value);
        return packet;
    }

    @Test
    public void wheelPacketsGiveRevolutionsAndCadence() {
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
        SensorService service = controller.get();
        final List<Integer> wheelRevolutions = new ArrayList<>();
        service.addProgressListener((crank, wheel) -> wheelRevolutions.add(wheel));
        TrackSensor config = new TrackSensor();
        config.address = "00:11:22:33:44:55";
        GenericBleSensor sensor = new GenericBleSensor(config, null, service, service);

        sensor.handleCharacteristicValue(wheelPacket(100, 1000));
        // 3 revolutions in 2048/1024 = 2 s: 90 rpm.
        sensor.handleCharacteristicValue(wheelPacket(103, 3048));
        assertEquals(90, service.getWheelCadence(), 0);
        // A counter that went back (the sensor was reset) adds nothing.
        sensor.handleCharacteristicValue(wheelPacket(5, 4072));

        assertEquals(List.of(0, 3, 0), wheelRevolutions);
        assertEquals(0, sensor.getWheelCadence(), 0);
        controller.destroy();
    }

    @Test
    public void crankOnlyPacketsGiveRevolutionsAndCadence() {
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
        SensorService service = controller.get();
        final List<Integer> crankRevolutions = new ArrayList<>();
        service.addProgressListener((crank, wheel) -> crankRevolutions.add(crank));
        GenericBleSensor sensor = new GenericBleSensor(new TrackSensor(), null, service, service);

        // Flags 2: the crank revolutions and event time follow the flags.
        sensor.handleCharacteristicValue(packet(BluetoothLeDevice.CSC_MEASUREMENT, 2, 50, 0, 0xe8, 0x03));
        // 2 revolutions in 1024/1024 = 1 s: 120 rpm.
        sensor.handleCharacteristicValue(packet(BluetoothLeDevice.CSC_MEASUREMENT, 2, 52, 0, 0xe8, 0x07));

        assertEquals(List.of(0, 2), crankRevolutions);
        assertEquals(120, service.getCrankCadence(), 0);
        controller.destroy();
    }

    @Test
    public void aRunningPacketWithTheTotalDistanceGivesTheStepCadence() {
        ServiceController<SensorService> controller = Robolectric.buildService(SensorService.class).create();
        SensorService service = controller.get();
        GenericBleSensor sensor = new GenericBleSensor(new TrackSensor(), null, service, service);

        // Flags 2 (total distance, no stride length): speed 768/256 = 3 m/s, 170 steps/min, 1200 m.
        sensor.handleCharacteristicValue(packet(BluetoothLeDevice.RSC_MEASUREMENT, 2, 0, 3, 170, 0xb0, 0x04, 0, 0));

        assertEquals(170, service.getPedometerCadence(), 0);
        controller.destroy();
    }
}
