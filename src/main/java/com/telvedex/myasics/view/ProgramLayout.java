package com.telvedex.myasics.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of a layout that both phone apps inflate under the same name, each looking up its own
 * views. A child tagged with a package prefix ("com.zallavex." for the newer app's screens,
 * "com.telvedex." for the older app's) is that program's part, and it is taken out when another
 * program's screen inflates the layout, so each screen shows and finds only its own views.
 */
public class ProgramLayout extends LinearLayout {

	public ProgramLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Context context = getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof Activity) {
			String screen = context.getClass().getName();
			for (int i = getChildCount() - 1; i >= 0; i--) {
				Object program = getChildAt(i).getTag();
				if (program instanceof String && !screen.startsWith((String) program)) {
					removeViewAt(i);
				}
			}
		}
	}
}
