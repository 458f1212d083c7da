package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): the common part of axes,
 * legend, description and limit lines. Its setters do nothing, since nothing is drawn.
 */
public abstract class ComponentBase {
    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void setTextColor(int color) {
    }
}
