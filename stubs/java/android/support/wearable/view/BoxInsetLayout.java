/*
 * Stand-in for the wearable support library's BoxInsetLayout (not served): a FrameLayout. The
 * host screen is square, so no inset box is needed.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Children's layout_box attributes have no effect here, whereas the library's layout uses them to
 * inset those children on round screens.
 */
public class BoxInsetLayout extends FrameLayout {
    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
