/*
 * Draws a single anti-aliased filled circle centred in the padded area, repainting when the colour
 * changes.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle, as large as fits inside the view's padding, in the colour last set (black at
 * first).
 */
public class Circle extends View {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
	}

	public void setColor(int color) {
		mPaint.setColor(color);
		// invalidate makes the new colour show on the next draw.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Example: a 200x120 view with 10 px padding on each side has a 180x100 inner area, so the
		// radius is 50 and the centre is at (100, 60).
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, mPaint);
	}
}
