/*
 * AutoCompleteTextView that applies a custom font from its XML attributes through
 * UiUtil.setCustomFont when inflated with an attribute set.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.UiUtil;

public class StyleableAutoCompleteTextView extends AutoCompleteTextView {
	
	/**
	 * Built from code there are no attributes, so the default typeface stays.
	 */
	public StyleableAutoCompleteTextView(Context context) {
		super(context);
	}

	public StyleableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableAutoCompleteTextView, 0);
	}

	public StyleableAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableAutoCompleteTextView, 0);
	}
}
