// Stand-in for AChartEngine's PanListener: told after the chart view has been panned by a drag.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
