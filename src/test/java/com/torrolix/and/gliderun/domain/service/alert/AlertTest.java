/*
 * Builds session metrics from saved alert settings that set only a heart-rate range of 120 to 160
 * with vibration. It then feeds readings to the resulting alert and traces when it fires: on the
 * fifth reading in a row on one side of the range, once per excursion. A zero reading leaves the
 * count alone, and a relaxed check reports nothing.
 */
package com.torrolix.and.gliderun.domain.service.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AlertSettings;
import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.service.stats.SessionMetrics;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session's alerts as the tracker builds them from the alert settings, and their trigger rule. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    /**
     * Sets the reading and evaluates it the given number of times, returning only the last result,
     * so earlier firings within one call are not seen.
     */
    private static boolean fires(Alert alert, SessionMetrics metrics, int heartRate, int times) {
        boolean fired = false;
        metrics.heartRate = heartRate;
        for (int i = 0; i < times; i++) {
            fired = alert.evaluate(metrics, false);
        }
        return fired;
    }

    @Test
    public void heartRateAlertFiresOnTheFifthReadingInARowOutsideItsRange() {
        AlertSettings settings = new AlertSettings();
        settings.alertHeartRateMin = 120;
        settings.alertHeartRateMax = 160;
        settings.alertHeartRateVibrate = true;
        AppSettings.saveSessionAlert(settings);
        TrackActivity session = new TrackActivity();
        session.sessionType = SessionType.running;
        SessionMetrics metrics = new SessionMetrics(session);
        metrics.configure(session, true);

        Alert alert = metrics.alerts.get("HEARTRATE");
        assertTrue(alert.isVibrate());
        assertFalse(alert.isTone() || alert.isToast() || alert.isSpeak());

        // Readings of 170 one to four are over the range but do not fire; the fifth in a row does.
        assertFalse(fires(alert, metrics, 170, 4));
        assertTrue(fires(alert, metrics, 170, 1));
        String over = RuntimeEnvironment.getApplication().getString(R.string.global_over_target);
        assertTrue(alert.getMessage().endsWith(over));
        assertFalse("a longer excursion fires once", fires(alert, metrics, 170, 1));

        // 140 is inside the range and ends the over-target run. Then three readings of 100, two
        // zeros and two more readings of 100 make five under target, which fires.
        assertFalse(fires(alert, metrics, 140, 1));
        assertFalse(fires(alert, metrics, 100, 3));
        assertFalse("no reading leaves the streak as it is", fires(alert, metrics, 0, 2));
        assertTrue(fires(alert, metrics, 100, 2));
        String under = RuntimeEnvironment.getApplication().getString(R.string.global_under_target);
        assertTrue(alert.getMessage().endsWith(under));

        // 150 restarts the count and four readings of 165 follow; the fifth, evaluated as relaxed,
        // returns false.
        assertFalse(fires(alert, metrics, 150, 1));
        assertFalse(fires(alert, metrics, 165, 4));
        metrics.heartRate = 165;
        assertFalse("a relaxed check reports nothing", alert.evaluate(metrics, true));
        assertEquals(1, metrics.alerts.size());
        // The settings are cached for the process; later tests start without alerts.
        AppSettings.saveSessionAlert(new AlertSettings());
    }
}
