/*
 * Holds fixed parameter sets for sleep detection and chooses one from settings and flags. Three
 * shared presets exist, and select returns one of these instances rather than a new object.
 * sampleRate 50, scale 3 and sampleInterval 120000 are the same in every preset. sampleWindow is
 * not final, so changing it on a preset affects every caller that receives that preset.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.torrolix.and.util.AppSettings;

public class SleepConfig {
    private static final String TAG = SleepConfig.class.getSimpleName();
    public static final SleepConfig NORMAL = new SleepConfig(SleepSensitivity.NORMAL, 2.5, 5, (int) (75 * android.text.format.DateUtils.MINUTE_IN_MILLIS), 5, 25 * android.text.format.DateUtils.MINUTE_IN_MILLIS, true);
    public static final SleepConfig HIGH = new SleepConfig(SleepSensitivity.HIGH, 1, 2, (int) (120 * android.text.format.DateUtils.MINUTE_IN_MILLIS), 2, 25 * android.text.format.DateUtils.MINUTE_IN_MILLIS, true);
    /**
     * FLAT pairs the NORMAL sensitivity with threshold -1, a raw minSleepDuration of 5 and strict
     * off.
     */
    public static final SleepConfig FLAT = new SleepConfig(SleepSensitivity.NORMAL, -1, 2, (int) (120 * android.text.format.DateUtils.MINUTE_IN_MILLIS), 2, 5, false);
    public final SleepSensitivity sensitivity;
    public final double threshold;
    public final int minSamples;
    public final int maxInterval;
    public final int minSegment;
    public final int sampleRate;
    public final double scale;
    public final long sampleInterval = 120000l;
    public int sampleWindow = 10;
    public final long minSleepDuration;
    public final boolean strict;

    private SleepConfig(SleepSensitivity sensitivity, double threshold, int minSamples, int maxInterval, int minSegment, long minSleepDuration, boolean strict) {
        this.sensitivity = sensitivity;
        this.threshold = threshold;
        this.minSamples = minSamples;
        this.maxInterval = maxInterval;
        this.minSegment = minSegment;
        this.sampleRate = 50;
        this.minSleepDuration = minSleepDuration;
        this.scale = 3;
        this.strict = strict;
    }

    /**
     * saving forces HIGH and overrides testing; testing forces FLAT. Otherwise the stored
     * sleep_sensitivity setting, defaulting to HIGH, decides. Any value other than HIGH or FLAT
     * gives NORMAL.
     */
    public static SleepConfig select(boolean saving, boolean testing) {
        String forced = AppSettings.getString2("sleep_sensitivity", "HIGH");
        if (saving) {
            forced = "HIGH";
        } else {
            if (testing) {
                forced = "FLAT";
            }
        }
        if ("HIGH".equals(forced)) {
            return HIGH;
        } else if ("FLAT".equals(forced)) {
            return FLAT;
        }
        return NORMAL;
    }
}
