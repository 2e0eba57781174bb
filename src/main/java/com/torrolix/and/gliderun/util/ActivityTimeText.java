/*
 * Maps an activity intensity reading to the localized label of a time category. It reads string
 * resources from the application held by ApplicationHolder, which must be set before the method is
 * called.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.R;
import com.torrolix.and.gliderun.domain.Metric;
import com.torrolix.and.util.ApplicationHolder;

public final class ActivityTimeText {
    public static String formatIntensity(float intensity) {
        String ret;
        // The cast drops the fraction toward zero, so 50.9 counts as 50 (deep sleep) and -0.5
        // becomes 0, not unknown. The bands are: below 0 unknown, 0 to 50 deep sleep, 51 to 100
        // light sleep, 101 to 199 sedentary, and 200 and up active.
        int value = (int) intensity;

        if (value < 0) {
            ret = ApplicationHolder.application.getResources().getString(R.string.general_unknown);
        } else if (value <= 50) {
            ret = ApplicationHolder.application.getResources().getString(Metric.SLEEP_DEEP_TIME.labelResourceId);
        } else if (value <= 100) {
            ret = ApplicationHolder.application.getResources().getString(Metric.SLEEP_LIGHT_TIME.labelResourceId);
        } else if (value < 200) {
            ret = ApplicationHolder.application.getResources().getString(Metric.SEDENTARY_TIME.labelResourceId);
        } else {
            ret = ApplicationHolder.application.getResources().getString(Metric.ACTIVE_TIME.labelResourceId);
        }
        return ret;
    }
}
