// Stand-in for AChartEngine's PointStyle: the marker shapes the app's charts use.
package org.achartengine.chart;

public enum PointStyle {
    /** A circle of the renderer's point size, filled or outlined. */
    CIRCLE,
    /** A round dot as wide as the series renderer's point stroke width. */
    POINT
}
