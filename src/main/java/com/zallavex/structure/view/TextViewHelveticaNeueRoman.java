/*
 * TextView that, after super in each of its three constructors, passes itself and
 * "HelveticaNeueLTStd-Roman.otf" to UIUtils.setFont.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewHelveticaNeueRoman extends TextView {


    public TextViewHelveticaNeueRoman(Context context) {
        super(context);
        UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
    }

    public TextViewHelveticaNeueRoman(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
    }

    /**
     * defStyle only reaches the superclass. Because super runs first, setFont is called on a view
     * whose style has already been applied.
     */
    public TextViewHelveticaNeueRoman(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, "HelveticaNeueLTStd-Roman.otf");
    }
}
