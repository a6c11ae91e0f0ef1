/*
 * Stand-in for the wearable support library's DismissOverlayView (not served): hidden until
 * show(); then a dark overlay that closes its activity when tapped.
 */
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class DismissOverlayView extends FrameLayout {
    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void show() {
        setBackgroundColor(0xCC000000);
        setVisibility(VISIBLE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }
}
