/*
 * Disables a MiBand1 notification through the sensor's command queue and clears hrMonitorActive
 * once the reply arrives.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Turns off notifications. The flag is cleared whatever the status.
 */
final class MiBand1HeartRateStopCommand extends BluetoothLeDevice.NotifyCommand {

   final MiBand1Sensor sensor;

   MiBand1HeartRateStopCommand(MiBand1Sensor sensor, BluetoothGattCharacteristic characteristic) {
      sensor.super(characteristic, false, false);
      this.sensor = sensor;
   }

   @Override
   public final void onData(int status, byte[] data) {
      // Because the flag is cleared even on error, a failed stop still reads as inactive.
      this.sensor.hrMonitorActive = false;
   }
}
