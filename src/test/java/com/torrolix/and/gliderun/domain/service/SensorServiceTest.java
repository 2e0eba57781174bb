package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.torrolix.and.gliderun.AndroidHost;
import com.torrolix.and.gliderun.BodyMetricEditActivity;
import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.service.internal.PedometerSensor;
import com.torrolix.and.gliderun.view.fragment.dialog.WeightMonitorDialogFragment;
import com.torrolix.and.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone's own pedometer as the app runs it: SensorService picks it for TrackService's step
 * listener and starts it on Android's accelerometer, whose samples become the session's steps.
 * A Mi Scale's advertisement, found by the BLE scan the weight monitor starts, becomes the weight
 * the monitor shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorServiceTest {
    private final List<Service> started = new ArrayList<>();

    private void bindable(Application app, Class<? extends Service> type) {
        Service service = Robolectric.setupService(type);
        started.add(0, service);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    /** Their timers and threads would otherwise outlive the test. */
    @After
    public void destroyServices() {
        for (Service service : started) {
            service.onDestroy();
        }
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void accelerometerPeaksReachTheSessionAsSteps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every detected step counts, without the ten-step run the heuristics wait for.
        AppSettings.putBoolean("pedometer_step_detection_euristics", false);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(accelerometer);
        for (Class<? extends Service> type : new Class[] {AudioMediaService.class, SpeechService.class, SessionService.class,
                NotificationService.class, WidgetService.class, SensorService.class}) {
            bindable(app, type);
        }
        final TrackService tracker = Robolectric.setupService(TrackService.class);
        started.add(0, tracker);
        waitFor("the bound services", tracker::areServicesReady);
        // The session loop takes the counted steps into a stored point every few seconds; slowed
        // down, it leaves them on the session's tracker while the samples arrive.
        Field loopSleep = TrackService.class.getDeclaredField("loopSleepMs");
        loopSleep.setAccessible(true);
        loopSleep.setLong(tracker, 10000L);
        tracker.startSession();
        waitFor("the start", tracker::isStarted);
        // Another test's SensorService may still have a pedometer listening; this one's counts.
        SensorService sensorService = (SensorService) started.stream().filter(service -> service instanceof SensorService).findFirst().get();
        waitFor("the pedometer on the accelerometer", () -> sensorService.sortedSensors().stream()
                .anyMatch(sensor -> sensor.sensorManager instanceof PedometerSensor && sensors.getListeners().contains(sensor.sensorManager)));

        // Resting at 9.8 m/s², then four peaks of 15 m/s² 400 ms apart: the first peak starts the
        // count, each later one is a step.
        float[] rest = {0f, 0f, 9.8f};
        float[] peak = {0f, 0f, 15f};
        for (int i = 0; i < 5; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, rest).build());
        }
        for (int i = 0; i < 4; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, peak).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, rest).build());
            Thread.sleep(400);
        }

        assertEquals(3, tracker.sessionTracker.sensorSteps.get());
        tracker.stopTracking();
        waitFor("the stop", tracker::isStopped);
    }

    @Test
    public void miScaleAdvertisementReachesTheWeightMonitor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AndroidHost.install();

        // The body data screen's weight scan opens the monitor, whose binding starts discovery.
        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_weight_scan);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor("the BLE scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // The scale advertises the weight scale service (0x181d) with its data: status 0x22 (kg,
        // stable) and 15000, which the scale sends for 75 kg.
        BluetoothDevice scale = adapter.getRemoteDevice("88:0F:10:12:34:56");
        ((ShadowBluetoothDevice) shadowOf(scale)).setName("MI_SCALE");
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, 0x1d, 0x18, 9, 0x09, 'M', 'I', '_', 'S', 'C', 'A', 'L', 'E',
                6, 0x16, 0x1d, 0x18, 0x22, (byte) 0x98, 0x3a};
        ScanResult result = new ScanResult(scale, ScanRecord.parseFromBytes(advertisement), -60, System.nanoTime());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment monitor = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(WeightMonitorDialogFragment.logTag);
        String shown = ((TextView) monitor.getView().findViewById(R.id.weight_value)).getText().toString();
        assertTrue(shown, shown.startsWith("75"));
    }
}
