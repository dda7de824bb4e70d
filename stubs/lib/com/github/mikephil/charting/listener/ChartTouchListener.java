// Stand-in for MPAndroidChart's ChartTouchListener (not served by any registry): only its gesture kinds.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { SINGLE_TAP }
}
