package com.rallaria.linkbell.sdk.widget;

import android.content.Context;

/**
 * A CustomDialog without a title: a prompt, an input view and the buttons.
 */
public class PromptDialog extends CustomDialog {

    public PromptDialog(Context context) {
        super(context);
    }

    public static class Builder extends CustomDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public PromptDialog create() {
            return fill(new PromptDialog(context));
        }
    }
}
