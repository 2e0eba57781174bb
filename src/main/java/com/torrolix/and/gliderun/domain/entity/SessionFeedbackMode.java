/*
 * Enumerates session feedback modes, grouped as none, unit progress, target percentages, under and
 * off margins, and zones.
 */
package com.torrolix.and.gliderun.domain.entity;

public enum SessionFeedbackMode {

    NONE, UNIT_PROGRESS,

    TARGET_PERCENT_5, TARGET_PERCENT_10, TARGET_PERCENT_20, TARGET_PERCENT_25, TARGET_PERCENT_50,

    UNDER_5, UNDER_10, UNDER_20,

    OFF_5, OFF_10, OFF_20,

    ZONE_MAX, ZONE_HARD, ZONE_MODERATE, ZONE_LIGHT, ZONE_VERY_LIGHT
}
