/*
 * Second stage of the date-time chooser. Once a date is picked it is stored into the shared
 * Calendar, and a 24-hour TimePickerDialog opens at the hour and minute captured beforehand.
 * Setting the time writes the whole Calendar back to the EditText through the format. Cancelling
 * the time dialog leaves the field untouched, though the Calendar already holds the new date.
 */
package com.torrolix.and.view.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.FragmentActivity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

final class DateTimeSetListener implements DatePickerDialog.OnDateSetListener {
    final Calendar calendar;
    final FragmentActivity activity;
    final EditText editText;
    final DateFormat format;
    final int hour;
    final int minute;

    DateTimeSetListener(final Calendar calendar, final FragmentActivity activity, final EditText editText,
            final DateFormat format, final int hour, final int minute) {
        this.calendar = calendar;
        this.activity = activity;
        this.editText = editText;
        this.format = format;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

        // The Calendar is changed in place and read later by the time callback, so the date fields
        // must be set before the time dialog opens.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        new TimePickerDialog(
                activity,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(
                            final TimePicker view,
                            final int hourOfDay,
                            final int minute) {

                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);

                        editText.setText(format.format(calendar.getTime()));

                    }
                }, hour, minute,
                true).show();
    }
}
