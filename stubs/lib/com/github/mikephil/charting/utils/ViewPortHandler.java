// Stand-in for MPAndroidChart's ViewPortHandler (not served by any registry): this stand-in's LineChart does not zoom
// and always shows all of its data, so the zoom limits are dropped.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    public void setMaximumScaleX(float scale) {
    }

    public void setMaximumScaleY(float scale) {
    }
}
