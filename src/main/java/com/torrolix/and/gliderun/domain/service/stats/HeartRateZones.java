/*
 * Classifies heart rate zone numbers into bands and estimates calories for one track segment from
 * pedometer steps. A zone is light in (0,100], moderate in (100,200] and hard in (200,300]; zone 0
 * counts as belonging to every band. The zone arguments are Integer, so a null zone throws on
 * unboxing.
 */
package com.torrolix.and.gliderun.domain.service.stats;

import com.torrolix.and.gliderun.domain.entity.SessionType;
import com.torrolix.and.gliderun.domain.entity.TrackPoint;
import com.torrolix.and.gliderun.util.EnergyUnit;

public final class HeartRateZones {
    public static boolean isModerateZone(Integer zone) {
        return ((zone == 0) || ((zone > 100) && (zone <= 200)));
    }

    public static boolean isHardZone(Integer zone) {
        return ((zone == 0) || ((zone > 200) && (zone <= 300)));
    }

    public static boolean isLightZone(Integer zone) {
        return ((zone == 0) || ((zone > 0) && (zone <= 100)));
    }

    /**
     * Compares only light and hard membership, so 150 and 350 count as the same zone, while 50 and
     * 150 differ.
     */
    public static boolean differsInZone(Integer zoneOriginal, Integer zone) {
        return ((isLightZone(zoneOriginal) ^ isLightZone(zone)) || (isHardZone(zoneOriginal) ^ isHardZone(zone)));
    }

    /**
     * The interval is in milliseconds. Segments of 2000 ms or less give 0. A negative step delta
     * counts as no distance. For example, 3000 ms with 4 steps at stride 0.8 m gives 3.2 m, or
     * about 1.07 m/s, before EnergyUnit applies weight and mets.
     */
    public static double calculateCalories(TrackPoint sample, long interval, double strideM, double weightGr, double mets, SessionType sessionType) {
        double deltaSeconds = interval;
        deltaSeconds = deltaSeconds / 1000;
        if (interval > 2000/*Ignore segments smaller than this**/) {
            double deltaMeters = (sample.pedometerStepDelta >= 0) ? sample.pedometerStepDelta * strideM : 0;
            double velocity = deltaMeters / deltaSeconds;
            return EnergyUnit.estimateCalories(interval, velocity, weightGr, mets, sessionType);
        }
        return 0;
    }
}
