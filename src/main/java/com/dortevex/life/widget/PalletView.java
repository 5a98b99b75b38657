package com.dortevex.life.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A colour wheel: hue goes round the circle and colours fade to white at the centre. The circle
 * has radius width/2 about the view's centre, the area PalletTouchView lets its knob move in, so a
 * knob position read as a pixel of getDrawingCache() is the colour under the knob.
 */
public class PalletView extends View {
	private static final int[] HUES = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap mCache;

	public PalletView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float cx = w / 2f;
		float cy = h / 2f;
		mPaint.setShader(new ComposeShader(new SweepGradient(cx, cy, HUES, null),
				new RadialGradient(cx, cy, Math.max(cx, 1), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP),
				PorterDuff.Mode.SRC_OVER));
		mCache = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, mPaint);
	}

	/** The wheel as drawn, the size of the view; null until the view has a size. */
	@Override
	public Bitmap getDrawingCache() {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return null;
		}
		if (mCache == null) {
			mCache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			draw(new Canvas(mCache));
		}
		return mCache;
	}
}
