/*
 * Replaces the height spec so the ListView measures every row; the shift by two keeps the size
 * inside the bits MeasureSpec leaves beside its two mode bits.
 */
package com.example.honzenproj;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的ListView：放在外层ListView的表项里，高度按全部行计算，所有行都显示出来。
 */
public class NoScrollListView extends ListView {

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度给到最大(AT_MOST)，ListView就按所有行的高度测量
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
