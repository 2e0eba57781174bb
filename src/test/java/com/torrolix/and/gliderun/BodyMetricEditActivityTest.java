package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.torrolix.and.gliderun.view.fragment.BodyMetricEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A screen of AbstractTopActivity: the measurement list opens it with the measurement's date, which
 * the fragment it loads reads through the activity; without the extra, today is the default.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyMetricEditActivityTest {
    private static final String KEY = "com.torrolix.and.gliderun.personal_measurement_date";

    private static String shownDate(Intent intent) throws Exception {
        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class, intent).setup().get();
        BodyMetricEditFragment fragment = (BodyMetricEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        EditText date = (EditText) fragment.getView().findViewById(R.id.personal_profile_measurement_date);
        // The measurement is loaded on a background thread once the sensor service is bound.
        for (int i = 0; i < 50 && date.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return date.getText().toString();
    }

    @Test
    public void showsTheDateItIsOpenedWithAndTodayWithout() throws Exception {
        AndroidHost.install();
        Date date = new GregorianCalendar(2025, Calendar.MARCH, 4).getTime();
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

        assertEquals(format.format(date), shownDate(new Intent().putExtra(KEY, date)));

        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class).setup().get();
        assertEquals(org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH), activity.getValue(KEY));
    }
}
