/*
 * Stand-in for Smoothie's AsyncListView (not served): the app only inflates it and uses it as a
 * ListView (its rows load their own images), so it is a plain ListView here.
 */
package org.lucasr.smoothie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AsyncListView extends ListView {
    public AsyncListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
