/*
 * Runs after the layout's children have been inflated and strips the children whose tag names the
 * other app. The activity is found by walking the context's wrapper chain.
 */
package com.telvedex.myasics.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The root of a layout that both phone apps inflate under one name, each looking up its own
 * views: a child tagged "newer" is the newer app's part, one tagged "older" the older app's. Only
 * the part of the app whose activity inflates the layout is kept, the other is taken out, so each
 * app finds only its own views even where both parts use an id (the run screens' chrono_layout);
 * the newer app's activities are those in com.zallavex.
 */
public class AppPartsLayout extends LinearLayout {

    public AppPartsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are often inflated with a wrapped context, so the activity is found by unwrapping
        // it.
        Activity activity = activityOf(getContext());
        if (activity == null) {
            // With no activity in the chain, both parts are kept.
            return;
        }
        String shown = activity.getClass().getName().startsWith("com.zallavex.") ? "newer" : "older";
        // Going from the last child down keeps the indices still to be visited valid as children
        // are removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            // Untagged children are always kept. Example: for an activity in com.zallavex, shown
            // is "newer" and the child tagged "older" is removed; any tag other than the shown one
            // is removed too.
            if (child.getTag() != null && !shown.equals(child.getTag())) {
                removeViewAt(i);
            }
        }
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            // Unwrapping stops at the first context that is not a ContextWrapper.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
