// Stand-in for AChartEngine's XYSeriesRenderer: colour, stroke and point marker of one series.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private PointStyle pointStyle;            // null: no markers
    private boolean fillPoints;
    private float pointStrokeWidth = 1f;
    private BasicStroke stroke = BasicStroke.SOLID;
    /**
     * Fixed at 2 pixels with no setter in this stub, unlike AChartEngine, where setLineWidth
     * changes a series' line width.
     */
    private final float lineWidth = 2f;       // the app never changes it

    public void setColor(int color) { this.color = color; }
    public void setPointStyle(PointStyle style) { this.pointStyle = style; }
    public void setFillPoints(boolean fill) { this.fillPoints = fill; }
    public void setPointStrokeWidth(float width) { this.pointStrokeWidth = width; }
    public void setStroke(BasicStroke stroke) { this.stroke = stroke == null ? BasicStroke.SOLID : stroke; }

    public int getColor() { return color; }
    public PointStyle getPointStyle() { return pointStyle; }
    public boolean isFillPoints() { return fillPoints; }
    public float getPointStrokeWidth() { return pointStrokeWidth; }
    public BasicStroke getStroke() { return stroke; }
    public float getLineWidth() { return lineWidth; }
}
