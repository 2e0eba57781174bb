package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackActivity;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.domain.entity.TrackSegment;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.domain.service.SessionService;
import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * The session editor (SessionEditActivity) as the session screens open it, for a user who has
 * entered no weight: the calories of a finished session survive a change of its type (mode 0),
 * the heart-rate alerts typed there are kept through the next save, and a session entered by
 * hand gets the calories of its walk (mode 2).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionEditActivityTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    private static SessionEditActivity open(Integer id, int displayMode) {
        Intent intent = new Intent().putExtra("com.torrolix.and.gliderun.session_display_mode", displayMode);
        if (id != null) intent.putExtra("com.torrolix.and.gliderun.id", id);
        return Robolectric.buildActivity(SessionEditActivity.class, intent).setup().get();
    }

    @Test
    public void aTypeChangeKeepsTheCaloriesAndAWalkEnteredByHandGetsAWalkersCalories() throws Exception {
        AndroidHost.install();
        DataAccess data = DataAccess.getInstance();
        // A closed run of 30 minutes at 2.5 m/s, a point a minute.
        long start = System.currentTimeMillis() - 3 * 3600000L;
        TrackActivity session = data.newTrackActivity(data.getOrCreatePersonalProfile());
        session.sessionType = SessionType.running;
        session.dateStart = new Date(start);
        session.dateEnd = new Date(start + 30 * 60000L);
        data.createTrackActivity(session);
        TrackSegment period = new TrackSegment();
        period.session = session;
        period.dateStart = session.dateStart;
        period.dateEnd = session.dateEnd;
        data.createTrackSegment(period, false);
        for (int i = 0; i <= 30; i++) {
            TrackPoint point = new TrackPoint();
            point.trackPeriod = period;
            point.date = new Date(start + i * 60000L);
            point.timeDelta = i == 0 ? 0 : 60000L;
            point.latitude = 48.137154 + i * 0.00135;
            point.longitude = 11.576124;
            point.locationSpeed = 2.5;
            point.locationDistanceDelta = i == 0 ? 0 : 150;
            point.moving = true;
            data.createTrackPoint(point);
        }
        // Its calories from the stored points: (0.2 × 150 m/min + 3.5) × 30 min × 60 kg (the
        // weight taken without a measurement) × 0.005.
        long calories = Robolectric.setupService(SessionService.class).updateSession(session, true, false, true).statCalories;
        assertEquals(301, calories);

        // The type changed to "other", which at this speed takes the running formula.
        SessionEditActivity editor = open(session.id, 0);
        Spinner type = (Spinner) editor.findViewById(R.id.session_type);
        waitFor(() -> type.getSelectedItemPosition() == SessionType.running.ordinal());
        type.setSelection(SessionType.other.ordinal());
        ((EditText) editor.findViewById(R.id.session_alert_heartrate_min)).setText("100");
        ((EditText) editor.findViewById(R.id.session_alert_heartrate_max)).setText("175");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        waitFor(editor::isFinishing);
        TrackActivity changed = data.getTrackActivityById(session.id);
        data.refreshTrackActivity(changed);
        assertEquals(SessionType.other, changed.sessionType);
        // The first minute has no smoothed speed yet when the points are recomputed.
        assertEquals(calories, changed.statCalories, 10);

        // The heart-rate alerts typed there read back as typed and survive a save unchanged.
        SessionEditActivity again = open(session.id, 0);
        EditText heartRateMax = (EditText) again.findViewById(R.id.session_alert_heartrate_max);
        waitFor(() -> heartRateMax.getText().length() > 0);
        assertEquals("175", heartRateMax.getText().toString());
        shadowOf(again).clickMenuItem(R.id.action_save);
        waitFor(again::isFinishing);
        assertEquals(100, AppSettings.getSessionAlertConfiguration().alertHeartRateMin);
        assertEquals(175, AppSettings.getSessionAlertConfiguration().alertHeartRateMax);

        // 2,500 m walked in the 30 minutes the manual editor starts with, without a measurement:
        // (0.1 × 83.3 m/min + 3.5) × 30 min × 65 kg × 0.005.
        SessionEditActivity manual = open(null, 2);
        Spinner manualType = (Spinner) manual.findViewById(R.id.session_type);
        EditText dateStart = (EditText) manual.findViewById(R.id.session_date_start);
        waitFor(() -> dateStart.getText().length() > 0);
        manualType.setSelection(SessionType.walking.ordinal());
        ((EditText) manual.findViewById(R.id.session_stat_distance)).setText("2500");
        shadowOf(manual).clickMenuItem(R.id.action_save);
        waitFor(manual::isFinishing);
        TrackActivity walk = data.getLatestActivity(data.getOrCreatePersonalProfile());
        data.refreshTrackActivity(walk);
        assertTrue(walk.manual);
        assertEquals(115, walk.statCalories);

        // An end typed before the start is not stored, while the new distance is.
        Date end = walk.dateEnd;
        SessionEditActivity edit = open(walk.id, 2);
        Spinner editType = (Spinner) edit.findViewById(R.id.session_type);
        waitFor(() -> editType.getSelectedItemPosition() == SessionType.walking.ordinal());
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        ((EditText) edit.findViewById(R.id.session_date_end)).setText(format.format(new Date(walk.dateStart.getTime() - 3600000L)));
        ((EditText) edit.findViewById(R.id.session_stat_distance)).setText("3000");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitFor(edit::isFinishing);
        TrackActivity edited = data.getTrackActivityById(walk.id);
        assertEquals(end, edited.dateEnd);
        assertEquals(3000, edited.statDistance, 0);
    }
}
