/*
 * Assembles a dialog's content in code. Builder records texts, an optional view and the button
 * listeners, and fill lays them into the dialog that create supplies; subclasses override create
 * to supply their own dialog type. The content is one padded vertical column, and parts left null
 * are not added.
 */
package com.rallaria.linkbell.sdk.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with an optional title, message and custom view above a row of buttons: negative
 * (android.R.id.button2) then positive (android.R.id.button1). A button without a listener
 * dismisses the dialog.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        // Turns off the window title so only the text added by fill shows; this has to precede
        // setContentView, which fill calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class Builder {
        /**
         * Protected so that subclass builders can build their own dialog with the same context.
         */
        protected Context context;
        private CharSequence title;
        private CharSequence message;
        private View customView;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The int overloads resolve the string resource at once through the builder's context,
         * then store it as the String versions do.
         */
        public Builder setTitle(int title) {
            return setTitle(context.getString(title));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int message) {
            return setMessage(context.getString(message));
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCustomView(View view) {
            this.customView = view;
            return this;
        }

        public Builder setPositiveButton(int text, OnClickListener listener) {
            return setPositiveButton(context.getString(text), listener);
        }

        /**
         * A later call replaces both text and listener; a null text leaves this button out.
         */
        public Builder setPositiveButton(String text, OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, OnClickListener listener) {
            return setNegativeButton(context.getString(text), listener);
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            return fill(new CustomDialog(context));
        }

        protected <T extends CustomDialog> T fill(T dialog) {
            // 16 dp converted to pixels and truncated: a density of 2.75 gives 44 px on each side.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(pad, pad, pad, pad);
            // Only non-null parts are added, so an empty builder yields a column holding just an
            // empty button row.
            if (title != null) {
                addText(layout, title, 20);
            }
            if (message != null) {
                addText(layout, message, 16);
            }
            if (customView != null) {
                layout.addView(customView);
            }
            // LinearLayout is horizontal by default, so the buttons sit side by side in the order
            // they are added.
            LinearLayout buttons = new LinearLayout(context);
            addButton(buttons, dialog, negativeText, negativeListener, BUTTON_NEGATIVE, android.R.id.button2);
            addButton(buttons, dialog, positiveText, positiveListener, BUTTON_POSITIVE, android.R.id.button1);
            layout.addView(buttons);
            dialog.setContentView(layout);
            return dialog;
        }

        private void addText(LinearLayout layout, CharSequence text, int sp) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(sp);
            // The bottom padding is half the column's top padding, so 16 dp of padding leaves 8 dp
            // below each text.
            view.setPadding(0, 0, 0, layout.getPaddingTop() / 2);
            layout.addView(view);
        }

        /**
         * which is the value later passed to the listener, BUTTON_NEGATIVE or BUTTON_POSITIVE as
         * fill chooses.
         */
        private void addButton(LinearLayout row, final Dialog dialog, CharSequence text,
                               final OnClickListener listener, final int which, int id) {
            if (text == null) {
                return;
            }
            Button button = new Button(context);
            button.setId(id);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        // With a listener set, the dialog stays open unless that listener
                        // dismisses it.
                        dialog.dismiss();
                    }
                }
            });
            // Zero width with weight 1 makes the shown buttons share the row's width equally,
            // whether one or two are present.
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
