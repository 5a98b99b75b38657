// Stand-in for the TUTK IOTC SDK's Monitor: a view showing the frames of the attached Camera channel, with
// pinch-zoom and panning when zoomed.
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Frames arrive as finished bitmaps pushed by the attached Camera's frame timer, and only those of
 * the attached channel are kept. They are drawn scaled to fit the view, with pinch-zoom and with
 * drag offsets clamped to half the extra zoomed width and height.
 */
public class Monitor extends View implements GestureDetector.OnGestureListener {
	private final GestureDetector mGestures;
	private final ScaleGestureDetector mScale;
	private final List<MRegisterMonitiorListener> mListeners = new CopyOnWriteArrayList<>();
	private Camera mCamera;
	private int mChannel;
	private volatile Bitmap mFrame;
	private int mFrameCount;
	private float mMaxZoom = 3f, mZoom = 1f, mOffsetX, mOffsetY;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, this);
		mScale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				mZoom = Math.max(1f, Math.min(mMaxZoom, mZoom * d.getScaleFactor()));
				if (mZoom == 1f) {
					mOffsetX = mOffsetY = 0;
				}
				invalidate();
				return true;
			}
		});
	}

	public void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
		mChannel = avChannel;
		camera.attachMonitor(this);
	}

	public void deattachCamera() {
		if (mCamera != null) {
			mCamera.detachMonitor(this);
			mCamera = null;
		}
	}

	public void registerMonitor(MRegisterMonitiorListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void unregisterMonitor(MRegisterMonitiorListener listener) {
		mListeners.remove(listener);
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = Math.max(1f, maxZoom);
	}

	void onFrame(int avChannel, Bitmap frame) {
		if (avChannel != mChannel) {
			return;
		}
		mFrame = frame;
		mFrameCount++;
		for (MRegisterMonitiorListener l : mListeners) {
			l.receiveMonitorInfo(avChannel, mFrameCount, 0);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame == null || getWidth() == 0) {
			return;
		}
		// Fit the frame into the view, then zoom around the centre moved by the pan offset.
		float s = Math.min(getWidth() / (float) frame.getWidth(), getHeight() / (float) frame.getHeight()) * mZoom;
		float w = frame.getWidth() * s, h = frame.getHeight() * s;
		float left = (getWidth() - w) / 2 + mOffsetX, top = (getHeight() - h) / 2 + mOffsetY;
		canvas.drawBitmap(frame, null, new RectF(left, top, left + w, top + h), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScale.onTouchEvent(event);
		return mGestures.onTouchEvent(event) || true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mZoom > 1f) {
			float maxX = getWidth() * (mZoom - 1) / 2, maxY = getHeight() * (mZoom - 1) / 2;
			mOffsetX = Math.max(-maxX, Math.min(maxX, mOffsetX - distanceX));
			mOffsetY = Math.max(-maxY, Math.min(maxY, mOffsetY - distanceY));
			invalidate();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
