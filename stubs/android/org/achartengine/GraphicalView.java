// Stand-in for AChartEngine's GraphicalView: a View that draws the dataset as a line chart with
// the renderer's settings, picks the point nearest the last touch, and pans (drag) / zooms
// (+/- buttons) when the renderer enables it.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

public class GraphicalView extends View {
    private static final int GRID_COLOR = 0xffcccccc;
    /**
     * This stub uses a fixed factor, unlike AChartEngine, which takes the step from the renderer's
     * zoom rate (1.5 by default).
     */
    private static final float ZOOM_STEP = 1.5f;

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final List<PanListener> panListeners = new CopyOnWriteArrayList<PanListener>();
    private final XYSeriesRenderer defaultSeriesRenderer = new XYSeriesRenderer();
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final int touchSlop;

    /** Range the user panned or zoomed to (xMin, xMax, yMin, yMax); null while it follows data. */
    private double[] userRange;
    /** Plot area and range of the last drawing, used to map touches to data. */
    private final RectF plot = new RectF();
    private double[] shownRange;
    private final RectF zoomInRect = new RectF(), zoomOutRect = new RectF();

    private float touchX = Float.NaN, touchY = Float.NaN;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** Redraws the chart; may be called from any thread. */
    public void repaint() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * The data point nearest the last touch, within the renderer's selectable buffer (pixels), as
     * drawn last; null if no point is that near or nothing has been touched or drawn yet.
     */
    public SeriesSelection getCurrentSeriesAndPoint() {
        double[] r = shownRange;
        if (r == null || Float.isNaN(touchX) || plot.isEmpty()) {
            return null;
        }
        float buffer = renderer.getSelectableBuffer();
        SeriesSelection best = null;
        double bestDistance = 0;
        XYSeries[] series = dataset.getSeries();
        for (int i = 0; i < series.length; i++) {
            double[][] pts = series[i].snapshot();
            for (int j = 0; j < pts[0].length; j++) {
                float px = toScreenX(pts[0][j], r), py = toScreenY(pts[1][j], r);
                if (px < plot.left - 1 || px > plot.right + 1 || py < plot.top - 1 || py > plot.bottom + 1) {
                    continue;   // not visible
                }
                double d = Math.hypot(px - touchX, py - touchY);
                if (d <= buffer && (best == null || d < bestDistance)) {
                    best = new SeriesSelection(i, pts[0][j], pts[1][j]);
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    // Records every touch before the app's OnTouchListener and onTouchEvent see it, so the
    // listener's getCurrentSeriesAndPoint() on ACTION_UP uses the lifting position.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                dragging = true;
            }
            if (dragging && (renderer.isPanXEnabled() || renderer.isPanYEnabled())) {
                pan(x - lastX, y - lastY);
            }
            lastX = x;
            lastY = y;
            break;
        case MotionEvent.ACTION_UP:
            if (!dragging && renderer.isZoomButtonsVisible()) {
                if (zoomInRect.contains(x, y)) {
                    zoom(1 / ZOOM_STEP);
                } else if (zoomOutRect.contains(x, y)) {
                    zoom(ZOOM_STEP);
                }
            }
            break;
        default:
            break;
        }
        return true;
    }

    private void pan(float dx, float dy) {
        double[] r = shownRange;
        if (r == null || plot.isEmpty()) {
            return;
        }
        r = r.clone();
        if (renderer.isPanXEnabled()) {
            double shift = dx * (r[1] - r[0]) / plot.width();
            r[0] -= shift;
            r[1] -= shift;
        }
        if (renderer.isPanYEnabled()) {
            double shift = dy * (r[3] - r[2]) / plot.height();
            r[2] += shift;
            r[3] += shift;
        }
        userRange = r;
        shownRange = r;
        invalidate();
        for (PanListener l : panListeners) {
            l.panApplied();
        }
    }

    /** Scales the enabled axes' spans by factor about the middle (factor < 1 zooms in). */
    private void zoom(float factor) {
        double[] r = shownRange;
        if (r == null || !(renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
            return;
        }
        r = r.clone();
        if (renderer.isZoomXEnabled()) {
            double mid = (r[0] + r[1]) / 2, half = (r[1] - r[0]) / 2 * factor;
            r[0] = mid - half;
            r[1] = mid + half;
        }
        if (renderer.isZoomYEnabled()) {
            double mid = (r[2] + r[3]) / 2, half = (r[3] - r[2]) / 2 * factor;
            r[2] = mid - half;
            r[3] = mid + half;
        }
        userRange = r;
        shownRange = r;
        invalidate();
    }

    /** xMin, xMax, yMin, yMax: the user's pan/zoom range, else X fitted to the data and Y from the renderer. */
    private double[] computeRange(XYSeries[] series) {
        if (userRange != null) {
            return userRange.clone();
        }
        // X always fits the data here, unlike AChartEngine, which uses the renderer's X axis
        // minimum and maximum when they are set.
        double xMin = Double.POSITIVE_INFINITY, xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY, yMax = Double.NEGATIVE_INFINITY;
        for (XYSeries s : series) {
            double[][] pts = s.snapshot();
            for (int j = 0; j < pts[0].length; j++) {
                xMin = Math.min(xMin, pts[0][j]);
                xMax = Math.max(xMax, pts[0][j]);
                yMin = Math.min(yMin, pts[1][j]);
                yMax = Math.max(yMax, pts[1][j]);
            }
        }
        if (!(xMin <= xMax)) {
            xMin = 0;
            xMax = 1;
        } else if (xMin == xMax) {
            xMax = xMin + 1;
        }
        if (!Double.isNaN(renderer.getYAxisMin())) {
            yMin = renderer.getYAxisMin();
        }
        if (!Double.isNaN(renderer.getYAxisMax())) {
            yMax = renderer.getYAxisMax();
        }
        if (!(yMin <= yMax)) {
            yMin = 0;
            yMax = 1;
        } else if (yMin == yMax) {
            yMax = yMin + 1;
        }
        return new double[] { xMin, xMax, yMin, yMax };
    }

    private float toScreenX(double x, double[] r) {
        return (float) (plot.left + (x - r[0]) / (r[1] - r[0]) * plot.width());
    }

    private float toScreenY(double y, double[] r) {
        return (float) (plot.bottom - (y - r[2]) / (r[3] - r[2]) * plot.height());
    }

    /** About count evenly spaced round values between min and max. */
    private static List<Double> ticks(double min, double max, int count) {
        List<Double> out = new ArrayList<Double>();
        if (count <= 0 || !(max > min)) {
            return out;
        }
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 2.5 ? 2.5 : f <= 5 ? 5 : 10) * magnitude;
        for (double v = Math.ceil(min / step) * step; v <= max + step * 1e-9; v += step) {
            out.add(Math.abs(v) < step * 1e-9 ? 0 : v);
        }
        return out;
    }

    private static String format(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        String s = String.format(Locale.US, "%.2f", v);
        return s.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYSeries[] series = dataset.getSeries();
        XYSeriesRenderer[] seriesRenderers = renderer.getSeriesRenderers();
        double[] r = computeRange(series);
        int w = getWidth(), h = getHeight();
        int[] m = renderer.getMargins();
        float labelSize = renderer.getLabelsTextSize();
        float axisTitleSize = renderer.getAxisTitleTextSize();
        float titleSize = renderer.getChartTitleTextSize();
        float legendSize = renderer.getLegendTextSize();
        float pad = labelSize / 3;
        String chartTitle = renderer.getChartTitle(), xTitle = renderer.getXTitle(), yTitle = renderer.getYTitle();
        Map<Double, String> textLabels = renderer.getXTextLabels();
        List<Double> xTicks = ticks(r[0], r[1], renderer.getXLabels());
        List<Double> yTicks = ticks(r[2], r[3], renderer.getYLabels());
        boolean hasXLabels = !textLabels.isEmpty() || !xTicks.isEmpty();
        boolean hasLegend = false;
        for (XYSeries s : series) {
            hasLegend |= s.getTitle().length() > 0;
        }

        paint.reset();
        paint.setAntiAlias(renderer.isAntialiasing());
        paint.setTextSize(labelSize);
        float yLabelWidth = 0;
        for (double v : yTicks) {
            yLabelWidth = Math.max(yLabelWidth, paint.measureText(format(v)));
        }

        // The caller's margins, each grown when too small for the texts placed in it.
        float top = Math.max(m[0], chartTitle.length() > 0 ? titleSize + 2 * pad : 0);
        float left = Math.max(m[1], yLabelWidth + 2 * pad + (yTitle.length() > 0 ? axisTitleSize + pad : 0));
        float bottom = Math.max(m[2], (hasXLabels ? labelSize + 2 * pad : 0)
                + (xTitle.length() > 0 ? axisTitleSize + pad : 0) + (hasLegend ? legendSize + 2 * pad : 0));
        float right = m[3];
        if (h - top - bottom < h / 4f) {
            // Too short for that: the caller's margins as set, so the plot keeps its place.
            top = m[0];
            bottom = m[2];
        }
        plot.set(left, top, w - right, h - bottom);
        zoomInRect.setEmpty();
        zoomOutRect.setEmpty();
        if (plot.width() <= 0 || plot.height() <= 0) {
            plot.setEmpty();
            shownRange = null;
            return;
        }
        shownRange = r;

        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }

        // X labels (text labels and automatic ones), custom text grid, Y labels.
        paint.setStrokeWidth(1);
        paint.setTextAlign(Paint.Align.CENTER);
        float xLabelBaseline = plot.bottom + pad + labelSize;
        for (Map.Entry<Double, String> e : textLabels.entrySet()) {
            double x = e.getKey();
            if (x < r[0] - 1e-9 || x > r[1] + 1e-9) {
                continue;
            }
            float px = toScreenX(x, r);
            if (renderer.isShowCustomTextGrid()) {
                paint.setColor(GRID_COLOR);
                canvas.drawLine(px, plot.top, px, plot.bottom, paint);
            }
            paint.setColor(renderer.getXLabelsColor());
            canvas.drawText(e.getValue(), px, xLabelBaseline, paint);
        }
        paint.setColor(renderer.getXLabelsColor());
        for (double x : xTicks) {
            canvas.drawText(format(x), toScreenX(x, r), xLabelBaseline, paint);
        }
        Paint.Align align = renderer.getYLabelsAlign();
        paint.setTextAlign(align);
        float yLabelX = align == Paint.Align.LEFT ? plot.left - pad - yLabelWidth
                : align == Paint.Align.CENTER ? plot.left - pad - yLabelWidth / 2 : plot.left - pad;
        for (double y : yTicks) {
            float py = toScreenY(y, r);
            paint.setColor(renderer.getAxesColor());
            canvas.drawLine(plot.left - pad / 2, py, plot.left, py, paint);
            paint.setColor(renderer.getYLabelsColor(0));
            canvas.drawText(format(y), yLabelX, py + labelSize / 3, paint);
        }

        // Axes.
        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);

        // Series, each with the renderer of the same index.
        canvas.save();
        canvas.clipRect(plot);
        for (int i = 0; i < series.length; i++) {
            XYSeriesRenderer sr = i < seriesRenderers.length ? seriesRenderers[i] : defaultSeriesRenderer;
            double[][] pts = series[i].snapshot();
            int n = pts[0].length;
            paint.setColor(sr.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(sr.getLineWidth());
            float[] dashes = sr.getStroke().getIntervals();
            paint.setPathEffect(dashes == null ? null : new DashPathEffect(dashes, 0));
            path.reset();
            for (int j = 0; j < n; j++) {
                float px = toScreenX(pts[0][j], r), py = toScreenY(pts[1][j], r);
                if (j == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            PointStyle style = sr.getPointStyle();
            if (style == PointStyle.CIRCLE) {
                paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                for (int j = 0; j < n; j++) {
                    canvas.drawCircle(toScreenX(pts[0][j], r), toScreenY(pts[1][j], r), renderer.getPointSize(), paint);
                }
            } else if (style == PointStyle.POINT) {
                paint.setStrokeWidth(sr.getPointStrokeWidth());
                paint.setStrokeCap(Paint.Cap.ROUND);
                for (int j = 0; j < n; j++) {
                    canvas.drawPoint(toScreenX(pts[0][j], r), toScreenY(pts[1][j], r), paint);
                }
                paint.setStrokeCap(Paint.Cap.BUTT);
            }
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);

        // Chart title (shrunk to fit the width) and axis titles.
        paint.setColor(renderer.getLabelsColor());
        paint.setTextAlign(Paint.Align.CENTER);
        if (chartTitle.length() > 0) {
            paint.setTextSize(titleSize);
            float width = paint.measureText(chartTitle);
            if (width > w - 2 * pad) {
                paint.setTextSize(titleSize * (w - 2 * pad) / width);
            }
            canvas.drawText(chartTitle, w / 2f, top - pad - paint.descent(), paint);
        }
        paint.setTextSize(axisTitleSize);
        float belowLabels = plot.bottom + (hasXLabels ? labelSize + 2 * pad : 0);
        if (xTitle.length() > 0) {
            canvas.drawText(xTitle, plot.centerX(), belowLabels + axisTitleSize, paint);
            belowLabels += axisTitleSize + pad;
        }
        if (yTitle.length() > 0) {
            float cx = pad + axisTitleSize * 0.8f, cy = plot.centerY();
            canvas.save();
            canvas.rotate(-90, cx, cy);
            canvas.drawText(yTitle, cx, cy, paint);
            canvas.restore();
        }

        // Legend: a colour swatch and the title of each titled series, in one row.
        if (hasLegend) {
            paint.setTextSize(legendSize);
            float total = 0;
            for (XYSeries s : series) {
                if (s.getTitle().length() > 0) {
                    total += legendSize * 2.5f + paint.measureText(s.getTitle());
                }
            }
            float size = legendSize;
            if (renderer.isFitLegend() && total > plot.width()) {
                size = legendSize * plot.width() / total;
                paint.setTextSize(size);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            float x = plot.left, baseline = belowLabels + pad + size;
            for (int i = 0; i < series.length; i++) {
                String title = series[i].getTitle();
                if (title.length() == 0) {
                    continue;
                }
                XYSeriesRenderer sr = i < seriesRenderers.length ? seriesRenderers[i] : defaultSeriesRenderer;
                paint.setColor(sr.getColor());
                paint.setStrokeWidth(sr.getLineWidth());
                canvas.drawLine(x, baseline - size / 3, x + size * 1.5f, baseline - size / 3, paint);
                paint.setStrokeWidth(1);
                paint.setColor(renderer.getLabelsColor());
                canvas.drawText(title, x + size * 2, baseline, paint);
                x += size * 2.5f + paint.measureText(title);
            }
        }

        // Zoom buttons at the plot's top right.
        if (renderer.isZoomButtonsVisible() && (renderer.isZoomXEnabled() || renderer.isZoomYEnabled())) {
            float s = Math.max(labelSize * 2, 24), gap = s / 4;
            zoomOutRect.set(plot.right - gap - s, plot.top + gap, plot.right - gap, plot.top + gap + s);
            zoomInRect.set(zoomOutRect.left - gap - s, zoomOutRect.top, zoomOutRect.left - gap, zoomOutRect.bottom);
            drawButton(canvas, zoomInRect, "+");
            drawButton(canvas, zoomOutRect, "-");
        }
    }

    private void drawButton(Canvas canvas, RectF rect, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xccffffff);
        canvas.drawRoundRect(rect, rect.width() / 6, rect.width() / 6, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        canvas.drawRoundRect(rect, rect.width() / 6, rect.width() / 6, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(rect.height() * 0.7f);
        canvas.drawText(text, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
