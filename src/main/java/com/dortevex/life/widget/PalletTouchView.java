/*
 * Draws a knob bitmap at the last accepted touch point inside a circle centred in the view, and
 * exposes that point. A wrapper touch listener installed during construction moves the point. Any
 * listener a caller sets is wrapped, so the knob keeps tracking touches. onDraw recomputes the
 * circle on every draw and snaps the knob back to the centre when the stored point lies outside
 * it.
 */
package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dortevex.life.R;

public class PalletTouchView extends View {
	private Bitmap mBubbleDrawable;
	private float mTouchLeft;
	private float mTouchTop;

	private float mRadius;
	private float mCenterX;
	private float mCenterY;

	public PalletTouchView(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initView();
	}

	public PalletTouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public PalletTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PalletTouchView(Context context) {
		super(context);
		initView();
	}

	public void initView() {
		mTouchLeft = getWidth() / 2;
		mTouchTop = getHeight() / 2;
		mBubbleDrawable = ((BitmapDrawable) getContext().getResources()
				.getDrawable(R.drawable.ic_color_picker_knob)).getBitmap();
		// Installs the tracking wrapper even when no caller listener exists.
		setOnTouchListener(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		// The radius is half the width whatever the height. For example, 200x300 gives centre
		// (100,150) and radius 100.
		mRadius = width / 2;
		mCenterX = width / 2;
		mCenterY = height / 2;
		if (mBubbleDrawable != null) {
			float distanceSquared = (mTouchLeft - mCenterX)
					* (mTouchLeft - mCenterX) + (mTouchTop - mCenterY)
					* (mTouchTop - mCenterY);
			// Squared distances avoid a square root. With a 200x300 view, a stored point at (0,0)
			// gives 10000+22500 > 10000 and is snapped to (100,150).
			if (distanceSquared > mRadius * mRadius) {
				mTouchLeft = mCenterX;
				mTouchTop = mCenterY;
			}
			// Offsets by half the bitmap's size so the bitmap is centred on the point.
			canvas.drawBitmap(mBubbleDrawable, mTouchLeft
					- mBubbleDrawable.getWidth() / 2, mTouchTop
					- mBubbleDrawable.getHeight() / 2, null);
		}
	}

	@Override
	public void setOnTouchListener(final OnTouchListener l) {
		super.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float currentX = event.getX();
				float currentY = event.getY();

				float distanceSquared = (currentX - mCenterX)
						* (currentX - mCenterX) + (currentY - mCenterY)
						* (currentY - mCenterY);
				// Points outside the circle are ignored, leaving the knob in place. Every event is
				// still forwarded and consumed by returning true.
				if (distanceSquared < mRadius * mRadius) {
					mTouchLeft = currentX;
					mTouchTop = currentY;
					postInvalidate();
				}
				if (l != null) {
					l.onTouch(v, event);
				}
				return true;
			}
		});
	}

	/**
	 * Truncates the float coordinate toward zero.
	 */
	public int getTouchLeft() {
		return (int) mTouchLeft;
	}

	public int getTouchTop() {
		return (int) mTouchTop;
	}

}
