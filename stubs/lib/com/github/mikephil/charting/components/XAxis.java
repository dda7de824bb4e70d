// Stand-in for MPAndroidChart's XAxis (not served by any registry): the horizontal axis; its labels are drawn below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /** Bottom is the only place this stand-in draws the x labels. */
    public void setPosition(XAxisPosition position) {
    }
}
