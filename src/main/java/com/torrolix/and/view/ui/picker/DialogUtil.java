package com.torrolix.and.view.ui.picker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.NumberPicker;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.util.ResultListener;

public final class DialogUtil {

    /**
     * Shows a whole-number picker starting at value, from 0 up to 99999 (or value, if larger). OK
     * hands the picked number to the listener; cancel hands nothing.
     */
    public static void showNumberPicker(int value, final ResultListener<Integer> listener, FragmentActivity activity) {
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(0);
        picker.setMaxValue(Math.max(99999, value));
        picker.setValue(Math.max(0, value));
        new AlertDialog.Builder(activity)
                .setView(picker)
                .setNegativeButton(R.string.general_cancel, null)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a number still being typed into the picker's field.
                        picker.clearFocus();
                        listener.onResult(picker.getValue());
                    }
                })
                .show();
    }
}
