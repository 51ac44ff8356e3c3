// Stand-in for MPAndroidChart 3.0.x: the chart's legend, of which the app only switches the
// display off.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
