// Stand-in for MPAndroidChart 3.0.x: the chart colour the app uses, Android's holo light blue.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static int getHoloBlue() {
        return Color.rgb(0x33, 0xB5, 0xE5);
    }
}
