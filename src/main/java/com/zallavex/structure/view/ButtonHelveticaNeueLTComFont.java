/*
 * Button that passes itself and one font file name to UIUtils.setFont after the superclass call in
 * each of its three constructors.
 */
package com.zallavex.structure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.zallavex.library.UIUtils;

public class ButtonHelveticaNeueLTComFont extends Button {


    public ButtonHelveticaNeueLTComFont(Context context) {
        super(context);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }

    /**
     * Layout inflation uses this form. The name is written out in every constructor, so changing
     * the font means editing all three.
     */
    public ButtonHelveticaNeueLTComFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }

    public ButtonHelveticaNeueLTComFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        UIUtils.setFont(this, "HelveticaNeueLTCom-Lt.ttf");
    }
}
