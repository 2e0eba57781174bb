package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.R;

/**
 * Time window of the detailed statistics. Its index in values() is stored in the preferences, so
 * the order must not change.
 */
public enum Period {
    day(R.string.general_period_day),
    week(R.string.general_period_week),
    month(R.string.general_period_month),
    last_24(R.string.general_period_last_24);

    public final int resourceId;

    Period(int resourceId) {
        this.resourceId = resourceId;
    }
}
