/*
 * TextView that passes itself and FONT_NAME to UIUtils.setFont once super returns, in all three
 * constructors, so code and XML creation make the same call.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewRobotoBoldCondensedFont extends TextView {


    /**
     * The single source for the file name used by every constructor below.
     */
    private static final String FONT_NAME = "Roboto-BoldCondensed.ttf";

    public TextViewRobotoBoldCondensedFont(Context context) {
        super(context);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoBoldCondensedFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, FONT_NAME);
    }

    public TextViewRobotoBoldCondensedFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, FONT_NAME);
    }
}
