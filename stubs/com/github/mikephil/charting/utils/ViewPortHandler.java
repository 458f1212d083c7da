package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): the chart's zoom limits, which
 * nothing uses here.
 */
public class ViewPortHandler {
    public void setMaximumScaleX(float scale) {
    }

    public void setMaximumScaleY(float scale) {
    }
}
