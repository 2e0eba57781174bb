/*
 * Holds shared lists of map layer label resources and activity type codes, filled once in the
 * static block. It also holds unit symbols read from the unit enums.
 */
package com.torrolix.and.gliderun.util;

import com.torrolix.and.gliderun.R;

import java.util.ArrayList;
import java.util.List;

public final class MapLayerConfig {
    public static final List<Integer> mapLayers = new ArrayList<>();

    public static final List<Integer> activityTypes = new ArrayList<>();

    static {
        // The codes are added out of numeric order, and callers see them in this insertion order,
        // not sorted.
        activityTypes.add(1);
        activityTypes.add(2);
        activityTypes.add(4);
        activityTypes.add(3);
        activityTypes.add(0);

        mapLayers.add(R.string.map_layer_normal);
        mapLayers.add(R.string.map_layer_satellite);
        mapLayers.add(R.string.map_layer_hybrid);
        mapLayers.add(R.string.map_layer_terrain);
        mapLayers.add(R.string.map_layer_none);
    }

    /**
     * These initializers run after the static block, in textual order. Each one reads a constant's
     * symbol, which loads that unit enum first.
     */
    public static final String minuteUnit = TimeFormat.minute.symbol;
    public static final String meterUnit = DistanceUnit.m.symbol;
    public static final String minKmPace = SpeedUnit.min_Km.symbol;
    public static final String bpmUnit = RateUnit.bpm.symbol;

}
