// Stand-in for MPAndroidChart 3.0.x: the data of a bar chart, with the bar width in x units
// (kept, not drawn).
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    private float barWidth;

    public BarData(BarDataSet dataSet) {
        addDataSet(dataSet);
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }
}
