/*
 * Common read interface for a day or a period: per-type activity totals plus deep and light sleep
 * durations.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.torrolix.and.gliderun.domain.entity.SessionType;

public interface SessionSummary {
    ActivityEntry summaryFor(SessionType type);

    long deepSleepTime();

    long lightSleepTime();
}
