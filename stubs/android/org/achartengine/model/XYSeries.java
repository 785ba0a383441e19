// Stand-in for AChartEngine's XYSeries: a titled list of (x, y) points. All methods are
// synchronized so a view can draw (via snapshot) while another thread adds points.
package org.achartengine.model;

public class XYSeries {
    private final String title;
    private double[] xs = new double[16];
    private double[] ys = new double[16];
    private int count;

    public XYSeries(String title) {
        this.title = title == null ? "" : title;
    }

    public String getTitle() { return title; }

    public synchronized void add(double x, double y) {
        if (count == xs.length) {
            xs = java.util.Arrays.copyOf(xs, count * 2);
            ys = java.util.Arrays.copyOf(ys, count * 2);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    public synchronized void clear() { count = 0; }

    public synchronized int getItemCount() { return count; }

    public synchronized double getX(int index) {
        check(index);
        return xs[index];
    }

    public synchronized double getY(int index) {
        check(index);
        return ys[index];
    }

    /** Copies the points as {xs, ys}, each of getItemCount() length, under one lock. */
    public synchronized double[][] snapshot() {
        return new double[][] { java.util.Arrays.copyOf(xs, count), java.util.Arrays.copyOf(ys, count) };
    }

    private void check(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + count);
        }
    }
}
