/*
 * TextView whose three constructors each let super build the view and then pass it, with
 * FONT_NAME, to UIUtils.setFont.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewRobotoLightItalicFont extends TextView {


    private static final String FONT_NAME = "Roboto-LightItalic.ttf";

    public TextViewRobotoLightItalicFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    /**
     * Inflation from XML comes here. Because super must run first, attrs are already processed
     * when setFont is called.
     */
    public TextViewRobotoLightItalicFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoLightItalicFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
