/*
 * Draws a half-circle gauge using Canvas angles. The constructor turns dp sizes into pixels, and
 * the setters change the radius, pointer length, coloured stripes and current value. onMeasure
 * makes the view the full diameter wide and a half circle plus one text line tall. onDraw paints
 * face, stripes, ticks, pointer and value in that order, so later layers sit on top.
 * setRealTimeValue does not redraw, so callers must invalidate() afterwards.
 */
package com.example.honzenproj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 半圆仪表盘：角度与Canvas.drawArc相同，180(左)经270(上)到360(右)。
 * 外圈是HighlightCR给出的彩色条纹，中间是指针，圆心下方显示当前值。
 * 没有设最小最大值的地方，数值1对应1度：值0指向180度，值180指向360度
 * (调试页的温度条纹0~50白、50~80绿、80以上红，正好是180+温度)。
 */
public class DashboardView extends View {

	private static final int START_ANGLE = 180;
	private static final int SWEEP_ANGLE = 180;

	private float mDensity;
	private int mRadius;          // 表盘半径(px)
	private int mPointerRadius;   // 指针长度(px)
	private int mStripeWidth;     // 条纹宽度(px)
	private List<HighlightCR> mStripeHighlight = new ArrayList<HighlightCR>();
	/**
	 * Raw value, printed as is; only the pointer angle is clamped.
	 */
	private float mRealTimeValue;

	private Paint mPaintFace;
	private Paint mPaintStripe;
	private Paint mPaintTick;
	private Paint mPaintPointer;
	private Paint mPaintText;
	private RectF mRectStripe = new RectF();
	/**
	 * Up to three decimals with trailing zeros dropped: 72.5 prints 72.5, 3.14159 prints 3.142 and
	 * 10.0 prints 10.
	 */
	private DecimalFormat mFormat = new DecimalFormat("0.###");

	public DashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDensity = getResources().getDisplayMetrics().density;
		mRadius = dp2px(80);
		mPointerRadius = dp2px(65);
		mStripeWidth = dp2px(8);

		mPaintFace = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintFace.setStyle(Paint.Style.FILL);
		mPaintFace.setColor(Color.rgb(0x11, 0x22, 0x33));

		mPaintStripe = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintStripe.setStyle(Paint.Style.STROKE);
		mPaintStripe.setStrokeWidth(mStripeWidth);

		mPaintTick = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintTick.setColor(Color.WHITE);
		mPaintTick.setStrokeWidth(dp2px(1));

		mPaintPointer = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintPointer.setColor(Color.WHITE);
		mPaintPointer.setStrokeWidth(dp2px(3));
		mPaintPointer.setStrokeCap(Paint.Cap.ROUND);

		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextAlign(Paint.Align.CENTER);
		mPaintText.setTextSize(dp2px(18));
	}

	// 表盘半径，单位dp
	public void setRadius(int dp) {
		mRadius = dp2px(dp);
		// The measured size depends on mRadius, so a new layout pass is needed.
		requestLayout();
	}

	// 指针长度，单位dp
	public void setPointerRadius(int dp) {
		mPointerRadius = dp2px(dp);
	}

	// 外圈条纹的角度范围和颜色
	public void setStripeHighlightColorAndRange(List<HighlightCR> stripeHighlight) {
		mStripeHighlight = stripeHighlight;
	}

	// 当前值，调用者随后invalidate()
	public void setRealTimeValue(float value) {
		mRealTimeValue = value;
	}

	private int dp2px(int dp) {
		// Rounds to nearest: at density 1.5, 65 dp gives 97.5 + 0.5 = 98 px and 8 dp gives 12 px.
		return (int) (dp * mDensity + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 宽是整个圆的直径，高是半圆加上圆心下方的数值
		Paint.FontMetrics fm = mPaintText.getFontMetrics();
		int width = getPaddingLeft() + 2 * mRadius + getPaddingRight();
		// The height is the half circle, one text line from ascent to descent, and 8 dp of spacing
		// below the centre.
		int height = getPaddingTop() + mRadius + (int) (fm.descent - fm.ascent) + dp2px(8) + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Horizontal centre of the whole view, while cy keeps the top of the arc on the top
		// padding.
		float cx = getWidth() / 2f;
		float cy = getPaddingTop() + mRadius;

		// 底盘：半圆加下方写数值的一块
		mRectStripe.set(cx - mRadius, cy - mRadius, cx + mRadius, cy + mRadius);
		canvas.drawArc(mRectStripe, START_ANGLE, SWEEP_ANGLE, true, mPaintFace);
		canvas.drawRect(cx - mRadius, cy, cx + mRadius, getHeight() - getPaddingBottom(), mPaintFace);

		// 彩色条纹
		float r = mRadius - mStripeWidth / 2f;
		// A stroke is centred on its path, so shrinking the radius by half the stroke width keeps
		// the stripe's outer edge on the face edge.
		mRectStripe.set(cx - r, cy - r, cx + r, cy + r);
		for (HighlightCR h : mStripeHighlight) {
			mPaintStripe.setColor(h.getColor());
			canvas.drawArc(mRectStripe, h.getStartAngle(), h.getSweepAngle(), false, mPaintStripe);
		}

		// 刻度：每10度一格，每30度长一些
		for (int a = START_ANGLE; a <= START_ANGLE + SWEEP_ANGLE; a += 10) {
			double rad = Math.toRadians(a);
			float rOut = mRadius - mStripeWidth;
			// From 180 to 360 in steps of 10 gives 19 ticks; the seven at 180, 210 … 360 are 8 dp
			// long instead of 4. Every tick starts at the stripe's inner edge.
			float rIn = rOut - ((a - START_ANGLE) % 30 == 0 ? dp2px(8) : dp2px(4));
			// Screen y grows downward, so sin(270°) = -1 points the tick up.
			canvas.drawLine(cx + rOut * (float) Math.cos(rad), cy + rOut * (float) Math.sin(rad),
					cx + rIn * (float) Math.cos(rad), cy + rIn * (float) Math.sin(rad), mPaintTick);
		}

		// 指针：值1对应1度，超出半圆的停在两端
		float angle = START_ANGLE + mRealTimeValue;
		// Clamped: a value of -5 stays at 180, a value of 200 (380°) stops at 360, and 72.5 points
		// to 252.5°.
		if (angle < START_ANGLE) {
			angle = START_ANGLE;
		} else if (angle > START_ANGLE + SWEEP_ANGLE) {
			angle = START_ANGLE + SWEEP_ANGLE;
		}
		double rad = Math.toRadians(angle);
		canvas.drawLine(cx, cy, cx + mPointerRadius * (float) Math.cos(rad),
				cy + mPointerRadius * (float) Math.sin(rad), mPaintPointer);
		canvas.drawCircle(cx, cy, dp2px(5), mPaintPointer);

		// 当前值写在圆心下方
		Paint.FontMetrics fm = mPaintText.getFontMetrics();
		// The ascent is negative, so the top of the digits lands 6 dp below the centre.
		canvas.drawText(mFormat.format(mRealTimeValue), cx, cy + dp2px(6) - fm.ascent, mPaintText);
	}
}
