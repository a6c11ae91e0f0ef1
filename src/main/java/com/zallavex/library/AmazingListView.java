/*
 * Draws a section header pinned over the list, or hands it to a listener's layout. The adapter
 * becomes the scroll listener. Each scroll calls configureHeaderView with the first visible
 * position, which fills the header, works out its upward offset and fade, and reports visibility
 * changes. Measure, layout and draw handle the header only while it has no parent.
 */
package com.zallavex.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView with a pinned section header. The header view shows the section of the first visible
 * row (through AmazingAdapter.configurePinnedHeader) and sits at the top of the list; when the next
 * section's first row reaches the top, it pushes the header up and out. The adapter must be an
 * AmazingAdapter.
 *
 * The listener hears when the header starts or stops being shown. If the listener places the
 * header view in a layout of its own, that layout shows it; otherwise the list draws it itself.
 */
public class AmazingListView extends ListView {

    public interface OnAmazingListViewListner {
        /** The pinned header became visible (true) or hidden (false) for the row at position. */
        void onHeaderViewVisible(boolean isHeaderVisible, int position, View headerView);
    }

    private AmazingAdapter adapter;
    private View headerView;
    private boolean headerViewVisible;
    private int headerOffsetY;
    private OnAmazingListViewListner listener;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // A new layout pass measures and places the header before it is drawn.
        requestLayout();
    }

    public void setListener(OnAmazingListViewListner listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type fails this cast with a ClassCastException.
        this.adapter = (AmazingAdapter) adapter;
        // ListView keeps a single scroll listener, so a listener set later replaces the adapter
        // and the header stops following the scroll.
        setOnScrollListener(this.adapter);
        super.setAdapter(adapter);
    }

    /**
     * Shows the pinned header for the section of the row at position, or hides it when the list
     * is empty or position is outside every section.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }

        boolean visible = adapter.getCount() > 0 && position >= 0
                && adapter.getSectionForPosition(position) >= 0;

        int alpha = 255;
        // The offset is reset on each call, so it stays 0 unless the push-up case below applies.
        headerOffsetY = 0;
        if (visible) {
            // When the next row starts a new section, its header pushes the pinned one up by
            // however much of the pinned header it overlaps.
            int nextSection = adapter.getSectionForPosition(position + 1);
            boolean nextStartsSection = nextSection >= 0
                    && nextSection != adapter.getSectionForPosition(position);
            View firstView = getChildAt(0);
            int headerHeight = headerView.getHeight();
            if (nextStartsSection && firstView != null && headerHeight > 0) {
                int bottom = firstView.getBottom();
                if (bottom < headerHeight) {
                    // Example: a header 40 high and a first row whose bottom is at 25 give an
                    // offset of -15 and an alpha of 255 * 25 / 40 = 159 in integer math.
                    headerOffsetY = bottom - headerHeight;
                    alpha = 255 * (headerHeight + headerOffsetY) / headerHeight;
                }
            }
            adapter.configurePinnedHeader(headerView, position, alpha);
        }

        // The listener hears only changes, not every scroll.
        if (visible != headerViewVisible) {
            headerViewVisible = visible;
            if (listener != null) {
                listener.onHeaderViewVisible(visible, position, headerView);
            }
        }
        // Redraws even when the visibility is unchanged, so a new offset and alpha show.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null && headerView.getParent() == null) {
            // The header is measured with the list's own specs, and only when the list draws it
            // itself.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null && headerView.getParent() == null) {
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            // Runs after the children are placed, because the push-up reads the first child's
            // bottom.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first so the header paints over them, shifted up by headerOffsetY.
        super.dispatchDraw(canvas);
        if (headerViewVisible && headerView != null && headerView.getParent() == null) {
            canvas.save();
            canvas.translate(0, headerOffsetY);
            headerView.draw(canvas);
            canvas.restore();
        }
    }
}
