package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour wheel: hue goes round the circle (0 at the right, growing clockwise) and colours fade to
 * white at the centre. The circle has radius width/2 about the view's centre, the area
 * PalletTouchView lets its knob move in, so a knob position read as a pixel of getDrawingCache() is
 * the colour under the knob.
 */
public class PalletView extends View {
	private Bitmap mCache;

	public PalletView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCache = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap wheel = getDrawingCache();
		if (wheel != null) {
			canvas.drawBitmap(wheel, 0, 0, null);
		}
	}

	/** The wheel, the size of the view, each pixel set from its angle and distance to the centre; null until the view has a size. */
	@Override
	public Bitmap getDrawingCache() {
		int w = getWidth();
		int h = getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		if (mCache == null) {
			float cx = w / 2f;
			float cy = h / 2f;
			float radius = w / 2f;
			int[] pixels = new int[w * h];
			float[] hsv = { 0, 0, 1 };
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					double distance = Math.hypot(x - cx, y - cy);
					if (distance <= radius) {
						hsv[0] = (float) ((Math.toDegrees(Math.atan2(y - cy, x - cx)) + 360) % 360);
						hsv[1] = (float) (distance / radius);
						pixels[y * w + x] = Color.HSVToColor(hsv);
					}
				}
			}
			mCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCache.setPixels(pixels, 0, w, 0, 0, w, h);
		}
		return mCache;
	}
}
