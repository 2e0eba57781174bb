/*
 * Disables MiBand2 heart rate notifications through the sensor's command queue. Its reply clears
 * heartRateMonitoring.
 */
package com.torrolix.and.gliderun.domain.service.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Turns off heart rate notifications. Monitoring is cleared whatever the status.
 */
final class MiBand2HeartRateStopCommand extends BluetoothLeDevice.NotifyCommand {

   final MiBand2Sensor sensor;

   MiBand2HeartRateStopCommand(MiBand2Sensor sensor, BluetoothGattCharacteristic characteristic) {
      // sensor.super builds the inner NotifyCommand for this sensor, and false asks for
      // notifications to be disabled.
      sensor.super(characteristic, false, false);
      this.sensor = sensor;
   }

   @Override
   public final void onData(int status, byte[] data) {
      // Cleared on any status, so deactivate will not queue a second stop.
      this.sensor.heartRateMonitoring = false;
   }
}
