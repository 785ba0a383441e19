// Stand-in for AChartEngine's XYMultipleSeriesRenderer: the chart-wide settings (colours, texts,
// margins, axis ranges, labels, pan/zoom switches) plus one XYSeriesRenderer per series, paired
// with the dataset's series by index.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();

    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.TRANSPARENT;
    private int axesColor = Color.LTGRAY;
    private int labelsColor = Color.LTGRAY;
    private int xLabelsColor = Color.LTGRAY;
    private final int[] yLabelsColor;
    private Paint.Align yLabelsAlign = Paint.Align.RIGHT;
    private String chartTitle = "";
    private String xTitle = "";
    private String yTitle = "";
    private float chartTitleTextSize = 15, axisTitleTextSize = 12, labelsTextSize = 10, legendTextSize = 12;
    private int[] margins = { 20, 30, 10, 20 };   // top, left, bottom, right
    private float pointSize = 3;
    private boolean showCustomTextGrid;
    private boolean panX = true, panY = true, zoomX = true, zoomY = true, zoomButtonsVisible;
    private boolean antialiasing = true;
    private boolean fitLegend;
    private int selectableBuffer = 15;
    private int xLabels = 5, yLabels = 5;
    private double yAxisMin = Double.NaN, yAxisMax = Double.NaN;

    /** @param scaleNumber how many Y scales the chart has (each gets its own label colour). */
    public XYMultipleSeriesRenderer(int scaleNumber) {
        yLabelsColor = new int[Math.max(1, scaleNumber)];
        java.util.Arrays.fill(yLabelsColor, Color.LTGRAY);
    }

    public synchronized void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
    public synchronized void removeAllRenderers() { renderers.clear(); }
    public synchronized XYSeriesRenderer[] getSeriesRenderers() {
        return renderers.toArray(new XYSeriesRenderer[0]);
    }

    /** Sets the text shown under the X axis at x; a later label at the same x replaces it. */
    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public synchronized Map<Double, String> getXTextLabels() { return new TreeMap<Double, String>(xTextLabels); }

    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public void setBackgroundColor(int color) { backgroundColor = color; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public void setAxesColor(int color) { axesColor = color; }
    /** Colour of the chart title and the axis titles. */
    public void setLabelsColor(int color) { labelsColor = color; }
    public void setXLabelsColor(int color) { xLabelsColor = color; }
    public void setYLabelsColor(int scale, int color) { yLabelsColor[scale] = color; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public void setChartTitle(String title) { chartTitle = title == null ? "" : title; }
    public void setXTitle(String title) { xTitle = title == null ? "" : title; }
    public void setYTitle(String title) { yTitle = title == null ? "" : title; }
    public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    /** @param margins top, left, bottom, right, in pixels. */
    public void setMargins(int[] margins) { this.margins = margins.clone(); }
    /** Radius of CIRCLE points in pixels. */
    public void setPointSize(float size) { pointSize = size; }
    /** Draws vertical grid lines at the X text labels. */
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    /** Shrinks the legend text so the legend fits the chart's width. */
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    /** How near (in pixels) a touch must be to a point to select it. */
    public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }
    /** Approximate number of automatic X labels; 0 shows only the X text labels. */
    public void setXLabels(int count) { xLabels = count; }
    /** Approximate number of automatic Y labels. */
    public void setYLabels(int count) { yLabels = count; }
    public void setYAxisMin(double min) { yAxisMin = min; }
    public void setYAxisMax(double max) { yAxisMax = max; }

    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public int getMarginsColor() { return marginsColor; }
    public int getAxesColor() { return axesColor; }
    public int getLabelsColor() { return labelsColor; }
    public int getXLabelsColor() { return xLabelsColor; }
    public int getYLabelsColor(int scale) { return yLabelsColor[scale]; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public String getChartTitle() { return chartTitle; }
    public String getXTitle() { return xTitle; }
    public String getYTitle() { return yTitle; }
    public float getChartTitleTextSize() { return chartTitleTextSize; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public float getLegendTextSize() { return legendTextSize; }
    public int[] getMargins() { return margins.clone(); }
    public float getPointSize() { return pointSize; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public boolean isPanXEnabled() { return panX; }
    public boolean isPanYEnabled() { return panY; }
    public boolean isZoomXEnabled() { return zoomX; }
    public boolean isZoomYEnabled() { return zoomY; }
    public boolean isZoomButtonsVisible() { return zoomButtonsVisible; }
    public boolean isAntialiasing() { return antialiasing; }
    public boolean isFitLegend() { return fitLegend; }
    public int getSelectableBuffer() { return selectableBuffer; }
    public int getXLabels() { return xLabels; }
    public int getYLabels() { return yLabels; }
    public double getYAxisMin() { return yAxisMin; }
    public double getYAxisMax() { return yAxisMax; }
}
