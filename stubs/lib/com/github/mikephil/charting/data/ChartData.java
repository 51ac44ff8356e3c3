// Stand-in for MPAndroidChart 3.0.x: the data sets a chart shows. getYMin()/getYMax() are worked
// out from the entries of all its sets (Float.MAX_VALUE / -Float.MAX_VALUE when there is none).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<S extends DataSet<? extends Entry>> {

    private List<S> dataSets = new ArrayList<>();
    private boolean highlightEnabled = true;

    public List<S> getDataSets() {
        return dataSets;
    }

    public void addDataSet(S dataSet) {
        dataSets.add(dataSet);
    }

    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (S set : getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                min = Math.min(min, set.getEntryForIndex(i).getY());
            }
        }
        return min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (S set : getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                max = Math.max(max, set.getEntryForIndex(i).getY());
            }
        }
        return max;
    }
}
