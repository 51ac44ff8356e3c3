// Stand-in for MPAndroidChart 3.0.x: the line part of a chart's data.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData(LineDataSet dataSet) {
        addDataSet(dataSet);
    }
}
