// Stand-in for AChartEngine's XYMultipleSeriesDataset: the ordered list of series a chart draws.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> series = new ArrayList<XYSeries>();

    public synchronized void addSeries(XYSeries s) { series.add(s); }

    public synchronized void clear() { series.clear(); }

    /** The series in addSeries order, copied so callers may change the dataset meanwhile. */
    public synchronized XYSeries[] getSeries() { return series.toArray(new XYSeries[0]); }
}
