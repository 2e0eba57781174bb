/*
 * Edits a number in an EditText with one or two NumberPickers: a whole part and, when the spec is
 * fractional, a fractional part counted in units of 1/scale. showPicker parses the field, wraps
 * the field and ChangeListener in a NumberSetListener, and shows the fragment. onCreateDialog
 * splits the value across the pickers, and OK hands both picker values back. The callback
 * recombines them, formats the result into the field and fires the ChangeListener. The spec, value
 * and callback live in fields rather than arguments, so they exist only on the instance showPicker
 * created.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;

import java.util.Locale;

public class NumberPickerFragment extends DialogFragment {
    /**
     * Fragment manager tag used by showPicker.
     */
    protected static final String tag = NumberPickerFragment.class.getSimpleName();
    public double value;
    public NumberPickerSpec spec;
    /**
     * Receives the raw picker values; the second is meaningful only for a fractional spec.
     */
    interface NumberSetListener {
        public void onValuesSet(final int integerPart, final int fractionalPart);
    }
    /**
     * When false, both pickers block focus on their children, so scrolling is the way to change
     * values.
     */
    private boolean secondaryEnabled;
    private NumberSetListener listener;
    private NumberPicker primaryPicker;

    public static void attach(
            final EditText editText,
            final NumberPickerSpec spec,
            final boolean secondaryEnabled,
            final FragmentActivity activity,
            final ChangeListener listener) {
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                NumberPickerFragment.showPicker(editText, spec, secondaryEnabled, activity, listener);
            }
        });
    }

    public static NumberPickerFragment showPicker(
            final EditText editText,
            final NumberPickerSpec spec,
            final boolean secondaryEnabled,
            final FragmentActivity activity,
            final ChangeListener listener) {


        // An empty or unparsable field starts from the fallback 0.
        final double value = ViewUtils.parseNumberOr(editText.getText(), 0d);
        NumberSetListener numberSetListener = new NumberSetListener() {
            @Override
            public void onValuesSet(final int integerPart, final int fractionalPart) {
                double value;
                // Example: parts 7 and 25 with scale 100 give 7.25, which is then formatted with
                // spec.decimals() digits; a non-fractional spec drops the second part.
                if (spec.fractional) {
                    value = integerPart + ((double) fractionalPart / spec.scale());
                } else {
                    value = integerPart;
                }
                editText.setText(ViewUtils.formatNumberWithDigits(value, spec.decimals(), 0));
                if (listener != null) {
                    listener.onChange();
                }
            }
        };

        NumberPickerFragment fragment = new NumberPickerFragment();
        fragment.listener = numberSetListener;
        fragment.value = value;
        fragment.spec = spec;
        fragment.secondaryEnabled = secondaryEnabled;

        FragmentManager fm = activity.getSupportFragmentManager();
        fragment.show(fm, NumberPickerFragment.tag);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // spec is set only by showPicker, so an instance created any other way gets no dialog.
        if (spec == null) {
            return null;
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_number_picker, null);
        primaryPicker = (NumberPicker) view.findViewById(R.id.dialog_number_picker_primary);
        // Holding a picker steps it every 100 ms.
        primaryPicker.setOnLongPressUpdateInterval(100);
        if (spec.primarySuffix() != null) {
            TextView suffix = (TextView) view.findViewById(R.id.dialog_number_picker_primary_suffix);
            suffix.setText(spec.primarySuffix());
            suffix.setVisibility(View.VISIBLE);
        }
        ViewUtils.setPickerFormatter(primaryPicker, new NumberPicker.Formatter() {
            @Override
            public String format(final int i) {
                // Pads the whole part to two digits, e.g. 5 shows as 05.
                return String.format(Locale.getDefault(), "%02d", i);
            }
        });

        final NumberPicker secondaryPicker = (NumberPicker) view.findViewById(R.id.dialog_number_picker_secondary);

        if (!secondaryEnabled) {
            primaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            secondaryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        if (spec.secondarySuffix() != null) {
            TextView suffix = (TextView) view.findViewById(R.id.dialog_number_picker_secondary_suffix);
            suffix.setText(spec.secondarySuffix());
            suffix.setVisibility(View.VISIBLE);
        }
        secondaryPicker.setOnLongPressUpdateInterval(100);
        ViewUtils.setPickerFormatter(secondaryPicker, new NumberPicker.Formatter() {
            @Override
            public String format(final int i) {
                // Pads to the digit count of secondaryMax. Scale 100 gives a max of 99, so 5 shows
                // as 05; scale 12 gives a max of 11, also width 2.
                int len = String.valueOf((spec.secondaryMax())).length();
                String pattern = "%0" + len + "d";
                return String.format(Locale.getDefault(), pattern, i);
            }
        });

        // The secondary picker is visible only for a fractional spec, though it is still created
        // and read on OK.
        ViewUtils.setViewVisible(secondaryPicker, spec.fractional);
        // Set up current values, based on the widget's state
        primaryPicker.setMinValue(0);
        primaryPicker.setMaxValue(spec.primaryMax());
        if (spec.fractional) {
            secondaryPicker.setMinValue(0);
            secondaryPicker.setMaxValue(spec.secondaryMax());
            int integerPart = (int) value;
            // The whole part is truncated toward zero and the fraction is rounded. Example: 7.25
            // with scale 100 gives 7 and 25.
            int fractionalPart = (int) Math.round(spec.scale() * (value - integerPart));
            // A fraction that rounds up to a whole unit carries over: 5.97 ft gives 6 ft 0 in.
            if (fractionalPart > spec.secondaryMax()) {
                integerPart++;
                fractionalPart = 0;
            }

            primaryPicker.setValue(integerPart);
            secondaryPicker.setValue(fractionalPart);
        } else {
            // The cast truncates, so 7.9 starts at 7.
            primaryPicker.setValue((int) value);
        }

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Drop focus so that a value still being typed is committed
                        if (primaryPicker.hasFocus()) {
                            primaryPicker.clearFocus();
                        } else if (secondaryPicker.hasFocus()) {
                            secondaryPicker.clearFocus();
                        }

                        if (listener != null) {

                            // Both values are passed even for a non-fractional spec; the callback
                            // built in showPicker then ignores the second.
                            listener.onValuesSet(primaryPicker.getValue(), secondaryPicker.getValue());
                        }
                    }
                })
                .create();

        return dialog;
    }

    @Override
    public void onPause() {
        dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the primary picker's inner EditText is changed. The loop stops at the first
        // EditText child and gives it a numeric keyboard with a Done action.
        NumberPicker numberPicker = primaryPicker;

// Let the picker's text field take numeric input from the soft keyboard
        for (int i = 0, count = numberPicker.getChildCount(); i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setFocusable(true);
                ((EditText) child).setRawInputType(InputType.TYPE_CLASS_NUMBER);
                ((EditText) child).setImeOptions(EditorInfo.IME_ACTION_DONE);
                return;
            }
        }


    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only delegates; none of the fields are written to the bundle.
        super.onSaveInstanceState(outState);
    }
}
