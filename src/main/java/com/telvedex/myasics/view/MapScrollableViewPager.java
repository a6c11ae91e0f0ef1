/*
 * Makes the pager yield horizontal drags on map views to the map.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.MapView;

/**
 * A ViewPager whose pages may hold a MapView: a horizontal drag on the map pans the map instead
 * of turning the page.
 */
public class MapScrollableViewPager extends ViewPager {

	public MapScrollableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// Answering true tells the pager that the child can scroll by dx in either direction, so
		// the pager leaves the drag to it.
		if (v instanceof MapView) {
			return true;
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
