/*
 * Button whose every constructor first lets the superclass build the view, then passes it and
 * FONT_NAME to UIUtils.setFont.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zallavex.library.UIUtils;

public class ButtonRobotoLightFont extends Button {


    private static final String FONT_NAME = "Roboto-Light.ttf";

    public ButtonRobotoLightFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    /**
     * Inflating an XML tag uses this form. Since super must come first, the superclass has read
     * attrs before setFont is called.
     */
    public ButtonRobotoLightFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public ButtonRobotoLightFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
