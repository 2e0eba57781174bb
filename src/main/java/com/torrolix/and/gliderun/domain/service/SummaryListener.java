/*
 * Callback that receives distance, times, heart-rate and cadence averages plus summary text.
 */
package com.torrolix.and.gliderun.domain.service;

public interface SummaryListener {

    void onSummary(double distance, long time, long elapsed, int avgHeartRate, double avgCadence, String summary);
}
