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

/**
 * A Bluetooth cycling speed and cadence sensor's wheel packets, parsed by the generic BLE sensor
 * and handed to SensorService: the first packet only sets the counters, later ones give the
 * revolutions since the last packet and the wheel cadence over the packet's event time (1/1024 s).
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
}
