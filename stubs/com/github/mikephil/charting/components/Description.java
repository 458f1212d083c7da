package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): the chart's description.
 */
public class Description extends ComponentBase {
}
