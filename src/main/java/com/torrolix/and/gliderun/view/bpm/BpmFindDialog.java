/*
 * Builds and shows a dialog where the user sets a tempo in beats per minute in one of three ways:
 * by scrolling a number picker, by tapping a button in rhythm, or by asking the audio media
 * service to estimate it. Tap intervals are turned into a rate, passed through an exponential
 * filter and written into the picker. An estimate from the service is written into the picker only
 * when it is nonzero. OK hands the picker value to onBpmSelected, which is empty here, so only a
 * subclass override receives it.
 */
package com.torrolix.and.gliderun.view.bpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.entity.AudioMedia;
import com.torrolix.and.gliderun.domain.service.AudioMediaService;
import com.torrolix.and.util.buffer.ExponentialFilter;
import com.torrolix.and.view.util.ViewUtils;

public class BpmFindDialog {
    protected static final String TAG = "a";

    public BpmFindDialog(final AudioMedia media, int bpm, final AudioMediaService service, Activity activity) {
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.dialog_bpm_find, null);

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(view);
        final AlertDialog dialog = builder
                .setPositiveButton(R.string.general_ok, clickListener)
                .setNeutralButton(R.string.general_estimate, clickListener)
                .setNegativeButton(R.string.general_cancel, clickListener)
                .setCancelable(true).create();

        final TextView message = (TextView) view.findViewById(R.id.bpm_find_message);
        final NumberPicker bpmPicker = (NumberPicker) view.findViewById(R.id.bpm_find_value);
        // The 220 ceiling matches the double-time check in the tap handler; the minimum stays at
        // the picker's default.
        bpmPicker.setMaxValue(220);
        bpmPicker.setValue(bpm);
        ViewUtils.setPickerFormatter(bpmPicker, new NumberPicker.Formatter() {
            @Override
            public final String format(int value) {
                // %02d pads to two digits, so 5 shows as "05 BPM" and 120 as "120 BPM".
                return String.format("%02d %s", value, "BPM");
            }
        });
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling, tapping or estimating.
        bpmPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final Button tapButton = (Button) view.findViewById(R.id.bpm_find_tap_to_beat);
        tapButton.setOnClickListener(new View.OnClickListener() {
            // These fields belong to the anonymous listener, so they keep their values across taps
            // for as long as the dialog's view exists.
            double averageBPM;
            // -1 marks that no tap has happened yet, so the first tap fails the lastTapTime > 0
            // test.
            long lastTapTime = -1L;
            ExponentialFilter tapFilter = new ExponentialFilter(0.2f);

            @Override
            public final void onClick(View v) {
                long currentTime = System.currentTimeMillis();
                long deltaMs = currentTime - this.lastTapTime;

                // Taps 500 ms apart give 60000 / 500 = 120 BPM. The deltaMs > 0 test rules out
                // division by zero, and a gap over 3000 ms (slower than 20 BPM) counts as a fresh
                // start.
                boolean validTap = lastTapTime > 0 && deltaMs > 0 && deltaMs <= 3000L;
                if (validTap) {
                    // For taps 250 ms apart the raw rate is 240. If the filtered value goes above
                    // 220, it is halved, for example 240 becomes 120.
                    averageBPM = tapFilter.filter(60000.0d / deltaMs);
                    // Tempos above the picker's maximum are taken as double-time taps
                    if (averageBPM > 220.0d) {
                        averageBPM /= 2.0d;
                    }
                } else {
                    averageBPM = 0.0d;
                    // An invalid tap shows 0 in the picker and clears the filter's smoothed field
                    // before the next run of taps.
                    tapFilter.smoothed = null;
                }
                // This is stored on every tap, so a reset tap still becomes the start of the next
                // interval.
                this.lastTapTime = currentTime;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The cast truncates, so 119.8 shows as 119.
                        bpmPicker.setValue(((int) averageBPM));
                    }
                });
            }

        });

        message.setText(R.string.audio_media_bpm_guess_start);

        dialog.show();

        // Own handlers replace the default ones, which would close the dialog on every click
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        final Button estimateButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBpmSelected(bpmPicker.getValue());
                dialog.dismiss();
            }
        });

        estimateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays disabled with the estimating label until the service reports a
                // nonzero BPM; a zero result leaves it that way.
                estimateButton.setText(R.string.general_estimating);
                estimateButton.setEnabled(false);

                service.detectBpmForMedia(media, true, true, new AudioMediaService.BpmListener() {
                    @Override
                    public void onBpmDetected(final int bPM) {
                        // Results that arrive after the dialog is gone are dropped, and posting to
                        // the main looper keeps the view changes on the UI thread whichever thread
                        // calls back.
                        if(dialog.isShowing()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (bPM != 0) {
                                        okButton.setEnabled(true);
                                        estimateButton.setEnabled(true);
                                        estimateButton.setText(R.string.general_estimate);
                                        bpmPicker.setValue(bPM);
                                    }
                                }
                            });
                        }
                    }

                });
            }
        });
    }

    /**
     * Empty hook that receives the picker value when OK is pressed.
     */
    public void onBpmSelected(int integer) {

    }
}
