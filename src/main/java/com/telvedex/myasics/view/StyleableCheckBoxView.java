/*
 * CheckBox that applies a custom font through UiUtil.setCustomFont, using its own styleable,
 * whenever it is inflated with XML attributes.
 */
package com.telvedex.myasics.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.telvedex.myasics.R;
import com.telvedex.myasics.utils.UiUtil;

public class StyleableCheckBoxView extends CheckBox {

	/**
	 * No attributes here, so no custom font is applied.
	 */
	public StyleableCheckBoxView(Context context) {
		super(context);
	}

	public StyleableCheckBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableCheckBoxView, 0);
	}

	public StyleableCheckBoxView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		UiUtil.setCustomFont(this, context, attrs,
				R.styleable.com_telvedex_myasics_view_StyleableCheckBoxView, 0);
	}
}
