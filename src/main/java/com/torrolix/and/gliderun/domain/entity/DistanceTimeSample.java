/*
 * Mutable pair of a distance and a millisecond timestamp.
 */
package com.torrolix.and.gliderun.domain.entity;

public final class DistanceTimeSample {
    public double distance;
    public long millis;
}
