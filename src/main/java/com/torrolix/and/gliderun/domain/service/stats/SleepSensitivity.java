/*
 * Selects the sleep sensitivity level from the same sleep_sensitivity setting that SleepConfig
 * reads; both bounds are fixed at 55 and 65 for every instance.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.torrolix.and.util.AppSettings;

public final class SleepSensitivity {
    public static final SleepSensitivity NORMAL = new SleepSensitivity(15);
    public static final SleepSensitivity HIGH = new SleepSensitivity(10);
    public final int upperBound = 65;
    public final int lowerBound = 55;
    public final int level;

    private SleepSensitivity(int level) {
        this.level = level;
    }

    /**
     * Only the exact value HIGH gives HIGH, so a stored FLAT yields NORMAL here.
     */
    public static SleepSensitivity fromPreference() {
        if ("HIGH".equals(AppSettings.getString2("sleep_sensitivity", "HIGH"))) {
            return HIGH;
        } else {
            return NORMAL;
        }
    }
}
