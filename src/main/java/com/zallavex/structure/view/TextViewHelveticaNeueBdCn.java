/*
 * TextView that passes itself and the .otf file name below to UIUtils.setFont after super, in each
 * constructor, so every way of creating it makes the same call.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zallavex.library.UIUtils;

public class TextViewHelveticaNeueBdCn extends TextView {


    public TextViewHelveticaNeueBdCn(Context context) {
        super(context);
        UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
    }

    public TextViewHelveticaNeueBdCn(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
    }

    /**
     * The literal is repeated in each constructor, so keep all three equal when editing.
     */
    public TextViewHelveticaNeueBdCn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, "HelveticaNeueLTW1G-BdCn.otf");
    }
}
