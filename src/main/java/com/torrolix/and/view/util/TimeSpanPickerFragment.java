/*
 * Edits a duration in an EditText through three NumberPickers for hours, minutes and seconds.
 * showPicker parses the field with TimeFormat.parseDuration, stores the result in the fragment
 * arguments and attaches a callback. onCreateDialog reads the value back as milliseconds and
 * splits it over the pickers. OK sends the three values to the callback, which writes them with
 * TimeFormat.formatHms and fires the ChangeListener. The dialog is dismissed whenever the fragment
 * pauses.
 */
package com.torrolix.and.view.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.util.TimeFormat;

public class TimeSpanPickerFragment extends DialogFragment {
    protected static final String tag = TimeSpanPickerFragment.class.getSimpleName();
    /**
     * Shared by the minute and second pickers to show two digits, e.g. 7 as 07; the hour picker
     * keeps its default display.
     */
    private static final NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
        @Override
        public String format(final int i) {
            int len = 2;
            String pattern = "%0" + len + "d";
            return String.format(pattern, i);
        }
    };
    interface TimeSpanSetListener {
        public void onTimeSpanSet(final int hour, final int min, final int sec);
    }
    /**
     * Span in milliseconds, read from the arguments each time the dialog is created.
     */
    private long spanMillis;
    /**
     * Set only by showPicker; OK does nothing when it is null.
     */
    private TimeSpanSetListener listener;

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Removes the dialog whenever the fragment pauses, so it is not shown again later without
        // its listener.
        dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();

        this.spanMillis = args.getLong("value");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_time_span_picker, null);

        final NumberPicker pickerHour = (NumberPicker) view.findViewById(R.id.dialog_time_span_picker_hour);
        // Blocking descendant focus keeps the pickers' text fields from taking typed input, so
        // values change only by scrolling.
        pickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        final NumberPicker pickerMinute = (NumberPicker) view.findViewById(R.id.dialog_time_span_picker_minute);
        pickerMinute.setFormatter(formatter);
        pickerMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        final NumberPicker pickerSecond = (NumberPicker) view.findViewById(R.id.dialog_time_span_picker_second);
        pickerSecond.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        pickerSecond.setFormatter(formatter);

// Set up current values, based on the widget's state
        pickerHour.setOnLongPressUpdateInterval(100);
        pickerMinute.setOnLongPressUpdateInterval(100);
        pickerSecond.setOnLongPressUpdateInterval(100);

        pickerHour.setMinValue(0);
        // Hours run 0–500. Minutes and seconds run 0–59 inclusive.
        pickerHour.setMaxValue(500);
        pickerMinute.setMinValue(0);
        pickerMinute.setMaxValue(59);
        pickerSecond.setMinValue(0);
        pickerSecond.setMaxValue(59);

        // Example: 3,725,000 ms is 3725 s, which gives 1 hour and 125 s within the hour, hence 2
        // minutes and 5 seconds. Sub-second milliseconds are dropped.
        long seconds = spanMillis / 1000L;
        int spanHour = (int) (seconds / 3600L);
        int spanMinute = (int) (seconds % 3600L) / 60;
        int spanSecond = (int) (seconds % 3600L) % 60;

        pickerHour.setValue(spanHour);
        pickerMinute.setValue(spanMinute);
        pickerSecond.setValue(spanSecond);

        AlertDialog build = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener
                                    .onTimeSpanSet(pickerHour.getValue(), pickerMinute.getValue(), pickerSecond.getValue());
                        }
                    }
                })
                .create();

        return build;
    }

    public static void attach(
            final EditText editText,
            final FragmentActivity activity,
            final ChangeListener listener) {
        // Touch no longer focuses the field, so the first tap reaches the click listener.
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                TimeSpanPickerFragment.showPicker(editText, activity, listener);
            }
        });
    }

    public static TimeSpanPickerFragment showPicker(
            final EditText editText,
            final FragmentActivity activity,
            final ChangeListener listener) {
        String text = editText.getText().toString();
        // The parsed span is carried in the arguments so that onCreateDialog can read it.
        long currentSpan = TimeFormat.parseDuration(text);
        TimeSpanSetListener timeSpanSetListener = new TimeSpanSetListener() {
            @Override
            public void onTimeSpanSet(final int hour, final int min, final int sec) {
                // The field is rewritten only when OK is pressed; dismissing the dialog leaves the
                // field and the ChangeListener alone.
                editText.setText(TimeFormat.formatHms(hour, min, sec, false));
                if (listener != null) {
                    listener.onChange();
                }
            }
        };

        TimeSpanPickerFragment fragment = new TimeSpanPickerFragment();
        Bundle args = new Bundle();
        args.putLong("value", currentSpan);
        fragment.setArguments(args);
        fragment.listener = timeSpanSetListener;

        FragmentManager fm = activity.getSupportFragmentManager();
        fragment.show(fm, TimeSpanPickerFragment.tag);

        return fragment;
    }
}
