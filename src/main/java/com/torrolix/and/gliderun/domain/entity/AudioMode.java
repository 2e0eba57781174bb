/*
 * Audio modes, each tied to an Android string resource that holds its display label.
 */
package com.torrolix.and.gliderun.domain.entity;

import android.content.Context;

import com.torrolix.and.gliderun.R;

public enum AudioMode {
    NONE(R.string.audio_mode_none),
    SELECT_TO_TARGET_CADENCE(R.string.audio_mode_select_to_cadence),
    ADJUST_TO_TARGET_CADENCE(R.string.audio_mode_adjust_to_cadence);

    private int stringResourceId;

    AudioMode(int stringId) {
        stringResourceId = stringId;
    }

    /**
     * Resolves each constant's label through the context in declaration order, so entry i is the
     * label of ordinal i.
     */
    public static String[] values(Context context) {
        String[] names = new String[AudioMode.values().length];

        for (int i = 0; i < AudioMode.values().length; i++) {
            names[i] = context.getString(AudioMode.values()[i].getStringResourceId());
        }
        return names;
    }

    /**
     * Returns the constant names in the same order, so they pair by index with the labels from
     * values(Context).
     */
    public static String[] stringValues() {
        String[] names = new String[values().length];

        for (int i = 0; i < names.length; i++) {
            names[i] = AudioMode.values()[i].toString();
        }
        return names;
    }

    public final int getStringResourceId() {
        return stringResourceId;
    }
}
