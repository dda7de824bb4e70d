// Stand-in for MPAndroidChart's YAxis (not served by any registry): a vertical axis; its labels are drawn outside the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    private boolean drawZeroLine = false;

    /** Outside the chart is the only place this stand-in draws the y labels. */
    public void setPosition(YAxisLabelPosition position) {
    }

    public void setDrawZeroLine(boolean enabled) {
        drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        return drawZeroLine;
    }
}
