/*
 * TextView that hands itself and FONT_NAME to UIUtils.setFont after the superclass constructor,
 * whichever of the three constructors is used.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewRobotoLightFont extends TextView {


    /**
     * ButtonRobotoLightFont and EditTextRobotoLightFont use the same file name, but each class
     * keeps its own copy, so edit them together.
     */
    private static final String FONT_NAME = "Roboto-Light.ttf";

    public TextViewRobotoLightFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoLightFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoLightFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
