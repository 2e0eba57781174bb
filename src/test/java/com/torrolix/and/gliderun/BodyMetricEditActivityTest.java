/*
 * Checks how BodyMetricEditActivity picks the day it shows. shownDate builds the activity from an
 * intent, takes the fragment in the container and waits until its date field is filled by the
 * background load, pumping the main looper through waitWhile. One test compares the shown date
 * with the extra it was opened with and checks that the activity's value without the extra is
 * today at midnight. The other stores two days' measurements, opens the first day, types the
 * second day's date and checks that the second day's stored weight is unchanged.
 */
package com.torrolix.and.gliderun;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.torrolix.and.gliderun.domain.entity.PersonalProfileMeasurement;
import com.torrolix.and.gliderun.domain.repository.DataAccess;
import com.torrolix.and.gliderun.view.fragment.BodyMetricEditFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * A screen of AbstractTopActivity: the measurement list opens it with the measurement's date, which
 * the fragment it loads reads through the activity; without the extra, today is the default.
 */
@RunWith(RobolectricTestRunner.class)
public class BodyMetricEditActivityTest {
    /**
     * Must equal the extra name the activity reads; any other name leaves the activity on today.
     */
    private static final String KEY = "com.torrolix.and.gliderun.personal_measurement_date";

    private static String shownDate(Intent intent) throws Exception {
        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class, intent).setup().get();
        BodyMetricEditFragment fragment = (BodyMetricEditFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        EditText date = (EditText) fragment.getView().findViewById(R.id.personal_profile_measurement_date);
        // The field stays empty until the measurement loaded in the background reaches the screen.
        waitWhile(() -> date.getText().length() == 0);
        return date.getText().toString();
    }

    /** The measurement is loaded (and saved) on a background thread once the sensor service is bound. */
    private static void waitWhile(BooleanSupplier loading) throws Exception {
        // At most 50 rounds of 20 ms, about one second; when time runs out it returns quietly and
        // the caller's assertion reports the failure.
        for (int i = 0; i < 50 && loading.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheDateItIsOpenedWithAndTodayWithout() throws Exception {
        // Binds the sensor service the measurement load waits for.
        AndroidHost.install();
        Date date = new GregorianCalendar(2025, Calendar.MARCH, 4).getTime();
        // The medium date format of the default locale, used here both to build the expected text
        // and, in the other test, to type a date into the field.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);

        assertEquals(format.format(date), shownDate(new Intent().putExtra(KEY, date)));

        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class).setup().get();
        // Without the extra the value is today truncated to the start of the day, so a clock of
        // 14:37:12.500 gives 00:00:00.000 of the same day.
        assertEquals(org.apache.commons.lang3.time.DateUtils.truncate(new Date(), Calendar.DAY_OF_MONTH), activity.getValue(KEY));
    }

    @Test
    public void typingAnotherDateKeepsThatDaysStoredMeasurement() throws Exception {
        AndroidHost.install();
        DataAccess data = DataAccess.getInstance();
        Date day = new GregorianCalendar(2025, Calendar.MARCH, 4).getTime();
        Date nextDay = new GregorianCalendar(2025, Calendar.MARCH, 5).getTime();
        // Two measurements, 70 on the first day and 80 on the next, exist before the screen opens.
        for (Date date : new Date[]{day, nextDay}) {
            PersonalProfileMeasurement measurement = new PersonalProfileMeasurement();
            measurement.date = date;
            measurement.weight = date.equals(day) ? 70 : 80;
            data.saveMeasurement(measurement, true);
        }
        BodyMetricEditActivity activity = Robolectric.buildActivity(BodyMetricEditActivity.class, new Intent().putExtra(KEY, day)).setup().get();
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        EditText date = (EditText) screen.findViewById(R.id.personal_profile_measurement_date);
        EditText weight = (EditText) screen.findViewById(R.id.personal_profile_measurement_weight);
        waitWhile(() -> date.getText().length() == 0);
        // Remembered so the wait below ends as soon as the weight field shows another day's value.
        String dayWeight = weight.getText().toString();

        date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(nextDay));
        // Typing the date starts a load of that day's measurement; the wait ends when the weight
        // field changes.
        waitWhile(() -> weight.getText().toString().equals(dayWeight));

        // The next day must still hold 80, so switching days did not save the first day's values
        // onto it; the delta of 0 demands an exact match.
        assertEquals(80, data.getMeasurementOnOrBefore(nextDay, false).weight, 0);
    }
}
