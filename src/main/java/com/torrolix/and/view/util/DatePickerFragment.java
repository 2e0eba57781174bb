/*
 * Turns an EditText into a tap-only date field. A click parses the current text with the given
 * DateFormat and opens a DatePickerDialog at that date, or at today. Picking a date writes the
 * formatted date back and fires the optional ChangeListener. The starting date travels in the
 * fragment's arguments, while the field, format and listener are plain fields that showPicker sets
 * before show. The dialog is dismissed whenever the fragment pauses.
 */
package com.torrolix.and.view.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private DateFormat format;

    private Date date;
    private EditText editText;
    private ChangeListener listener;

    public DatePickerFragment() {
    }

    public static void attach(final EditText editText, final DateFormat format, final FragmentActivity activity,
            final ChangeListener listener) {
        // Without touch focus, the first tap goes straight to the click listener instead of
        // focusing the field and raising the keyboard.
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                ViewUtils.clearError(editText);
                DatePickerFragment.showPicker(editText, format, null, activity, listener);
            }
        });
    }

    private static DatePickerFragment showPicker(final EditText editText, final DateFormat format, final Date date,
            FragmentActivity activity, final ChangeListener listener) {
        Date currentDate;
        // Text the format can't parse, such as an empty field, falls back to date; when date is
        // null, as it always is from attach, it falls back to the current moment.
        try {
            currentDate = format.parse(editText.getText().toString());
        } catch (ParseException e) {
            currentDate = date == null ? new Date() : date;
        }

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.editText = editText;
        fragment.listener = listener;
        fragment.format = format;
        Bundle args = new Bundle();
        args.putSerializable("value", currentDate);
        fragment.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        fragment.show(fm, DatePickerFragment.class.getSimpleName());
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        date = (Date) args.getSerializable("value");
        // Start the picker at the date passed in the arguments
        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // Calendar months are zero-based, matching what DatePickerDialog expects, so the value
        // passes through unchanged.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int month, final int day) {
        // Write the chosen date back to the field
        final Calendar c = Calendar.getInstance();
        // Only year, month and day are set; the other fields keep the current clock time from
        // getInstance().
        c.set(year, month, day);
        editText.setText(format.format(c.getTime()));

        if (listener != null) {
            listener.onChange();
        }
    }

    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }
}
