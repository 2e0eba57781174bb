package com.torrolix.and.gliderun.domain.entity;

import android.content.Context;

import com.torrolix.and.gliderun.R;

public enum MetronomeMode {
    NONE(R.string.metronome_mode_none),
    MEDIUM(R.string.metronome_mode_medium),
    ALWAYS(R.string.metronome_mode_always);
    private int stringResourceId;

    MetronomeMode(int stringId) {
        stringResourceId = stringId;
    }

    /**
     * Localized labels in declaration order; index i matches MetronomeMode.values()[i], so
     * reordering constants reorders the labels.
     */
    public static String[] values(Context context) {
        String[] names = new String[MetronomeMode.values().length];

        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(MetronomeMode.values()[i].getStringResourceId());
        }
        return names;
    }

    public final int getStringResourceId() {
        return stringResourceId;
    }
}
