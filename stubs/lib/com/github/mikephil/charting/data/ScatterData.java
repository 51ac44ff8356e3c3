// Stand-in for MPAndroidChart 3.0.x: the loose-points part of a chart's data; sets are added
// one by one with addDataSet.
package com.github.mikephil.charting.data;

public class ScatterData extends ChartData<ScatterDataSet> {
}
