// Stand-in for the gauge library's GaugeView: a round dial with a 0..15 scale, a needle at the
// target value and a text (e.g. the speed) shown inside the dial. Usable from XML layouts.
package org.codeandmagic.android.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class GaugeView extends View {
    /**
     * The scale is fixed at 0 to 15 in this stub, whereas the library's GaugeView takes its scale
     * range, divisions and colours from XML attributes.
     */
    private static final float MIN = 0, MAX = 15;
    /** The scale runs clockwise from START_ANGLE over SWEEP degrees (0 degrees = 3 o'clock). */
    private static final float START_ANGLE = 135, SWEEP = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile float targetValue = MIN;
    private volatile String displayValue = "";

    public GaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyle) {
        // The AttributeSet only reaches View here, so gauge-specific XML attributes in a layout
        // have no effect in this stub.
        super(context, attrs, defStyle);
    }

    /** Moves the needle to value, kept within 0..15 (NaN counts as 0). */
    public void setTargetValue(float value) {
        // The needle jumps straight to the clamped value on the next draw, unlike the library,
        // which animates the needle towards the target over several frames.
        targetValue = Float.isNaN(value) ? MIN : Math.max(MIN, Math.min(MAX, value));
        redraw();
    }

    /** Sets the text shown in the lower half of the dial. */
    public void setDisplayValue(String text) {
        displayValue = text == null ? "" : text;
        redraw();
    }

    private void redraw() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (200 * getResources().getDisplayMetrics().density);
        int w = resolveSize(preferred, widthMeasureSpec);
        int h = resolveSize(preferred, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;

        // Dial face and rim.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff202830);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius * 0.04f);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(cx, cy, radius * 0.98f, paint);

        // Ticks every 0.5, numbered at each whole value.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.12f);
        for (int i = 0; i <= (int) (MAX - MIN) * 2; i++) {
            boolean major = i % 2 == 0;
            double a = Math.toRadians(angleOf(MIN + i / 2f));
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            float outer = radius * 0.88f, inner = radius * (major ? 0.76f : 0.82f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius * (major ? 0.02f : 0.01f));
            paint.setColor(Color.WHITE);
            canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, paint);
            if (major) {
                float tr = radius * 0.64f;
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(String.valueOf((int) MIN + i / 2), cx + tr * cos,
                        cy + tr * sin - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }

        // Display text in the lower half.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 0.16f);
        canvas.drawText(displayValue, cx, cy + radius * 0.55f, paint);

        // Needle and hub.
        double a = Math.toRadians(angleOf(targetValue));
        float len = radius * 0.8f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(radius * 0.03f);
        paint.setColor(Color.RED);
        canvas.drawLine(cx, cy, cx + len * (float) Math.cos(a), cy + len * (float) Math.sin(a), paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        canvas.drawCircle(cx, cy, radius * 0.07f, paint);
    }

    private static float angleOf(float value) {
        return START_ANGLE + (value - MIN) / (MAX - MIN) * SWEEP;
    }
}
