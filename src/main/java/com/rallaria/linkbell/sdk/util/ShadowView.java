/*
 * Draws a gradient strip that darkens from transparent on the left to translucent black on the
 * right; SwipeBackHandler places it at the edge of the sliding page.
 */
package com.rallaria.linkbell.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Draws a horizontal shadow gradient.
 */
@SuppressLint("ViewConstructor")
class ShadowView extends View {
    private Drawable gradient;

    public ShadowView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (gradient == null) {
            // Created once on first draw and reused; the bounds are reset on every draw so the
            // strip follows size changes.
            gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0, 0x17000000, 0x43000000});
        }
        gradient.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        gradient.draw(canvas);
    }
}
