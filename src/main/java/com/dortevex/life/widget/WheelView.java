/*
 * Touch moves feed doScroll, which adds to mOffset and shifts mCurrentItem each time the offset
 * passes half a row, so the offset always ends within half a row of zero. On release a fast enough
 * gesture starts a Scroller fling, and a slower one starts justify(), which scrolls the offset
 * back to zero. Both are driven by the mStep runnable on animation frames, which feeds the
 * scroller's movement back into doScroll. mScrolling marks a gesture from its first move to the
 * moment the offset settles, and the listeners hear started and finished at those two points.
 */
package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker showing five rows of its adapter's items; the middle row is the current item,
 * drawn larger and followed by the label. Dragging or flinging moves the items; when the motion
 * stops the wheel settles on a row and the scrolling listeners hear onScrollingFinished. A cyclic
 * wheel wraps from the last item to the first.
 */
public class WheelView extends View {
	/** Pixels added to TEXT_SIZE_CURRENT to make one row's height. */
	public int ADDITIONAL_ITEM_HEIGHT;
	public int TEXT_SIZE;
	public int TEXT_SIZE_CURRENT;
	public int LABLE_SIZE_CURRENT;

	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private String mLabel;
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final TextPaint mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller mScroller;
	private final int mMinFling;
	private VelocityTracker mVelocityTracker;
	private float mLastY;
	private int mLastScrollY;
	// How far the rows are moved down from their rest place, within half a row
	private int mOffset;
	private boolean mScrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// The sizes are given in dp and turned into pixels with the screen density.
		ADDITIONAL_ITEM_HEIGHT = (int) (15 * density);
		TEXT_SIZE = (int) (16 * density);
		TEXT_SIZE_CURRENT = (int) (20 * density);
		LABLE_SIZE_CURRENT = (int) (14 * density);
		mScroller = new Scroller(context);
		mMinFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		// Switching to a shorter adapter pulls the current item back to the last index, or to 0
		// when the new adapter is empty.
		if (mCurrentItem >= itemsCount()) {
			mCurrentItem = Math.max(0, itemsCount() - 1);
		}
		mOffset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** A cyclic wheel wraps an index out of range; any other wheel ignores it. */
	public void setCurrentItem(int index) {
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		if (mCyclic) {
			// The double modulo also wraps negative indexes, so with 10 items -1 becomes 9 and 12
			// becomes 2.
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		mCurrentItem = index;
		// Jumping to an item drops any partial drag offset and tells no listener.
		mOffset = 0;
		invalidate();
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private int itemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	private int itemHeight() {
		return TEXT_SIZE_CURRENT + ADDITIONAL_ITEM_HEIGHT;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		mPaint.setTextSize(TEXT_SIZE_CURRENT);
		// The width is that of the widest item at the larger current-item size.
		for (int i = 0; i < itemsCount(); i++) {
			width = Math.max(width, mPaint.measureText(mAdapter.getItem(i)));
		}
		if (mLabel != null) {
			mPaint.setTextSize(LABLE_SIZE_CURRENT);
			// The label's width is added twice to keep the item text centred while the label sits
			// to its right.
			width += mPaint.measureText(mLabel) * 2 + ADDITIONAL_ITEM_HEIGHT;
		}
		setMeasuredDimension(
				resolveSize((int) width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int rowHeight = itemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		mPaint.setColor(0xFFCCCCCC);
		canvas.drawLine(0, centerY - rowHeight / 2f, getWidth(), centerY - rowHeight / 2f, mPaint);
		canvas.drawLine(0, centerY + rowHeight / 2f, getWidth(), centerY + rowHeight / 2f, mPaint);
		int count = itemsCount();
		if (count == 0) {
			return;
		}
		mPaint.setTextAlign(Paint.Align.CENTER);
		// half is 3, so 7 rows are drawn, one more than the visible rows on each side, which keeps
		// the edges filled while mOffset shifts the rows by up to half a row.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			mPaint.setTextSize(i == 0 ? TEXT_SIZE_CURRENT : TEXT_SIZE);
			mPaint.setColor(i == 0 ? 0xFF222222 : 0xFF999999);
			// Subtracting half of ascent plus descent centres the text on its row, whatever its
			// size.
			float baseline = centerY + i * rowHeight + mOffset - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(mAdapter.getItem(index), centerX, baseline, mPaint);
		}
		if (mLabel != null) {
			mPaint.setTextSize(TEXT_SIZE_CURRENT);
			// The label starts just right of the current item's text, so its place changes with
			// that item's width.
			float left = centerX + mPaint.measureText(mAdapter.getItem(mCurrentItem)) / 2 + ADDITIONAL_ITEM_HEIGHT / 3f;
			mPaint.setTextSize(LABLE_SIZE_CURRENT);
			mPaint.setColor(0xFF222222);
			mPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(mLabel, left, centerY - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (itemsCount() == 0) {
			// Touches are still consumed, so an empty wheel doesn't pass them on to the views
			// behind it.
			return true;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running fling or settle, so the finger takes over at once.
			mScroller.forceFinished(true);
			removeCallbacks(mStep);
			mLastY = event.getY();
			if (getParent() != null) {
				// This keeps a scrolling parent from taking the gesture once the wheel has it.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling) {
				mScrolling = true;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingStarted(this);
				}
			}
			doScroll((int) (event.getY() - mLastY));
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The argument 1000 makes the velocity pixels per second, the unit that mMinFling is
			// in.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// A tap with no move never set mScrolling, so it starts no settle and no listener
			// hears of it.
			if (mScrolling) {
				if (Math.abs(velocity) > mMinFling) {
					mLastScrollY = 0;
					// The fling has no limits here; a wheel that isn't cyclic stops at its ends
					// through the checks in doScroll.
					mScroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
					postOnAnimation(mStep);
				} else {
					justify();
				}
			}
			break;
		}
		return true;
	}

	/** Moves the rows by dy pixels, changing the current item each time a row passes the middle. */
	private void doScroll(int dy) {
		int rowHeight = itemHeight();
		int count = itemsCount();
		mOffset += dy;
		// For example, with a 50-pixel row an offset of 30 passes 25, so it becomes -20 and the
		// item before the current one moves to the middle.
		while (mOffset > rowHeight / 2) {
			if (!mCyclic && mCurrentItem == 0) {
				// At the first item of a wheel that isn't cyclic, the offset is held at half a row
				// and any fling is stopped.
				mOffset = rowHeight / 2;
				mScroller.forceFinished(true);
				break;
			}
			mOffset -= rowHeight;
			mCurrentItem = (mCurrentItem - 1 + count) % count;
		}
		while (mOffset < -rowHeight / 2) {
			if (!mCyclic && mCurrentItem == count - 1) {
				mOffset = -rowHeight / 2;
				mScroller.forceFinished(true);
				break;
			}
			mOffset += rowHeight;
			mCurrentItem = (mCurrentItem + 1) % count;
		}
		invalidate();
	}

	/** Settles the current row in the middle. */
	private void justify() {
		mLastScrollY = 0;
		// Scrolling by -mOffset brings the offset back to zero over 200 ms; an offset of 12 is
		// scrolled up by 12.
		mScroller.startScroll(0, 0, 0, -mOffset, 200);
		postOnAnimation(mStep);
	}

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			// Only the change since the last frame is passed on, because doScroll works with
			// deltas.
			doScroll(mScroller.getCurrY() - mLastScrollY);
			mLastScrollY = mScroller.getCurrY();
			if (more && !mScroller.isFinished()) {
				postOnAnimation(this);
			} else if (mOffset != 0) {
				justify();
			} else {
				mScrolling = false;
				for (OnWheelScrollListener l : mScrollingListeners) {
					l.onScrollingFinished(WheelView.this);
				}
			}
		}
	};
}
