/*
 * TextView sharing Roboto-Bold.ttf with ButtonRobotoBoldFont; every constructor builds the view
 * through super and then calls UIUtils.setFont with itself and FONT_NAME.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewRobotoBoldFont extends TextView {


    private static final String FONT_NAME = "Roboto-Bold.ttf";

    /**
     * This is the path for views built in code. It takes no attrs, so the font call is its only
     * difference from a plain TextView.
     */
    public TextViewRobotoBoldFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoBoldFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoBoldFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
