package com.torrolix.and.gliderun.view.util;

/**
 * Base of the selectors that give a point one of three colours by where its value lies
 * against a range: above it, within it or below it.
 */
public abstract class RangeColorSelector implements ColorSelector {
    protected final int highColor;
    protected final int normalColor;
    protected final int lowColor;

    protected RangeColorSelector(int highColor, int normalColor, int lowColor) {
        this.highColor = highColor;
        this.normalColor = normalColor;
        this.lowColor = lowColor;
    }
}
