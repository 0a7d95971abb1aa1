/*
 * Draws up to three filled rectangles across the view's full height, each starting where the
 * previous one ended. Their widths are the current ratios times the view's width. setRatios stores
 * the ratios and calls invalidate to schedule a redraw.
 */
package com.valdaza.apps.linearcolorbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jrummyapps.ui.R;

/**
 * A bar split into three coloured segments, left to right, whose widths follow the ratios given to
 * {@link #setRatios(float, float, float)}. Whatever the ratios leave over stays the background.
 */
public class LinearColorBar extends LinearLayout {

	private float mRedRatio;
	private float mYellowRatio;
	private float mGreenRatio;

	private final Paint mPaint = new Paint();
	private final int mLeftColor;
	private final int mMiddleColor;
	private final int mRightColor;

	public LinearColorBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default; this turns drawing back on so that the segments
		// appear.
		setWillNotDraw(false);
		mPaint.setStyle(Paint.Style.FILL);
		mLeftColor = context.getResources().getColor(R.color.linear_colorbar_left);
		mMiddleColor = context.getResources().getColor(R.color.linear_colorbar_middle);
		mRightColor = context.getResources().getColor(R.color.linear_colorbar_right);
	}

	public void setRatios(float red, float yellow, float green) {
		mRedRatio = red;
		mYellowRatio = yellow;
		mGreenRatio = green;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int left = 0;
		// Widths are truncated to whole pixels. With width 200 and ratios 0.25, 0.5 and 0.5, the
		// segments span 0–50, 50–150 and 150–250, and the last is cut to 200.
		int right = left + (int) (width * mRedRatio);
		left = drawSegment(canvas, left, right, height, mLeftColor);
		right = left + (int) (width * mYellowRatio);
		left = drawSegment(canvas, left, right, height, mMiddleColor);
		right = left + (int) (width * mGreenRatio);
		drawSegment(canvas, left, Math.min(right, width), height, mRightColor);
	}

	private int drawSegment(Canvas canvas, int left, int right, int height, int color) {
		// A segment of zero width draws nothing but still returns right as the next segment's
		// left.
		if (right > left) {
			mPaint.setColor(color);
			canvas.drawRect(left, 0, right, height, mPaint);
		}
		return right;
	}
}
