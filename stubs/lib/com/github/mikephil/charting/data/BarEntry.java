// Stand-in for MPAndroidChart 3.0.x: one bar of a bar chart, an x position and a height.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
