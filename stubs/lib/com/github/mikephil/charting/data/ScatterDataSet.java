// Stand-in for MPAndroidChart 3.0.x: the entries of a set of loose points, with their shape and
// size (kept, not drawn).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.charts.ScatterChart;

import java.util.List;

public class ScatterDataSet extends DataSet<Entry> {

    private ScatterChart.ScatterShape scatterShape;
    private float scatterShapeSize;

    public ScatterDataSet(List<Entry> values, String label) {
        super(values, label);
    }

    public void setScatterShape(ScatterChart.ScatterShape scatterShape) {
        this.scatterShape = scatterShape;
    }

    public void setScatterShapeSize(float scatterShapeSize) {
        this.scatterShapeSize = scatterShapeSize;
    }
}
