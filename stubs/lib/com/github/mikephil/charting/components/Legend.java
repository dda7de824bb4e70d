// Stand-in for MPAndroidChart's Legend (not served by any registry): this stand-in's chart draws no legend, so its settings are dropped.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendForm { LINE }

    public void setForm(LegendForm form) {
    }

    public void setEnabled(boolean enabled) {
    }
}
