// Stand-in for MPAndroidChart 3.0.x: a labelled horizontal line at a y value (kept, not drawn).
package com.github.mikephil.charting.components;

public class LimitLine {

    private float limit;
    private String label;
    private int lineColor;
    private float textSize;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }
}
