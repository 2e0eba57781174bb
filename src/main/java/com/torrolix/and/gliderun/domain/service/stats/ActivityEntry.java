/*
 * Holds one session type's totals: count, duration, calories and distance; Gson stores the first
 * three under short keys.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.google.gson.annotations.SerializedName;

public final class ActivityEntry {
    @SerializedName("c")
    public int count;

    @SerializedName("m")
    public long duration;

    @SerializedName("d")
    public double calories;

    public double distance;
}
