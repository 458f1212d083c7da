package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): a y axis.
 */
public class YAxis extends AxisBase {
}
