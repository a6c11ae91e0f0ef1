/*
 * EditText that takes a custom font from its XML attributes via UiUtil.setCustomFont; the
 * code-only constructor keeps the default typeface.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.UiUtil;

public class StyleableEditText extends EditText {

	public StyleableEditText(Context context) {
		super(context);
	}

	public StyleableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableEditText, 0);
	}

	public StyleableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableEditText, 0);
	}
}
