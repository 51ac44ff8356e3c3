// Stand-in for MPAndroidChart 3.0.x: the data of a combined chart, a line part and a scatter
// part. getDataSets() lists the line sets first, then the scatter sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class CombinedData extends ChartData<DataSet<? extends Entry>> {

    private LineData lineData;
    private ScatterData scatterData;

    public void setData(LineData lineData) {
        this.lineData = lineData;
    }

    public void setData(ScatterData scatterData) {
        this.scatterData = scatterData;
    }

    public LineData getLineData() {
        return lineData;
    }

    @Override
    public List<DataSet<? extends Entry>> getDataSets() {
        List<DataSet<? extends Entry>> sets = new ArrayList<>();
        if (lineData != null) {
            sets.addAll(lineData.getDataSets());
        }
        if (scatterData != null) {
            sets.addAll(scatterData.getDataSets());
        }
        return sets;
    }
}
