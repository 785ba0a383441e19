// Stand-in for AChartEngine's SeriesSelection: the data point picked by a touch on the chart.
package org.achartengine.model;

public class SeriesSelection {
    private final int seriesIndex;
    private final double xValue;
    private final double value;

    public SeriesSelection(int seriesIndex, double xValue, double value) {
        this.seriesIndex = seriesIndex;
        this.xValue = xValue;
        this.value = value;
    }

    /** Index of the series in the dataset, in addSeries order. */
    public int getSeriesIndex() { return seriesIndex; }

    public double getXValue() { return xValue; }

    /** The point's Y value. */
    public double getValue() { return value; }
}
