package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (a chart renderer not served here): a limit line. It keeps
 * its label; style setters do nothing.
 */
public class LimitLine extends ComponentBase {
    public enum LimitLabelPosition {
        LEFT_TOP
    }

    private final String label;

    /**
     * The limit value is dropped here, while the library keeps it and returns it from getLimit.
     */
    public LimitLine(float limit, String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setLineWidth(float width) {
    }

    public void setLineColor(int color) {
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
    }

    public void setLabelPosition(LimitLabelPosition position) {
    }
}
