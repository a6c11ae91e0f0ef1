/* Stand-in for ActionBarSherlock's SearchView (not served): the platform's search view, taking the library's query and close listeners. */
package com.actionbarsherlock.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Extends the platform widget, which needs API 11, unlike the library's own backported SearchView.
 */
public class SearchView extends android.widget.SearchView {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface OnCloseListener {
        boolean onClose();
    }

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQueryTextListener(final OnQueryTextListener listener) {
        super.setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQueryTextSubmit(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return listener.onQueryTextChange(newText);
            }
        });
    }

    public void setOnCloseListener(final OnCloseListener listener) {
        super.setOnCloseListener(listener == null ? null : new android.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return listener.onClose();
            }
        });
    }
}
