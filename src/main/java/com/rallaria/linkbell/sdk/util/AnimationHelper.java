/*
 * Plays a one-shot slide of a view, with offsets given as fractions of the view's own size.
 */
package com.rallaria.linkbell.sdk.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    public static void translateView(View view, float fromXDelta, float toXDelta, float fromYDelta, float toYDelta,
                                     long duration) {
        // RELATIVE_TO_SELF makes each delta a multiple of the view's own width or height, so
        // toXDelta 1.0 slides it one full width right.
        final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
                Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, fromYDelta,
                Animation.RELATIVE_TO_SELF, toYDelta);

        // Without fill-after the view jumps back to its start position when the animation ends.
        animation.setFillAfter(false);
        animation.setDuration(duration);
        view.startAnimation(animation);
        animation.startNow();
    }

}
