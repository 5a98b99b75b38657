package com.dortevex.life.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's whole window content. A drag to the right that starts at the left edge
 * moves the content with the finger; let go past a third of the width and the activity finishes,
 * otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {
	private final int mSlop;
	private final int mEdge;
	private Activity mActivity;
	private View mContent;
	private boolean mCanSwipe = true;
	private float mDownX;
	private float mDownY;
	private boolean mTracking;
	private boolean mDragging;

	public SwipeBackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mEdge = (int) (24 * getResources().getDisplayMetrics().density);
	}

	/** Moves the window's content view into this layout and puts this layout in its place. */
	public void attachToActivity(Activity activity) {
		mActivity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		mContent = decor.getChildAt(0);
		decor.removeView(mContent);
		addView(mContent);
		decor.addView(this, 0);
	}

	public void setCanSwipe(boolean canSwipe) {
		mCanSwipe = canSwipe;
	}

	public boolean isCanSwipe() {
		return mCanSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return drag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return drag(ev) || mTracking;
	}

	/** Follows one gesture; true while it drags the content. */
	private boolean drag(MotionEvent ev) {
		if (!mCanSwipe || mContent == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTracking = mDownX < mEdge;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (mTracking && !mDragging && dx > mSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
			}
			if (mDragging) {
				mContent.setTranslationX(Math.max(0, dx));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean dragged = mDragging;
			mTracking = false;
			mDragging = false;
			if (dragged) {
				if (mContent.getTranslationX() > getWidth() / 3f) {
					mActivity.finish();
				} else {
					mContent.animate().translationX(0);
				}
				return true;
			}
			break;
		}
		return mDragging;
	}
}
