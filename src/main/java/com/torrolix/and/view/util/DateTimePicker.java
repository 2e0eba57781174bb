/*
 * Makes an EditText open a two-step date-then-time chooser on click. Both dialogs are seeded from
 * the field's parsed text, else defaultDate, else now. One Calendar is built per click and handed
 * to DateTimeSetListener, which fills in the date, opens the time dialog and writes the result
 * back with the same format.
 */
package com.torrolix.and.view.util;

import android.app.DatePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public final class DateTimePicker {

    public static void attach(final EditText editText, final DateFormat format, final Date defaultDate,
            final FragmentActivity activity) {
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                Date currentDate;
                try {
                    currentDate = format.parse(editText.getText().toString());
                } catch (ParseException e) {
                    currentDate = defaultDate == null ? new Date() : defaultDate;
                }

                Calendar c = Calendar.getInstance();
                c.setTime(currentDate);
                // Clearing milliseconds keeps the sub-second part of the starting moment out of
                // the stored date; seconds stay as parsed.
                c.set(Calendar.MILLISECOND, 0);
                int year = c.get(Calendar.YEAR);
                int monthOfYear = c.get(Calendar.MONTH);
                int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
                int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
                int minute = c.get(Calendar.MINUTE);

                new DatePickerDialog(
                        activity,
                        new DateTimeSetListener(c, activity, editText, format, hourOfDay, minute),
                        year,
                        monthOfYear,
                        dayOfMonth).show();
            }
        });
    }
}
