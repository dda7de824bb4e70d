// Stand-in for MPAndroidChart's LimitLine (not served by any registry): a marked value on an axis, with a label.
// Sizes and dash lengths are in dp; the label is always drawn at the right end, above the line.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {
    public enum LimitLabelPosition { RIGHT_TOP }

    private final float limit;
    private final String label;
    private float lineWidth = 2f;
    private int lineColor = Color.RED;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float[] dash;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public void setLineWidth(float widthDp) {
        lineWidth = widthDp;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineColor(int color) {
        lineColor = color;
    }

    public int getLineColor() {
        return lineColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float sizeDp) {
        textSize = sizeDp;
    }

    public float getTextSize() {
        return textSize;
    }

    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        dash = new float[] { lineLength, spaceLength, phase };
    }

    /** Dash length, gap length and phase, or null for a solid line. */
    public float[] getDash() {
        return dash;
    }

    /** Right top is the only label place this stand-in draws. */
    public void setLabelPosition(LimitLabelPosition position) {
    }
}
