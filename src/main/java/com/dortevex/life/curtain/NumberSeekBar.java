package com.dortevex.life.curtain;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar that draws its value ("40%") above the thumb. The layout leaves room for it with a
 * top padding.
 */
public class NumberSeekBar extends SeekBar {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mTextLeft;
	private int mTextTop;

	public NumberSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Size in sp. */
	public void setTextSize(int size) {
		mPaint.setTextSize(size * getResources().getDisplayMetrics().scaledDensity);
		invalidate();
	}

	public void setTextColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	/** Offsets of the text from the thumb's centre and from the top of the bar, in px. */
	public void setTextPadding(int left, int top) {
		mTextLeft = left;
		mTextTop = top;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float track = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + track * getProgress() / Math.max(getMax(), 1) + mTextLeft;
		canvas.drawText(getProgress() + "%", x, mTextTop - mPaint.ascent(), mPaint);
	}
}
