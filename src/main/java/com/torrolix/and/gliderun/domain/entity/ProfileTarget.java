/*
 * Holds one user target for a metric: its value, whether it is on, and its reminder settings,
 * always for the daily period. Its code joins the metric and period text. The code can be built
 * the same way from a target or from a bare metric and period.
 */
package com.torrolix.and.gliderun.domain.entity;

import com.torrolix.and.gliderun.domain.Metric;

public class ProfileTarget {
    public final UserProfileTargetPeriod personalProfileTargetPeriod = UserProfileTargetPeriod.DAILY;
    public final Metric metric;
    public final boolean enabled;
    public long value;
    public boolean notificationEnabled;
    public int notificationReminderMinutes;

    public ProfileTarget(final Metric metric, final long value, final boolean enabled, final boolean notificationEnabled, final int notificationReminderMinutes) {
        this.metric = metric;
        this.value = value;
        this.enabled = enabled;
        this.notificationEnabled = notificationEnabled;
        this.notificationReminderMinutes = notificationReminderMinutes;
    }

    public ProfileTarget(final Metric metric, final long value, final boolean enabled, final boolean notificationEnabled) {
        // Passes -1 as the reminder minutes when none is given.
        this(metric, value, enabled, notificationEnabled, -1);
    }

    public String getCode() {
        return createCode(this);
    }

    public static String createCode(final ProfileTarget profileTarget) {
        return createCode(profileTarget.metric, profileTarget.personalProfileTargetPeriod);
    }

    public static String createCode(final Metric metric, final UserProfileTargetPeriod period) {
        // The leading empty string forces string concatenation of both values' toString results; a
        // null metric or period appears as the text null.
        return "" + metric + period;
    }

    public String getValueFormatted() {
        return String.valueOf(value);
    }
}
