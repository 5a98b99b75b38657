package com.dortevex.life.light;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The lamp: a disc in the light's colour, dimmed by its brightness, grey when off. Modes as in
 * LightService (0 hue, 1 warm, 2 white, 3 mix) plus 4 red, 5 green, 6 blue. Like LightService, every
 * setter but setOn switches the lamp on.
 */
public class ColorLightView extends View {
	private static final int[] MODE_COLORS = { 0, 0xFFFFC46B, Color.WHITE, 0xFFFFE8C0, Color.RED,
			Color.GREEN, Color.BLUE };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float[] mHsv = { 0, 0, 1 };
	private float mBrightness = 1;
	private int mMode;
	private boolean mOn;

	public ColorLightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/** Hue 0..1 (a full turn). */
	public void setHue(float hue) {
		mHsv[0] = hue * 360;
		setOn(true);
	}

	public void setSaturation(float saturation) {
		mHsv[1] = saturation;
		setOn(true);
	}

	public void setBrightness(float brightness) {
		mBrightness = brightness;
		setOn(true);
	}

	public void setMode(int mode) {
		mMode = mode;
		setOn(true);
	}

	/** Shows this colour (hue mode). */
	public void setColor(int color) {
		Color.colorToHSV(color, mHsv);
		mHsv[2] = 1;
		setMode(LightService.MODE_HUE);
	}

	public void setOn(boolean on) {
		mOn = on;
		invalidate();
	}

	/** The colour drawn now. */
	int getColor() {
		if (!mOn) {
			return Color.DKGRAY;
		}
		int color = mMode > 0 && mMode < MODE_COLORS.length ? MODE_COLORS[mMode] : Color.HSVToColor(mHsv);
		return (color & 0xFFFFFF) | (int) (80 + 175 * Math.max(0, Math.min(1, mBrightness))) << 24;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(getColor());
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
	}
}
