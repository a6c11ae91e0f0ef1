/*
 * Stand-in for the StickyListHeaders library's StickyListHeadersListView (not served): a
 * ListView that puts the adapter's header above the first row of each header id and keeps the
 * header of the top row's section pinned at the top while scrolling (pushed up by the next one).
 */
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter mSticky;
    private View mPinnedHeader;
    private long mPinnedId;
    private boolean mPinnedStale;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mPinnedStale = true; // bind the pinned header again from the new data
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mSticky != null) {
            mSticky.unregisterDataSetObserver(mObserver);
        }
        mSticky = null;
        mPinnedHeader = null;
        if (adapter instanceof StickyListHeadersAdapter) {
            mSticky = (StickyListHeadersAdapter) adapter;
            mSticky.registerDataSetObserver(mObserver);
            adapter = new SectionAdapter(mSticky);
        }
        super.setAdapter(adapter);
    }

    /** Whether the adapter position starts a new header id. */
    private boolean startsSection(int position) {
        return position == 0 || mSticky.getHeaderId(position) != mSticky.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSticky == null || getChildCount() == 0) {
            return;
        }
        // The top visible row must be one of the adapter's rows, not a header or footer view of
        // the list (an empty header view of the list may sit above it with no height).
        int listTop = getPaddingTop();
        int first = 0;
        while (first < getChildCount() - 1 && getChildAt(first).getBottom() <= listTop) {
            first++;
        }
        View top = getChildAt(first);
        int position = getFirstVisiblePosition() + first - getHeaderViewsCount();
        if (!(top instanceof RowView) || position < 0 || position >= mSticky.getCount()) {
            return;
        }
        RowView row = (RowView) top;
        if (row.mHeader != null && top.getTop() >= listTop) {
            return; // the section's own header is fully in view
        }

        long id = mSticky.getHeaderId(position);
        if (mPinnedHeader == null || mPinnedStale || id != mPinnedId) {
            mPinnedHeader = mSticky.getHeaderView(position, mPinnedHeader, this);
            mPinnedId = id;
            mPinnedStale = false;
        }
        View header = mPinnedHeader;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

        // The next section's header pushes the pinned one up out of the way.
        int offset = 0;
        for (int i = first + 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RowView && ((RowView) child).mHeader != null) {
                offset = Math.min(0, child.getTop() - listTop - header.getMeasuredHeight());
                break;
            }
            if (child.getTop() - listTop > header.getMeasuredHeight()) {
                break;
            }
        }

        canvas.save();
        canvas.clipRect(getPaddingLeft(), listTop, getPaddingLeft() + width, getHeight());
        canvas.translate(getPaddingLeft(), listTop + offset);
        header.draw(canvas);
        canvas.restore();
    }

    /** One list row: the section header (only on a section's first row) above the item view. */
    private static class RowView extends LinearLayout {
        View mHeader;
        View mItem;
        View mSpareHeader;

        RowView(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        void show(View header, View item) {
            if (header != null) {
                mSpareHeader = header;
            }
            if (header == mHeader && item == mItem) {
                return;
            }
            removeAllViews();
            if (header != null) {
                detach(header);
                addView(header);
            }
            detach(item);
            addView(item);
            mHeader = header;
            mItem = item;
        }

        private static void detach(View view) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /** Wraps the app's adapter so every row carries its section header when it starts one. */
    private class SectionAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter mDelegate;

        SectionAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mDelegate.areAllItemsEnabled();
        }

        @Override
        public boolean isEmpty() {
            return mDelegate.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowView row = convertView instanceof RowView
                    ? (RowView) convertView : new RowView(parent.getContext());
            View item = mDelegate.getView(position, row.mItem, parent);
            View header = null;
            if (startsSection(position)) {
                header = mDelegate.getHeaderView(position, row.mSpareHeader, row);
            }
            row.show(header, item);
            return row;
        }
    }
}
