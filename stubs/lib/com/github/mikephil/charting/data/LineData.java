// Stand-in for MPAndroidChart's LineData (not served by any registry): the data sets of a LineChart and their bounds.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private int entryCount;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
        notifyDataChanged();
    }

    /** Accepted and dropped: this stand-in draws no value texts. */
    public void setValueFormatter(IValueFormatter formatter) {
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    /** Recomputes the bounds after the entries of a set changed. */
    public void notifyDataChanged() {
        entryCount = 0;
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
                entryCount++;
            }
        }
    }

    public int getEntryCount() {
        return entryCount;
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
