/*
 * Dialog cancel listener that finishes the activity given at construction, e.g. when the user
 * presses back on the dialog.
 */
package com.rallaria.linkbell.sdk.scanner;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the activity when its dialog is cancelled.
 */
public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    public FinishOnCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
