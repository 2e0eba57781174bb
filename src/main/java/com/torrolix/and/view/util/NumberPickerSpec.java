/*
 * Describes a picker's ranges. Subclasses give primaryMax, and the defaults make a fractional
 * two-decimal number with scale 100, so secondaryMax is 99.
 */
package com.torrolix.and.view.util;

public abstract class NumberPickerSpec {

    boolean fractional = true;

    public abstract int primaryMax();

    public String primarySuffix() {
        return null;
    }

    public final int secondaryMax() {
        return (int) (Math.round(scale()) - 1L);
    }

    public String secondarySuffix() {
        return null;
    }

    public double scale() {
        return 100D;
    }

    public int decimals() {
        return 2;
    }

}
