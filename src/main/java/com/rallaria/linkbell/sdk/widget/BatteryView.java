/*
 * Draws a battery glyph: a white outline, a white terminal in the rightmost twelfth of the width,
 * and an inner bar whose length follows the stored percent.
 */
package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery outline filled to the charge level; red at 20 % and below.
 */
public class BatteryView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int percent;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBatteryPercent(int percent) {
        // Out-of-range values are clamped, so 150 draws a full bar and -5 an empty one.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), stroke = Math.max(2, h / 10), cap = w / 12;
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        canvas.drawRect(stroke / 2, stroke / 2, w - cap - stroke / 2, h - stroke / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - cap, h / 3, w, h * 2 / 3, paint);
        paint.setColor(percent <= 20 ? Color.RED : Color.GREEN);
        // The bar sits two strokes inside the outline. At w 120 and h 40 the stroke is 4 and the
        // cap 10, so 50 % spans x from 8 to 8 + 94 * 50 / 100 = 55.
        canvas.drawRect(stroke * 2, stroke * 2, stroke * 2 + (w - cap - stroke * 4) * percent / 100, h - stroke * 2, paint);
    }
}
