/*
 * Wraps row creation so that each row is told whether it opens its section, and watches scrolling
 * to move the pinned header and to request more rows. Subclasses supply the rows and sections. The
 * adapter counts pages itself and asks for the next one once for each list length it reaches.
 */
package com.zallavex.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base adapter for AmazingListView: a flat list of rows grouped into sections. Subclasses give the
 * rows (getAmazingView), the sections (SectionIndexer), how a row shows its section header
 * (bindSectionHeader) and how the pinned header shows a row's section (configurePinnedHeader).
 * AmazingListView installs the adapter as its scroll listener, so scrolling keeps the pinned
 * header on the first visible row's section and asks for the next page at the end of the list.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer, OnScrollListener {

    // Pages handed out so far; the first page is the one the adapter starts with.
    private int page = 1;
    // Row count at the last next-page request, so reaching the same end asks only once.
    private int countAtLastPageRequest = -1;

    /** Called when the last row comes into view; page is the number of the page wanted. */
    protected abstract void onNextPageRequested(int page);

    /**
     * Shows or hides the section header part of row view. displaySectionHeader is true for the
     * first row of its section.
     */
    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** The row view for position, as Adapter.getView. */
    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    /**
     * Fills the pinned header with the section of the row at position. alpha (0-255) falls while
     * the next section's header pushes the pinned one out.
     */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View res = getAmazingView(position, convertView, parent);
        // A row opens its section when the section's first position is the row itself. Example:
        // section 2 starts at row 7; row 7 gets true, row 8 false.
        bindSectionHeader(res, position, getPositionForSection(getSectionForPosition(position)) == position);
        return res;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).configureHeaderView(firstVisibleItem);
        }

        // Example: 20 rows, first visible 15, 5 visible gives 15 + 5 >= 20, so page 2 is requested
        // and 20 is recorded. Further scroll events at that end ask for nothing until the rows
        // grow, say to 30, when page 3 is asked for. If a page adds no rows, no further page is
        // ever requested.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                && totalItemCount != countAtLastPageRequest) {
            countAtLastPageRequest = totalItemCount;
            page++;
            onNextPageRequested(page);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
