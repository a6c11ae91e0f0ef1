/*
 * TextView form of ButtonHelveticaNeueLTComFont: the same "HelveticaNeueLTCom-Lt.ttf" name goes to
 * UIUtils.setFont at the end of each constructor.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewHelveticaNeueLTComFont extends TextView {


    public TextViewHelveticaNeueLTComFont(Context context) {
        super(context);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }

    /**
     * Layout inflation uses this form. The same name also sits in the other two constructors and
     * in the Button variant.
     */
    public TextViewHelveticaNeueLTComFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }

    public TextViewHelveticaNeueLTComFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }
}
