/*
 * Wraps the SDK's Monitor view so callers can hook its gestures: a click listener fires on
 * single-tap-up, and an optional gesture listener receives tap, scroll and fling after Monitor's
 * own handling of each has run.
 */
package com.dortevex.life.tutk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tutk.IOTC.Monitor;

public class CustomMonitor extends Monitor {

    private View.OnClickListener mOnClickListener;
    private GestureDetector.OnGestureListener mOnGestureListener;

    public CustomMonitor(Context context, AttributeSet attr) {
        super(context, attr);
    }

    /**
     * Stores the listener instead of passing it to View, so it is called from onSingleTapUp rather
     * than from View's normal click handling.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener l) {
        mOnGestureListener = l;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        super.onSingleTapUp(event);
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }
        return mOnGestureListener != null ? mOnGestureListener.onSingleTapUp(event) : false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        super.onScroll(e1, e2, distanceX, distanceY);
        // With no gesture listener a scroll reports true, whereas a tap or a fling reports false.
        return mOnGestureListener != null ? mOnGestureListener.onScroll(e1, e2, distanceX,
                distanceY) : true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        super.onFling(e1, e2, velocityX, velocityY);
        return mOnGestureListener != null ? mOnGestureListener.onFling(e1, e2, velocityX, velocityY)
                : false;
    }
}
