// Stand-in for MPAndroidChart 3.0.x: the highlighted point handed to a marker. Here it carries
// nothing; it is only a parameter type.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
