/*
 * Lets animators move the layout by a fraction of its size. The setters store the fraction and
 * translate by it at once. onSizeChanged applies a stored non-zero fraction again whenever the
 * size changes, so the offset keeps tracking the size after a resize.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that object animators can slide by a fraction of its own size: the properties
 * "xFraction" and "yFraction" move it by that many widths or heights (1 is one whole width to the
 * right, -1 one whole width to the left). The fraction is kept, so a value set before the first
 * layout is applied as soon as the size is known.
 */
public class SlidingFrameLayout extends FrameLayout {

	/**
	 * Only these fields drive onSizeChanged. A translation set directly with setTranslationX is
	 * overwritten there whenever xFraction is non-zero.
	 */
	private float xFraction = 0;
	private float yFraction = 0;

	public SlidingFrameLayout(Context context) {
		super(context);
	}

	public SlidingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public float getXFraction() {
		return xFraction;
	}

	public void setXFraction(float xFraction) {
		this.xFraction = xFraction;
		// Before the first layout getWidth() is 0, so the view stays in place until onSizeChanged.
		// With a width of 400, a fraction of -0.5 gives -200 px.
		setTranslationX(getWidth() * xFraction);
	}

	public float getYFraction() {
		return yFraction;
	}

	public void setYFraction(float yFraction) {
		this.yFraction = yFraction;
		setTranslationY(getHeight() * yFraction);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An animation by fraction may have started before the view was measured; place it now.
		// A view never moved by fraction keeps whatever translation it has.
		if (xFraction != 0) {
			setTranslationX(w * xFraction);
		}
		if (yFraction != 0) {
			setTranslationY(h * yFraction);
		}
	}
}
