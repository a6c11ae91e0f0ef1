/*
 * Stand-in for the SlidingMenu library's SlidingMenu (not served): a frame that holds a menu
 * behind the activity's content; opening it slides the content to the right (by drag or
 * toggle) so the menu on the left shows, with a shadow at the content's edge and the menu faded
 * while it is partly covered.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Touches anywhere on the content may drag the menu open. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    /** The activity's content view (below the action bar) slides; the action bar stays. */
    public static final int SLIDING_CONTENT = 1;

    /**
     * Every settle takes this fixed time however far the content has to move, whereas the library
     * scales its slide time with distance and speed.
     */
    private static final int DURATION_MS = 250;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenuFrame;
    private final FrameLayout mContentFrame;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;

    /**
     * Starts at 0, and any mode but TOUCHMODE_FULLSCREEN stops a drag from opening the closed
     * menu, whereas the library's margin mode (0) still opens it from a drag at the left edge.
     */
    private int mTouchMode;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadow;
    private float mFadeDegree;
    private OnOpenListener mOpenListener;
    private OnClosedListener mClosedListener;

    private boolean mOpen;
    private boolean mDragging;
    private boolean mDownOnContent;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastDx;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mMenuFrame = new FrameLayout(context);
        mMenuFrame.setVisibility(INVISIBLE);
        addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mContentFrame = new FrameLayout(context);
        addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFadePaint.setColor(0xFF000000);
        setWillNotDraw(false);
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** How much of the content stays visible at the right while the menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    /** Moves the activity's content views into this frame and puts this frame in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so the content view always slides; for SLIDING_WINDOW the library
        // slides the whole window, action bar included.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mContentFrame.addView(child);
        }
        // The content covers the menu while it slides, so it needs the window's opaque background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.windowBackground });
        Drawable background = a.getDrawable(0);
        a.recycle();
        if (background != null) {
            mContentFrame.setBackground(background);
        } else {
            mContentFrame.setBackgroundColor(0xFFFFFFFF);
        }
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        mMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, mMenuFrame, true);
    }

    public void toggle(boolean animate) {
        if (mOpen) {
            settle(false, animate);
        } else {
            settle(true, animate);
        }
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private float openAmount() {
        return mContentFrame.getTranslationX();
    }

    private void moveContent(float x) {
        if (x > 0) {
            mMenuFrame.setVisibility(VISIBLE);
        }
        mContentFrame.setTranslationX(x);
        invalidate();
    }

    /** Slides to fully open or fully closed, telling the listeners. */
    private void settle(final boolean open, boolean animate) {
        boolean wasOpen = mOpen;
        mOpen = open;
        if (open && !wasOpen && mOpenListener != null) {
            mOpenListener.onOpen();
        }
        final float target = open ? menuWidth() : 0;
        mContentFrame.animate().cancel();
        if (open) {
            mMenuFrame.setVisibility(VISIBLE);
        }
        if (!animate || openAmount() == target) {
            moveContent(target);
            finished(open);
            return;
        }
        mContentFrame.animate()
                .translationX(target)
                .setDuration(DURATION_MS)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                })
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        finished(open);
                    }
                });
    }

    private void finished(boolean open) {
        if (open != mOpen) {
            return; // another move started meanwhile
        }
        invalidate();
        if (!open) {
            mMenuFrame.setVisibility(INVISIBLE);
            if (mClosedListener != null) {
                mClosedListener.onClosed();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The menu leaves the behind offset of the content in view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        mMenuFrame.getLayoutParams().width = Math.max(0, width - mBehindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mOpen && !mDragging) {
            mContentFrame.animate().cancel();
            moveContent(menuWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mLastDx = 0;
                mDragging = false;
                mDownOnContent = ev.getX() >= openAmount();
                // While the menu is open the content only takes taps that close it.
                return mOpen && mDownOnContent;
            case MotionEvent.ACTION_MOVE:
                if (canDrag(ev)) {
                    startDrag(ev);
                    return true;
                }
                return false;
            default:
                return mDragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mLastDx = 0;
                mDragging = false;
                mDownOnContent = ev.getX() >= openAmount();
                return mOpen || (mSlidingEnabled && mTouchMode == TOUCHMODE_FULLSCREEN);
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canDrag(ev)) {
                    startDrag(ev);
                }
                if (mDragging) {
                    float dx = ev.getX() - mLastX;
                    mLastX = ev.getX();
                    if (dx != 0) {
                        mLastDx = dx;
                    }
                    moveContent(Math.max(0, Math.min(menuWidth(), openAmount() + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // The side is chosen from the last move's direction, or from half the menu
                    // width if the finger had stopped; the library weighs fling speed and distance
                    // instead.
                    boolean open = mLastDx > 0
                            || (mLastDx == 0 && openAmount() > menuWidth() / 2f);
                    settle(open, true);
                } else if (mOpen && mDownOnContent
                        && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    settle(false, true);
                }
                return true;
            default:
                return true;
        }
    }

    private boolean canDrag(MotionEvent ev) {
        if (!mSlidingEnabled || (!mOpen && mTouchMode != TOUCHMODE_FULLSCREEN)) {
            return false;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        // Closed, only a drag to the right opens; open, only a drag to the left closes.
        boolean towards = mOpen ? dx < 0 : dx > 0;
        return towards && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy);
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        mContentFrame.animate().cancel();
        if (!mOpen) {
            mOpen = true;
            if (mOpenListener != null) {
                mOpenListener.onOpen();
            }
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        int width = menuWidth();
        if (child == mMenuFrame && mFadeDegree > 0 && width > 0) {
            // The more the menu is covered, the darker it is drawn.
            float covered = 1f - Math.min(1f, openAmount() / width);
            mFadePaint.setAlpha((int) (255 * mFadeDegree * covered));
            canvas.drawRect(0, 0, width, getHeight(), mFadePaint);
        }
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float edge = mContentFrame.getLeft() + openAmount();
        if (mShadow != null && mShadowWidth > 0 && edge > 0) {
            mShadow.setBounds((int) edge - mShadowWidth, 0, (int) edge, getHeight());
            mShadow.draw(canvas);
        }
    }
}
