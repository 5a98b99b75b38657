package com.rallaria.linkbell.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Slide-to-unlock bar; no screen shows it, only its listener type is used.
 */
public class SlideUnlockView extends View {

    public interface OnUnlockListener {
        void onUnlock();
    }

    public SlideUnlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
