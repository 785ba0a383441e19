/*
 * One coloured arc of the gauge, fixed in the constructor with no setters; DashboardView passes
 * start and sweep straight to Canvas.drawArc and the colour to its stroke paint.
 */
package com.example.honzenproj;

/**
 * 仪表盘上的一段彩色条纹：起始角度、扫过的角度(与Canvas.drawArc相同，180为左，270为上，360为右)和颜色。
 */
public class HighlightCR {
	private int startAngle;
	private int sweepAngle;
	private int color;

	public HighlightCR(int startAngle, int sweepAngle, int color) {
		this.startAngle = startAngle;
		this.sweepAngle = sweepAngle;
		this.color = color;
	}

	public int getStartAngle() {
		return startAngle;
	}

	public int getSweepAngle() {
		return sweepAngle;
	}

	public int getColor() {
		return color;
	}
}
