/*
 * Checks the unit formatters and parsers that turn stored base-unit values into display strings
 * and back, for distance, speed, weight, temperature, pressure and power. Most formatted results
 * pass through plain before comparison. The last test switches the unit standard preference to
 * imperial and puts metric back in a finally block.
 */
package com.torrolix.and.gliderun.util;

import static org.junit.Assert.assertEquals;

import com.torrolix.and.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Values are stored in base units (m, m/s, kg, °C, mmHg, W) and shown in the user's units. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
    /**
     * Strips every HTML tag and turns non-breaking spaces into plain spaces, so marked-up output
     * compares equal to ordinary text.
     */
    private static String plain(String html) {
        return html.replaceAll("<[^>]*>", "").replace('\u00a0', ' ');
    }

    @Test
    public void distanceSwitchesToKilometresFromOneThousandMetres() {
        // 999 m stays in metres, while 1500 m is at least 1000 m and shows as 1.5 km.
        assertEquals("999 m", plain(DistanceUnit.formatDistanceAuto(999, true, true)));
        assertEquals("1.5 km", plain(DistanceUnit.formatDistanceAuto(1500, true, true)));
    }

    @Test
    public void speedShowsAsSpeedOrPaceAndAPaceReadsBack() {
        // As a speed, 2.5 m/s × 3.6 = 9 km/h. As a pace, 1000 m / 2.5 m/s = 400 s, shown as 6:40
        // per km. A formatted pace must parse back to the same 2.5 m/s, and a zero speed formats
        // as an empty pace.
        assertEquals("9 km/h", plain(SpeedUnit.formatSpeed(2.5)));
        assertEquals("6:40 min/km", plain(SpeedUnit.formatDefaultSpeed(2.5)));
        assertEquals(2.5, SpeedUnit.parseSpeed(SpeedUnit.formatSpeedUnit(2.5, SpeedUnit.min_Km, 0), SpeedUnit.min_Km), 1e-9);
        assertEquals("", SpeedUnit.formatSpeedUnit(0, SpeedUnit.min_Km, 0));
    }

    @Test
    public void weightIsKeptInKilogramsAndEditedInTheChosenUnit() {
        // 150 jin convert to 75 kg, and 75 kg shows as 165.3 lb. Parsing 165.3 back gives 75
        // within 0.05, because the display keeps one decimal.
        assertEquals(75, WeightFormat.convert(150, WeightFormat.Jin), 1e-9);
        assertEquals("165.3", WeightFormat.formatWeight(75, WeightFormat.Pound, 0));
        assertEquals(75, WeightFormat.parseWeight("165.3", WeightFormat.Pound, 0), 0.05);
        assertEquals("75 kg", plain(WeightFormat.formatWeight(75, true, true, 0.0)));
    }

    @Test
    public void temperatureConvertsWithItsOffsetAndBlankStaysUnset() {
        // 37 °C × 9/5 + 32 = 98.6 °F. Double.MIN_VALUE is passed as the unset value: a blank field
        // parses to it, and formatting it gives an empty string.
        assertEquals("98.6", TemperatureUnit.formatConverted(37, TemperatureUnit.fahrenheit, Double.MIN_VALUE));
        assertEquals(37, TemperatureUnit.parseConverted("98.6", TemperatureUnit.fahrenheit, Double.MIN_VALUE), 1e-9);
        assertEquals(Double.MIN_VALUE, TemperatureUnit.parseConverted("", TemperatureUnit.celsius, Double.MIN_VALUE), 0);
        assertEquals("", TemperatureUnit.formatWithSymbol(Double.MIN_VALUE, Double.MIN_VALUE));
    }

    @Test
    public void pressureAndPowerShowWithTheirSymbols() {
        // 251.6 W is rounded to the whole watt, 252.
        assertEquals("120 mmHg", plain(PressureUnit.formatWithSymbol(120, Double.MIN_VALUE)));
        assertEquals("252 W", plain(PowerUnit.formatWatts(251.6)));
    }

    @Test
    public void imperialSettingChangesTheUnitsShown() {
        // Under imperial, 2.5 m/s ≈ 5.59 mph shows as 5.6, and 1609.344 m is exactly one mile. The
        // finally block restores metric even when an assertion fails.
        AppSettings.getPreferences().edit().putString("unit_standard", "imperial").commit();
        try {
            assertEquals("5.6 mph", plain(SpeedUnit.formatSpeed(2.5)));
            assertEquals(WeightFormat.Pound, WeightFormat.getPreferred());
            assertEquals(TemperatureUnit.fahrenheit, TemperatureUnit.getDefault());
            assertEquals("1 mile", plain(DistanceUnit.formatDistanceAuto(1609.344, true, true)));
        } finally {
            AppSettings.getPreferences().edit().putString("unit_standard", "metric").commit();
        }
    }
}
