/*
 * Draws the current image centre-cropped and clipped to the view, then a row of dots centred near
 * the bottom edge with the current one opaque. start() schedules the runnable mNext, which moves
 * mIndex forward, redraws and reschedules itself every INTERVAL milliseconds until stop() removes
 * it. Drawables are loaded from their resource ids on first draw and kept in each WheelInfo.
 */
package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner that shows its images one at a time, cropped to fill the view, with a dot per image
 * at the bottom. While started it moves to the next image every few seconds, wrapping around.
 */
public class ImageWheelView extends View {
	/**
	 * The time between image changes, in milliseconds.
	 */
	private static final long INTERVAL = 3000;

	private final List<WheelInfo> mWheels = new ArrayList<WheelInfo>();
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mIndex;

	public ImageWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static class WheelInfo {
		final int drawableRes;
		Drawable drawable;

		public WheelInfo(int drawableRes) {
			this.drawableRes = drawableRes;
		}
	}

	public void addWheel(WheelInfo info) {
		mWheels.add(info);
		invalidate();
	}

	public void clear() {
		mWheels.clear();
		mIndex = 0;
		invalidate();
	}

	public void start() {
		// Any pending step is removed first, so calling start twice still gives one change per
		// interval.
		removeCallbacks(mNext);
		postDelayed(mNext, INTERVAL);
	}

	public void stop() {
		removeCallbacks(mNext);
	}

	private final Runnable mNext = new Runnable() {
		@Override
		public void run() {
			// With no images the runnable only reschedules itself, so adding images later picks up
			// the cycle without calling start again.
			if (!mWheels.isEmpty()) {
				// The index wraps around, so with 3 images it goes 0, 1, 2, 0.
				mIndex = (mIndex + 1) % mWheels.size();
				invalidate();
			}
			postDelayed(this, INTERVAL);
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mWheels.size();
		if (count == 0) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		// Taking the index modulo the count keeps the lookup in range.
		WheelInfo info = mWheels.get(mIndex % count);
		if (info.drawable == null) {
			info.drawable = getResources().getDrawable(info.drawableRes);
		}
		Drawable d = info.drawable;
		int iw = d.getIntrinsicWidth();
		int ih = d.getIntrinsicHeight();
		int w = width;
		int h = height;
		if (iw > 0 && ih > 0) {
			// The larger of the two scales makes the image cover the view, and the extra is
			// cropped. For example, a 150x150 image in a 300x100 view has scales 2 and about 0.67,
			// so 2 is used: the image becomes 300x300 with bounds (0,-100,300,200), and the clip
			// cuts off 100 pixels at the top and at the bottom.
			float scale = Math.max((float) width / iw, (float) height / ih);
			w = (int) (iw * scale);
			h = (int) (ih * scale);
		}
		canvas.save();
		canvas.clipRect(0, 0, width, height);
		d.setBounds((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
		d.draw(canvas);
		canvas.restore();

		float radius = 3 * getResources().getDisplayMetrics().density;
		float gap = radius * 4;
		// This is the x of the first dot, chosen so the row is centred. With a 3-pixel radius, gap
		// is 12, so 3 dots in a 300-wide view sit at 138, 150 and 162.
		float x = (width - gap * (count - 1)) / 2f;
		for (int i = 0; i < count; i++) {
			mDotPaint.setColor(i == mIndex % count ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(x + i * gap, height - gap, radius, mDotPaint);
		}
	}
}
