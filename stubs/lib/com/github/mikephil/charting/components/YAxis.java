// Stand-in for MPAndroidChart 3.0.x: a vertical axis, with its fixed range and its limit lines;
// tests read the limit lines back with getLimitLines().
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {

    private List<LimitLine> limitLines = new ArrayList<>();
    private float axisMaximum;
    private float axisMinimum;

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMaximum(float axisMaximum) {
        this.axisMaximum = axisMaximum;
    }

    public void setAxisMinimum(float axisMinimum) {
        this.axisMinimum = axisMinimum;
    }
}
