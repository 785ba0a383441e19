/*
 * Builds a panel that slides up from below its parent's bottom edge by changing its own bottom
 * margin. The round handle button sends its touches to onTouch, which passes them to a
 * GestureDetector. onScroll drags the panel with the finger, onSingleTapUp toggles it, and
 * releasing after a drag snaps it to whichever end is nearer. Snaps and toggles go through
 * AsyncMove, which counts steps on a background thread and applies each clamped step on the UI
 * thread.
 */
package com.example.honzenproj;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A vertical panel with a round handle button above a content container. A negative bottomMargin
 * hides the panel, and the margin stays between -mBottomMargin (closed) and 0 (open).
 */
public class CustomSlidingDrawer extends LinearLayout implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private static final String TAG = "CustomSlidingDrawer";

	private Button btnHandler;
	private LinearLayout container;
	/**
	 * Step size for AsyncMove and, through mBottomMargin, the full travel. It must be nonzero,
	 * because AsyncMove divides by it.
	 */
	private int moveDistance;
	/**
	 * Holds the travel as a positive number equal to the absolute value of the distance.
	 */
	private int mBottomMargin = 0;

	/**
	 * Holds only the latest onScroll step. onDown resets it and mIsScrolling at the start of each
	 * gesture.
	 */
	private float mScrollY;
	private boolean mIsScrolling = false;

	private GestureDetector mGestureDetector;

	public CustomSlidingDrawer(Context context, View handler, int width,
			int height, int distance) {
		super(context);
		moveDistance = distance;

		mGestureDetector = new GestureDetector(context, this);
		// With long-press off, holding a finger still yields scroll events.
		mGestureDetector.setIsLongpressEnabled(false);

		// The passed handler must already carry LinearLayout.LayoutParams, or this cast fails.
		LinearLayout.LayoutParams handlerLp = (LinearLayout.LayoutParams) handler
				.getLayoutParams();
		handlerLp.weight = 1.0f;
		handler.setLayoutParams(handlerLp);

		LayoutParams lp = new LayoutParams(width, height);
		// Starting at -distance places the panel fully closed.
		lp.bottomMargin = -moveDistance;
		mBottomMargin = Math.abs(lp.bottomMargin);
		this.setLayoutParams(lp);
		this.setOrientation(VERTICAL);
		this.setBackgroundColor(Color.argb(0, 17, 17, 17));

		btnHandler = new Button(context);
		btnHandler.setBackground(getResources().getDrawable(R.drawable.circle_button));
		btnHandler.setLayoutParams(new LinearLayout.LayoutParams(spToPx(40),spToPx(40)));
		btnHandler.setOnTouchListener(this);
		addView(btnHandler);

		container = new LinearLayout(context);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(container);
	}

	public void fillPanelContainer(View view) {
		container.addView(view);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		mScrollY = 0;
		mIsScrolling = false;

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		mIsScrolling = true;
		mScrollY = distanceY; // this event's step, not the drag's total
		LayoutParams lp = (LayoutParams) this.getLayoutParams();
		// Moving up opens the panel, clamped at 0. Moving down closes it, clamped at
		// -mBottomMargin.
		if (lp.bottomMargin < -1 && mScrollY > 0) {

			// distanceY is positive when the finger moves up, so a margin of -300 with a step of
			// 20 becomes -280.
			lp.bottomMargin = Math.min(lp.bottomMargin + (int) mScrollY, 0);
			this.setLayoutParams(lp);
		} else if (lp.bottomMargin > -mBottomMargin && mScrollY < 0) {

			lp.bottomMargin = Math.max(lp.bottomMargin + (int) mScrollY,
					-mBottomMargin);
			this.setLayoutParams(lp);
		}

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this
				.getLayoutParams();
		// Any partly open position counts as closed, so a tap there opens the panel fully; only a
		// margin of 0 closes it.
		if (lp.bottomMargin < 0) {
			new AsyncMove().execute(moveDistance);

		} else if (lp.bottomMargin >= 0) {
			new AsyncMove().execute(-moveDistance);

		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mIsScrolling) {
				LayoutParams lp = (android.widget.LinearLayout.LayoutParams) this
						.getLayoutParams();
				// Snaps to the nearer end: with a travel of 300, a margin of -120 is at or above
				// -150 and opens, while -200 closes.
				if (lp.bottomMargin >= -mBottomMargin / 2) {
					new AsyncMove().execute(moveDistance);

				} else if (lp.bottomMargin < -mBottomMargin / 2) {

					new AsyncMove().execute(-moveDistance);
				}
			}
		}

		// The detector still sees every event, including the release, and its onDown resets the
		// scroll flag for the next gesture.
		return mGestureDetector.onTouchEvent(event);
	}

	//sp转换为像素
  	private int spToPx(int size) {
        Resources r = getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,size,r.getDisplayMetrics());
     }
	class AsyncMove extends AsyncTask<Integer, Integer, Void> {
		// 第一个参数为向doInBackground传参的参数类型，第二个为doInBackground传递给onProgressUpdate的参数类型，第三个为doInBackground返回的参数类型

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 每次调用publishProgress（）都执行一次
			Log.e(TAG, "AsyncMove onProgressUpdate");
			// Runs on the UI thread. Each step is clamped to the range -mBottomMargin to 0, so
			// extra steps stop at the end.
			LayoutParams lp = (LayoutParams) getLayoutParams();
			if (values[0] < 0) {
				lp.bottomMargin = Math.max(lp.bottomMargin + values[0],
						-mBottomMargin);
			} else {
				lp.bottomMargin = Math
						.min(lp.bottomMargin + values[0], 0);

			}
			setLayoutParams(lp);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// execute的参数将传给此方法
			// 在后台线程中运行，不能进行更改ui的操作
			Log.e(TAG, "AsyncMove doInBackground");
			int times;

			// 计算需要移动的次数
			if (mBottomMargin % Math.abs(params[0]) == 0) {
				times = mBottomMargin / Math.abs(params[0]);
			} else {
				times = (mBottomMargin / Math.abs(params[0]) + 1);
			}
			// 数据传递，当调用publishProgress时会触发onProgressUpdate（）方法
			for (int i = 0; i < times; i++) {
				// Every published step carries the same signed value that was passed to execute.
				publishProgress(params);
			}
			return null;
		}
	}
}
