// Stand-in for MPAndroidChart's Description (not served by any registry): the chart has no description text to draw, so the switch is dropped.
package com.github.mikephil.charting.components;

public class Description {
    public void setEnabled(boolean enabled) {
    }
}
