/*
 * Callback for a wheel's value change, receiving the wheel and its old and new values.
 */
package com.dortevex.life.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
