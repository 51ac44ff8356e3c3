// Stand-in for MPAndroidChart 3.0.x: a point of two floats (a marker's offset).
package com.github.mikephil.charting.utils;

public class MPPointF {

    private float x;
    private float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
