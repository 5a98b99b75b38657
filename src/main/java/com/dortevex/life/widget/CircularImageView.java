package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows one or more bitmaps as a single round picture: one bitmap fills the circle, several are
 * set as small circles evenly round it (e.g. the device icons of a group).
 */
public class CircularImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Null entries are skipped; with none left the view shows nothing. */
	public void setImageBitmaps(ArrayList<Bitmap> bitmaps) {
		ArrayList<Bitmap> tiles = new ArrayList<Bitmap>();
		if (bitmaps != null) {
			for (Bitmap b : bitmaps) {
				if (b != null) {
					tiles.add(b);
				}
			}
		}
		if (tiles.isEmpty()) {
			setImageDrawable(null);
			return;
		}
		int size = getWidth() > 0 && getHeight() > 0 ? Math.min(getWidth(), getHeight())
				: Math.max(Math.min(tiles.get(0).getWidth(), tiles.get(0).getHeight()), 1);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		float half = size / 2f;
		int n = tiles.size();
		if (n == 1) {
			drawTile(canvas, tiles.get(0), half, half, half);
		} else {
			mPaint.setColor(0xFFEEEEEE);
			canvas.drawCircle(half, half, half, mPaint);
			// Circles of radius r whose centres lie on a ring of radius half - r touch their
			// neighbours and the rim.
			double sin = Math.sin(Math.PI / n);
			float r = (float) (half * sin / (1 + sin));
			for (int i = 0; i < n; i++) {
				double angle = -Math.PI / 2 + 2 * Math.PI * i / n;
				drawTile(canvas, tiles.get(i), half + (float) ((half - r) * Math.cos(angle)),
						half + (float) ((half - r) * Math.sin(angle)), r);
			}
		}
		setImageBitmap(out);
	}

	/** Draws the centre square of the bitmap inside the circle (cx, cy, r). */
	private void drawTile(Canvas canvas, Bitmap bitmap, float cx, float cy, float r) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		int left = (bitmap.getWidth() - side) / 2;
		int top = (bitmap.getHeight() - side) / 2;
		Path circle = new Path();
		circle.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side),
				new RectF(cx - r, cy - r, cx + r, cy + r), mPaint);
		canvas.restore();
	}
}
