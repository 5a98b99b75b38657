/*
 * Turns a rightward swipe from the left screen edge into a back navigation for one activity
 * window. handleTouchEvent recognises the gesture and posts INIT, DRAG and END messages, and
 * handleMessage runs each step on this handler's looper. During a swipe the previous activity's
 * content view is borrowed into this window's content frame below a shadow strip, and the current
 * page follows the finger while the borrowed page moves at a third of its speed. On release the
 * page either settles back and RESET returns the borrowed view, or slides off and FINISHED closes
 * the activity without a transition.
 */
package com.rallaria.linkbell.sdk.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.rallaria.linkbell.sdk.LinkBellApplication;

/**
 * SwipeBackHandler
 */

public class SwipeBackHandler extends Handler {

    /**
     * INIT, DRAG and END come from touch handling, CANCEL and FINISH from END, and RESET and
     * FINISHED from the settle animation or a failed drag; IDLE does nothing.
     */
    private static final int IDLE = 0x00;
    private static final int INIT = 0x01;
    private static final int DRAG = 0x02;
    private static final int END = 0x03;
    private static final int CANCEL = 0x04;
    private static final int RESET = 0x05;
    private static final int FINISH = 0x06;
    private static final int FINISHED = 0x07;

    /**
     * Left-edge hit zone in raw screen pixels.
     */
    private static final int EDGE_WIDTH = 40;

    /**
     * The window's content frame, where the borrowed page, shadow and current page are stacked.
     */
    private final FrameLayout contentLayout;
    private Window window;
    private SwipeLayers layers;
    private boolean enabled;
    /**
     * True from an edge press until the primary pointer lifts or RESET runs.
     */
    private boolean tracking;
    /**
     * While true every touch is consumed and ignored; only the cancel path clears it.
     */
    private boolean animating;
    private int edgeWidth;
    private float lastX;
    /**
     * Total slide of the current page in pixels, kept at zero or above while dragging.
     */
    private float offsetX;

    public SwipeBackHandler(@NonNull final Window window) {
        this(window, true);
    }

    public SwipeBackHandler(final Window window, final boolean enabled) {
        this.window = window;
        this.enabled = enabled;
        this.contentLayout = findContentLayout(window);
        this.layers = new SwipeLayers();
    }

    private final FrameLayout findContentLayout(final Window window) {
        return window == null ? null : (FrameLayout) window.findViewById(android.R.id.content);
    }

    /**
     * With width 1080 and offsetX 300, the previous page sits at -360 + 100 = -260, the shadow at
     * 250 and the current page at 300.
     */
    private synchronized void dragTo(float dragX) {
        final int width = getContext().getResources().getDisplayMetrics().widthPixels;
        final View previousContent = layers.previousContent;
        final View shadowView = layers.shadowView;
        final View contentView = layers.getCurrentPageView();

        if (previousContent != null && contentView != null && shadowView != null) {
            // Measured from the last event rather than the press point, so the summed deltas give
            // the total slide.
            final float newOffset = (dragX - lastX);

            lastX = dragX;
            offsetX += newOffset;

            // Clamping keeps the page from moving left of its resting place when the finger moves
            // back past the start.
            if (offsetX < 0) {
                offsetX = 0;
            }

            // The previous page starts a third of the screen to the left and moves at a third of
            // the finger speed, reaching 0 when offsetX equals the width.
            previousContent.setX(-width / 3 + offsetX / 3);
            // The 50-pixel shadow sits just left of the current page's edge.
            shadowView.setX(offsetX - 50);
            contentView.setX(offsetX);
        } else {
            // Missing layers mean nothing was borrowed, so the gesture is torn down.
            sendEmptyMessage(RESET);
        }
    }

    /**
     * Animates all three layers from their drag positions either back to rest (cancel) or off the
     * right edge (finish).
     */
    private void animateSettle(final boolean cancel) {
        final View previousContent = layers.previousContent;
        final View shadowView = layers.shadowView;
        final View contentView = layers.getCurrentPageView();

        if (previousContent == null || contentView == null) {
            return;
        }

        final int width = getContext().getResources().getDisplayMetrics().widthPixels;
        final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);

        final ObjectAnimator previousAnimator = new ObjectAnimator();
        previousAnimator.setInterpolator(interpolator);
        previousAnimator.setProperty(View.TRANSLATION_X);
        // The start value matches what dragTo set, e.g. -260 for width 1080 and offset 300; the
        // end is -width/3 on cancel or 0 when finishing.
        previousAnimator.setFloatValues(offsetX / 3 - width / 3, cancel ? -width / 3 : 0);
        previousAnimator.setTarget(previousContent);

        final ObjectAnimator shadowAnimator = new ObjectAnimator();
        shadowAnimator.setInterpolator(interpolator);
        shadowAnimator.setProperty(View.TRANSLATION_X);
        shadowAnimator.setFloatValues(offsetX - 50, cancel ? 50 : width + 50);
        shadowAnimator.setTarget(shadowView);

        final ObjectAnimator contentAnimator = new ObjectAnimator();
        contentAnimator.setInterpolator(interpolator);
        contentAnimator.setProperty(View.TRANSLATION_X);
        contentAnimator.setFloatValues(offsetX, cancel ? 0 : width);
        contentAnimator.setTarget(contentView);

        final AnimatorSet animatorSet = new AnimatorSet();
        // Cancel settles in 150 ms, the full slide-off takes 300 ms.
        animatorSet.setDuration(cancel ? 150 : 300);
        animatorSet.playTogether(previousAnimator, shadowAnimator, contentAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Views are put at their rest positions and animating is cleared before RESET
                // hands the borrowed page back.
                if (cancel) {
                    animating = false;
                    previousContent.setX(0);
                    shadowView.setX(-50);
                    contentView.setX(0);
                    sendEmptyMessage(RESET);
                } else {
                    // animating stays true on this path, so touches are swallowed until the
                    // activity is gone.
                    sendEmptyMessage(FINISHED);
                }
            }
        });
        animatorSet.start();
        // Blocks new gestures until onAnimationEnd runs.
        animating = true;
    }

    /**
     * Reads the theme's windowBackground as a color, falling back to transparent; the TypedArray
     * is recycled in every case.
     */
    private int getWindowBackgroundColor() {
        TypedArray typedArray = null;
        try {
            typedArray = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            return typedArray.getColor(0, ContextCompat.getColor(getContext(), android.R.color.transparent));
        } finally {
            if (typedArray != null) {
                typedArray.recycle();
            }

        }
    }

    public Context getContext() {
        return window == null ? null : window.getContext();
    }

    /**
     * Returns true when the swipe consumes the event; a disabled handler consumes nothing.
     */
    public boolean handleTouchEvent(final MotionEvent ev) {
        if (!enabled) {
            return false;
        }

        if (animating) {
            return true;
        }

        if (edgeWidth == 0) {
            // Computed once on the first event; min(40, 45) gives 40.
            edgeWidth = Math.min(EDGE_WIDTH, 45);
        }

        boolean ret;

        final int action = ev.getAction();
        final int actionIndex = ev.getActionIndex();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                ret = false;
                lastX = ev.getRawX();

                // A press at x 30 starts tracking; one at x 60 returns false and leaves tracking
                // off.
                boolean edge = lastX >= 0 && lastX <= edgeWidth;
                // A second edge press while already tracking keeps the current gesture instead of
                // sending another INIT.
                if (edge && tracking) {
                    ret = true;
                } else if (edge && !tracking) {
                    tracking = true;
                    sendEmptyMessage(INIT);
                    ret = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP:
                ret = tracking;
                if (tracking) {
                    // Lifting a non-primary pointer (index above 0) keeps the gesture going.
                    if (actionIndex == 0) {
                        tracking = false;
                        sendEmptyMessage(END);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                ret = tracking;
                break;
            case MotionEvent.ACTION_MOVE:
                ret = tracking;
                if (tracking && actionIndex == 0) {
                    Message msg = obtainMessage();
                    Bundle data = new Bundle();
                    // The raw X travels in the message bundle because the MotionEvent may be
                    // reused before the message runs.
                    data.putFloat("currentPointX", ev.getRawX());
                    msg.what = SwipeBackHandler.DRAG;
                    msg.setData(data);
                    sendMessage(msg);
                    ret = true;
                }

                break;
            default:
                // Any other action stops tracking without sending END.
                tracking = false;
                ret = false;
        }
        return ret;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch (msg.what) {
            case IDLE:
                break;

            case INIT:
                // Hides the soft keyboard first so it does not stay over the sliding page.
                final InputMethodManager imm = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                final View currentFocus = window.getCurrentFocus();

                if (currentFocus != null) {
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                }

                // The shadow is only added when a previous page was borrowed; otherwise no layers
                // exist and the first drag sends RESET.
                if (layers.attachPrevious()) {
                    layers.showShadow();

                    // Three children mean borrowed page, shadow and current page; a current page
                    // without a background gets the window color so the borrowed page does not
                    // show through it.
                    if (contentLayout.getChildCount() >= 3) {
                        View contentView = layers.getCurrentPageView();
                        if (contentView.getBackground() == null) {
                            contentView.setBackgroundColor(getWindowBackgroundColor());
                        }
                    }
                }
                break;

            case DRAG:
                dragTo(msg.getData().getFloat("currentPointX"));
                break;

            case END:
                // With width 1080, a release at more than 270 pixels finishes, 1 to 270 cancels,
                // and 0 only removes the layers.
                int width = getContext().getResources().getDisplayMetrics().widthPixels;
                if (offsetX == 0) {
                    if (contentLayout.getChildCount() >= 3) {
                        layers.hideShadow();
                        layers.detachPrevious();
                    }
                } else if (offsetX > width / 4) {
                    sendEmptyMessage(FINISH);
                } else {
                    sendEmptyMessage(CANCEL);
                }

                break;

            case CANCEL:
                animateSettle(true);
                break;

            // Clears gesture state, removes the shadow and gives the borrowed page back to its
            // activity.
            case RESET:
                offsetX = 0.0F;
                tracking = false;
                layers.hideShadow();
                layers.detachPrevious();
                break;

            case FINISH:
                animateSettle(false);
                break;

            case FINISHED:
                // A one-time drawing of the previous page is placed underneath before its view is
                // returned, so that content stays visible while this activity closes.
                layers.showSnapshot();
                layers.hideShadow();
                layers.detachPrevious();
                // The window context may be the activity or a wrapper around it; a context that is
                // neither leaves the activity open.
                if (getContext() instanceof Activity) {
                    Activity activity = (Activity) getContext();
                    activity.finish();
                    // Zero animations stop a close transition from playing after the slide has
                    // already moved the page off.
                    activity.overridePendingTransition(0, 0);
                } else if (getContext() instanceof ContextWrapper) {
                    Context context = ((ContextWrapper) getContext()).getBaseContext();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        activity.finish();
                        activity.overridePendingTransition(0, 0);
                    }
                }

                break;
        }
    }

    /**
     * Manages the views stacked in contentLayout during a swipe: borrowed previous page at index
     * 0, shadow at 1, current page on top.
     */
    class SwipeLayers {
        private View shadowView;
        /**
         * Owner of the borrowed view, kept so detachPrevious can give it back.
         */
        private Activity previousActivity;
        private ViewGroup previousContent;

        /**
         * Borrows the first content child of the activity reported as previous by the
         * application's lifecycle helper and places it under this window's views. Returns false
         * with both fields cleared when this window is empty or there is no previous activity or
         * content. The application context is cast to LinkBellApplication, so it must be one.
         */
        private boolean attachPrevious() {
            if ((contentLayout.getChildCount()) == 0) {
                previousActivity = null;
                previousContent = null;
                return false;
            }

            final LinkBellApplication application = (LinkBellApplication) window.getContext().getApplicationContext();
            previousActivity = application.getActivityLifecycleHelper().getPreviousActivity();

            if (previousActivity == null) {
                previousActivity = null;
                previousContent = null;
                return false;
            } else {
                final ViewGroup contentLayout = findContentLayout(previousActivity.getWindow());

                if (contentLayout == null || contentLayout.getChildCount() == 0) {
                    previousActivity = null;
                    previousContent = null;
                    return false;
                } else {
                    previousContent = (ViewGroup) contentLayout.getChildAt(0);
                    // A view can have only one parent, so it leaves its own window before being
                    // added here.
                    contentLayout.removeView(previousContent);
                    SwipeBackHandler.this.contentLayout.addView(previousContent, 0);
                    return true;
                }
            }
        }

        /**
         * Removes the borrowed page and, when its activity is not finishing, puts it back into
         * that activity's content frame; otherwise the view is only dropped.
         */
        private void detachPrevious() {
            if (previousContent != null) {
                final ViewGroup content = previousContent;
                final FrameLayout contentLayout = SwipeBackHandler.this.contentLayout;
                // Resets the parallax offset before the page goes back.
                content.setX(0);
                contentLayout.removeView(content);
                previousContent = null;

                if (previousActivity != null && !previousActivity.isFinishing()) {
                    final Activity activity = previousActivity;
                    ViewGroup newContentLayout = findContentLayout(activity.getWindow());
                    newContentLayout.addView(content);
                    previousActivity = null;
                }
            }
        }

        /**
         * 显示Activity阴影
         */
        private void showShadow() {
            if (shadowView == null) {
                shadowView = new ShadowView(getContext());
                // Starts just off the left edge until dragTo moves it.
                shadowView.setX(-50);
            }

            // 50 pixels wide and full height, inserted at index 1 above the borrowed page.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(50, FrameLayout.LayoutParams.MATCH_PARENT);
            contentLayout.addView(shadowView, 1, params);
        }

        /**
         * 隐藏Activity阴影
         */
        private void hideShadow() {
            if (shadowView != null) {
                findContentLayout(window).removeView(shadowView);
                // Dropping the reference makes the next showShadow build a new strip.
                shadowView = null;
            }
        }

        /**
         * 显示快照
         */
        private void showSnapshot() {
            // Must run before detachPrevious because it reads previousContent; the snapshot view
            // draws that page once at index 0.
            FrameLayout contentLayout = SwipeBackHandler.this.contentLayout;
            ViewGroup contentView = previousContent;
            SnapshotView snapshotView = new SnapshotView(getContext());
            contentLayout.addView(snapshotView, 0);
            snapshotView.setSnapshot(contentView);
        }

        /**
         * The current page's index depends on which layers are present: 0 with none, 1 with one, 2
         * with both.
         */
        private View getCurrentPageView() {
            int index = 0;

            if (layers.previousContent != null) {
                index++;
            }

            if (layers.shadowView != null) {
                index++;
            }

            return contentLayout.getChildAt(index);
        }
    }
}
