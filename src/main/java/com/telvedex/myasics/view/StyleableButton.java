/*
 * A Button that applies the font named by the first attribute of its styleable, through
 * UiUtil.setCustomFont, after the normal inflation.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.UiUtil;

public class StyleableButton extends Button {

	/**
	 * With no AttributeSet, setCustomFont is skipped and the view keeps the inherited typeface.
	 */
	public StyleableButton(Context context) {
		super(context);
	}

	public StyleableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The font is set after super, so it overrides any typeface the style applied; index 0 is
		// the styleable's first attribute.
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableButton, 0);
	}

	public StyleableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableButton, 0);
	}
}
