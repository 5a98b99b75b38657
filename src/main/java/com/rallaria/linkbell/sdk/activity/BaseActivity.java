/*
 * Base activity that offers each touch event to a SwipeBackHandler before normal dispatch;
 * subclasses opt out by overriding isTouchHandlingEnabled to return false.
 */
package com.rallaria.linkbell.sdk.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.rallaria.linkbell.sdk.util.SwipeBackHandler;

/**
 * Activity基类，触摸事件先交给触摸处理器处理
 */
public class BaseActivity extends AppCompatActivity {
    private SwipeBackHandler touchHelper;

    protected boolean isTouchHandlingEnabled() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean res;
        if (!isTouchHandlingEnabled()) {
            res = super.dispatchTouchEvent(event);
        } else {
            // Created lazily on the first handled touch, using this activity's window.
            if (touchHelper == null) {
                touchHelper = new SwipeBackHandler(getWindow());
            }
            // If the handler consumes the event, || short-circuits and the views never receive it.
            res = touchHelper.handleTouchEvent(event) || super.dispatchTouchEvent(event);
        }

        return res;
    }
}
