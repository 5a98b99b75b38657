/*
 * Draws a scanning guide over the camera preview: a translucent dark fill on the four bands around
 * a centred square, then a green outline of that square. Nothing is drawn until a camera manager
 * is set, and drawViewfinder only schedules a redraw.
 */
package com.rallaria.linkbell.sdk.scanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.rallaria.linkbell.sdk.scanner.camera.CameraManager;

/**
 * Darkens the preview outside a centred square and frames the square the code should be held in.
 */
public final class ViewfinderView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a camera manager the view stays transparent; setCameraManager does not
        // invalidate, so a redraw needs drawViewfinder afterwards.
        if (cameraManager == null) {
            return;
        }
        // The side is three fifths of the shorter edge in integer arithmetic: a 1080 x 1920 view
        // gives side 648, left 216 and top 636.
        int w = getWidth(), h = getHeight(), side = Math.min(w, h) * 3 / 5;
        int left = (w - side) / 2, top = (h - side) / 2, right = left + side, bottom = top + side;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x60000000);
        // Full-width bands above and below, side bands only between top and bottom, so no area is
        // darkened twice.
        canvas.drawRect(0, 0, w, top, paint);
        canvas.drawRect(0, top, left, bottom, paint);
        canvas.drawRect(right, top, w, bottom, paint);
        canvas.drawRect(0, bottom, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.GREEN);
        canvas.drawRect(left, top, right, bottom, paint);
    }
}
