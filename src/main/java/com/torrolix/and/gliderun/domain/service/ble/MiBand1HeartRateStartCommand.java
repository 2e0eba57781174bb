/*
 * Enables a MiBand1 notification through the sensor's command queue. Its reply writes the sensor's
 * hrMonitorActive field.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Turns on notifications. The flag is set only when status is 0.
 */
final class MiBand1HeartRateStartCommand extends BluetoothLeDevice.NotifyCommand {

   final MiBand1Sensor sensor;

   MiBand1HeartRateStartCommand(MiBand1Sensor sensor, BluetoothGattCharacteristic characteristic) {
      // sensor.super builds the inner NotifyCommand that belongs to this sensor, and true asks for
      // notifications to be enabled.
      sensor.super(characteristic, true, false);
      this.sensor = sensor;
   }

   @Override
   public final void onData(int status, byte[] data) {
      MiBand1Sensor target = this.sensor;
      boolean enabled;
      if(status == 0) {
         enabled = true;
      } else {
         enabled = false;
      }

      // A non-zero status overwrites an earlier true with false.
      target.hrMonitorActive = enabled;
   }
}
