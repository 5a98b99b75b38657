/*
 * Callbacks at the start and end of a wheel's scroll; DateSelectView reads wheel labels in the
 * finish callback.
 */
package com.dortevex.life.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
