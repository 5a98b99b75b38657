/*
 * Paints another view's content onto itself exactly once, then drops the reference, so later
 * redraws leave it blank.
 */
package com.rallaria.linkbell.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

@SuppressLint("ViewConstructor")
class SnapshotView extends View {
    private View snapshot;

    public SnapshotView(Context context) {
        super(context);
    }

    public void setSnapshot(View v) {
        snapshot = v;
        // Requests the single draw that consumes the snapshot.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (snapshot != null) {
            snapshot.draw(canvas);
            snapshot = null;
        }
    }
}
