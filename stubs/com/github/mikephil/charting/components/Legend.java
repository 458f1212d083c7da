package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): the legend.
 */
public class Legend extends ComponentBase {
    public enum LegendPosition {
        BELOW_CHART_LEFT
    }

    public void setPosition(LegendPosition position) {
    }
}
