// Stand-in for MPAndroidChart's Highlight (not served by any registry): a selected value; only passed around as a type.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
