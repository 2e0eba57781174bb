package com.torrolix.and.gliderun.domain.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.torrolix.and.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone's own pedometer as the app runs it: SensorService picks it for TrackService's step
 * listener and starts it on Android's accelerometer, whose samples become the session's steps.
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
        waitFor("the pedometer on the accelerometer", () -> !sensors.getListeners().isEmpty());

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
}
