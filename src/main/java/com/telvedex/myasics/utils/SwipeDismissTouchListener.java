/*
 * Tracks one touch gesture at a time in mutable fields. A down event records the start and opens a
 * velocity tracker. Move events past the slop start a swipe and drag and fade the view. An up
 * event chooses between dismiss, slide back and click, and a cancel slides the view back.
 * endGesture then clears the fields for the next gesture. A missing tracker means no down event
 * was seen, and later events of that gesture are then ignored.
 */
package com.telvedex.myasics.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that lets a list row be swiped away sideways. A swipe past half the row's width,
 * or a fast fling, slides the row out and reports onDismiss; a shorter swipe slides it back. A tap
 * without a swipe reports onClick. After onDismiss the row is put back in place (not faded), so
 * the callback decides what is shown, for example by hiding the row to uncover an undo layer
 * behind it.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	/**
	 * Distance in pixels a finger must move sideways before the touch counts as a swipe rather
	 * than a tap.
	 */
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	private final long mAnimationTime;

	private final View mView;
	private final Object mToken;
	private final OnDismissCallback mCallback;

	/**
	 * Starts at 1 so the fade never divides by zero before the view has been laid out.
	 */
	private int mViewWidth = 1;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	/**
	 * Distance the view was dragged by this gesture, used to undo the view's own offset on each
	 * incoming event.
	 */
	private float mTranslationX;

	/**
	 * Told when the view has been swiped away or tapped. The token is the one given to the
	 * constructor.
	 */
	public interface OnDismissCallback {
		void onDismiss(View view, Object token);

		void onClick(View view, Object token);
	}

	public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(view.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Only flings far faster than the platform's minimum fling speed can dismiss the view.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mView = view;
		mToken = token;
		mCallback = callback;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// The view may already be moved, so the event is put back into the row's resting frame.
		motionEvent.offsetLocation(mTranslationX, 0);

		// The width is read lazily on touch, because it is 0 until layout has run; once it is 2 or
		// more it is kept.
		if (mViewWidth < 2) {
			mViewWidth = mView.getWidth();
		}

		switch (motionEvent.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			mDownX = motionEvent.getRawX();
			mDownY = motionEvent.getRawY();
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(motionEvent);
			// Returning true on down is what makes the following move and up events reach this
			// listener.
			return true;
		}

		case MotionEvent.ACTION_UP: {
			if (mVelocityTracker == null) {
				break;
			}

			float deltaX = motionEvent.getRawX() - mDownX;
			mVelocityTracker.addMovement(motionEvent);
			// Units of 1000 give velocities in pixels per second.
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());

			if (mSwiping) {
				boolean dismiss = false;
				boolean dismissRight = false;
				// mViewWidth / 2 is integer division. Example: on a 600 px row, a 350 px drag
				// passes 300 and dismisses to the right, while a 250 px drag can only dismiss
				// through the fling test.
				if (Math.abs(deltaX) > mViewWidth / 2) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
						&& absVelocityY < absVelocityX && (velocityX > 0) == (deltaX > 0)) {
					// A fling counts only in the direction the row was already dragged.
					dismiss = true;
					dismissRight = velocityX > 0;
				}

				if (dismiss) {
					mView.animate()
							.translationX(dismissRight ? mViewWidth : -mViewWidth)
							.alpha(0)
							.setDuration(mAnimationTime)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									// The listener is removed first so later animations on this
									// view do not call onDismiss again, since the animator keeps
									// its listener.
									mView.animate().setListener(null);
									mCallback.onDismiss(mView, mToken);
									// Resetting after the callback lets the callback hide or
									// change the row before it reappears in place.
									mView.setTranslationX(0);
									mView.setAlpha(1);
								}
							});
				} else {
					mView.animate()
							.translationX(0)
							.alpha(1)
							.setDuration(mAnimationTime)
							.setListener(null);
				}
			} else if (Math.abs(deltaX) <= mSlop && Math.abs(motionEvent.getRawY() - mDownY) <= mSlop) {
				// A tap is reported only when neither axis moved beyond the slop and no swipe
				// started.
				mCallback.onClick(mView, mToken);
			}

			// Runs on every up event that had a down, whether the view was dismissed, slid back or
			// tapped.
			endGesture();
			return true;
		}

		case MotionEvent.ACTION_CANCEL: {
			if (mVelocityTracker == null) {
				break;
			}

			mView.animate()
					.translationX(0)
					.alpha(1)
					.setDuration(mAnimationTime)
					.setListener(null);
			endGesture();
			return true;
		}

		case MotionEvent.ACTION_MOVE: {
			if (mVelocityTracker == null) {
				break;
			}

			mVelocityTracker.addMovement(motionEvent);
			float deltaX = motionEvent.getRawX() - mDownX;
			// Once set, mSwiping stays true until endGesture, even if the finger comes back within
			// the slop.
			if (Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				// From here on the list may not take the gesture over for scrolling.
				if (mView.getParent() != null) {
					mView.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}

			if (mSwiping) {
				mTranslationX = deltaX;
				mView.setTranslationX(deltaX);
				// The row fades out as it moves, reaching transparent at half its width.
				mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
			}
			return true;
		}
		}
		// Other actions, and up, cancel or move events without a tracker, are not consumed.
		return false;
	}

	/** Forgets the gesture that has just ended, so the next one starts afresh. */
	private void endGesture() {
		// Only called on up or cancel after the tracker was checked, so it is never null here.
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mTranslationX = 0;
		mDownX = 0;
		mDownY = 0;
		mSwiping = false;
	}
}
