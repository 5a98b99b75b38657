/*
 * renderFrame converts one YUV picture to ARGB in a reused pixel buffer and bitmap while holding
 * the view's lock, then asks for a redraw; onDraw, stop, setPause and both getBitmap methods take
 * the same lock, so a draw never sees a half-written picture. Pausing makes renderFrame drop
 * incoming frames while the last picture stays on screen.
 */
package com.rallaria.linkbell.sdk.norvevia.c2c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

/**
 * Shows decoded video: each frame is a planar YUV 4:2:0 picture (Y plane, then U, then V; the
 * decoder's output), drawn as large as the view allows at its own aspect ratio.
 */
public class VideoPlayer extends View {
    private Bitmap frame;
    private int[] pixels;
    private boolean paused;
    private final Rect dst = new Rect();

    public VideoPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void renderFrame(byte[] yuv, int size, int width, int height) {
        // Needs a full 4:2:0 frame, width*height luma plus a quarter of that each for U and V;
        // e.g. 640x480 needs 460800 bytes, and shorter buffers are dropped.
        if (width <= 0 || height <= 0 || size < width * height * 3 / 2) {
            return;
        }
        synchronized (this) {
            if (paused) {
                return;
            }
            // Bitmap and buffer are reallocated only when the frame size changes.
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pixels = new int[width * height];
            }
            // U starts right after the Y plane and V a quarter plane later; e.g. 640x480 gives
            // uBase 307200, vBase 384000 and chroma rows 320 wide.
            int uBase = width * height, vBase = uBase + uBase / 4, cw = width / 2;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int y = (yuv[j * width + i] & 0xff) - 16;
                    // One chroma sample covers a 2x2 block of pixels.
                    int c = (j / 2) * cw + i / 2;
                    int u = (yuv[uBase + c] & 0xff) - 128, v = (yuv[vBase + c] & 0xff) - 128;
                    // Integer math scaled by 1024 that clamp shifts back; e.g. a Y byte of 235
                    // with U and V at 128 gives y1 = 1192*219 = 261048, and 261048 >> 10 = 254 for
                    // r, g and b.
                    int y1 = 1192 * Math.max(y, 0);
                    int r = clamp(y1 + 1634 * v), g = clamp(y1 - 833 * v - 400 * u), b = clamp(y1 + 2066 * u);
                    pixels[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        // Called outside the lock; postInvalidate can be called from a non-UI thread such as a
        // decoder callback, unlike invalidate.
        postInvalidate();
    }

    private static int clamp(int v) {
        // Removes the 1024 scale and limits to 0..255, so negative or too-large sums become 0 or
        // 255.
        return Math.max(0, Math.min(255, v >> 10));
    }

    public synchronized void setPause(boolean pause) {
        paused = pause;
    }

    /**
     * Drops the picture; the view turns black.
     */
    public void stop() {
        synchronized (this) {
            frame = null;
        }
        postInvalidate();
    }

    /**
     * A copy of the picture shown, or null before the first frame.
     */
    public synchronized Bitmap getBitmap() {
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    public synchronized Bitmap getBitmap(int width, int height) {
        // Scaled with filtering to exactly the given size, without keeping the aspect ratio.
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }
        // The smaller ratio fits the whole frame; e.g. 640x480 in a 1080x1920 view gives 1.6875,
        // drawn 1080x810 with 555 px above and below.
        float scale = Math.min((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
        int w = (int) (frame.getWidth() * scale), h = (int) (frame.getHeight() * scale);
        dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        canvas.drawBitmap(frame, null, dst, null);
    }
}
