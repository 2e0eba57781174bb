package com.torrolix.and.gliderun.view.indicator;

/**
 * Creates the cell of an indicator type from the class the type names, and gives the type to the
 * cell.
 */
public final class IndicatorCellFactory {

    private IndicatorCellFactory() {
    }

    public static Indicator create(IndicatorType type) {
        Indicator indicator;
        try {
            indicator = type.indicatorClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(type.name(), e);
        }
        indicator.setType(type);
        return indicator;
    }
}
