/*
 * Stand-in for the StickyListHeaders library's StickyListHeadersAdapter (not served): a list
 * adapter that also gives each position a header id and the header view for that id.
 */
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {
    /** The header shown above the first position of this position's header id. */
    View getHeaderView(int position, View convertView, ViewGroup parent);

    /** Positions next to each other with the same id share one header. */
    long getHeaderId(int position);
}
