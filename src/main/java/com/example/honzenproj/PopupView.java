/*
 * A full-size overlay: callers set the point and text, then invalidate, since the setters do not
 * redraw. onDraw sizes a box from the text and places it beside the point.
 */
package com.example.honzenproj;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * 曲线上点的数值气泡：在(startX, startY)这一点的右上方画一个圆角框，框里写数值。
 * 由CustomFragment/CustomFragment1加到盖在曲线上的FrameLayout里，铺满整个图表区域。
 */
public class PopupView extends View {
	private float mStartX;
	private float mStartY;
	private String mValue = "";

	private float mDensity;
	private Paint mPaintBg;
	private Paint mPaintText;
	private Paint mPaintDot;
	private RectF mRect = new RectF();

	public PopupView(Context context) {
		super(context);
		mDensity = getResources().getDisplayMetrics().density;

		mPaintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintBg.setStyle(Paint.Style.FILL);
		mPaintBg.setColor(Color.argb(0xcc, 0x11, 0x22, 0x33));

		mPaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintText.setColor(Color.WHITE);
		mPaintText.setTextSize(14 * mDensity);

		mPaintDot = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintDot.setColor(Color.argb(0xcc, 0x11, 0x22, 0x33));
	}

	public void setStartX(float x) {
		mStartX = x;
	}

	public void setStartY(float y) {
		mStartY = y;
	}

	public void setValue(String value) {
		mValue = value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float pad = 6 * mDensity;
		float gap = 8 * mDensity;
		Paint.FontMetrics fm = mPaintText.getFontMetrics();
		// The width is the text plus padding on both sides, so an empty value still gives a box 12
		// dp wide.
		float w = mPaintText.measureText(mValue) + 2 * pad;
		float h = (fm.descent - fm.ascent) + 2 * pad;

		// 默认放在点的右上方，右边放不下就放到左边，上边放不下就放到下边
		float left = mStartX + gap;
		// Flips to the left when the box would cross the right edge: at width 300 px, density 2, x
		// 280 and w 80, left is 296 and 376 > 300, so left becomes 280 − 16 − 80 = 184.
		if (left + w > getWidth()) {
			left = mStartX - gap - w;
		}
		float top = mStartY - gap - h;
		if (top < 0) {
			top = mStartY + gap;
		}
		mRect.set(left, top, left + w, top + h);

		canvas.drawCircle(mStartX, mStartY, 3 * mDensity, mPaintDot);
		canvas.drawRoundRect(mRect, pad, pad, mPaintBg);
		// A baseline at top + pad minus the negative ascent keeps the text inside the padding.
		canvas.drawText(mValue, left + pad, top + pad - fm.ascent, mPaintText);
	}
}
