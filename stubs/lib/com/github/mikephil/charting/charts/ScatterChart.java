// Stand-in for MPAndroidChart 3.0.x: only the point shapes of scatter data sets; the app never
// shows a ScatterChart view itself.
package com.github.mikephil.charting.charts;

public class ScatterChart {

    public enum ScatterShape {
        CIRCLE
    }
}
