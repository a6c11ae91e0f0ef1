/*
 * Replaces the parent's height limit with an effectively unbounded one, so the grid reports its
 * full content height.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that is as tall as all its rows, for use inside a scrolling list (a month of the
 * plan calendar inside an ExpandableListView). It never scrolls itself.
 */
public class NonScrollableGridView extends GridView {

	public NonScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with the largest size a spec can carry lets the grid measure every row.
		int expandedHeightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(Integer.MAX_VALUE), MeasureSpec.AT_MOST);
		// The width spec is passed on unchanged, so columns are laid out as usual; only the height
		// limit is lifted.
		super.onMeasure(widthMeasureSpec, expandedHeightSpec);
	}
}
