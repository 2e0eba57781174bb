package com.torrolix.and.gliderun.domain.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lap screen shows the median time of the complete laps; the open last lap stays out. */
@RunWith(RobolectricTestRunner.class)
public class LapTimesTest {
    @Test
    public void medianOfCompleteLapsOnly() {
        LapTimes laps = new LapTimes(1000);
        laps.processTime(1000, 300000, true);
        laps.processTime(1000, 320000, true);
        laps.processTime(1000, 500000, true);
        laps.processTime(200, 100000, true);

        assertEquals(320000, laps.getTimeMedianMillis());
        assertEquals(300000, laps.getQuickest().millis);
    }
}
