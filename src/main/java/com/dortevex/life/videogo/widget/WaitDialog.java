/*
 * Builds a plain progress dialog in code: a spinner stacked above a text line that stays hidden
 * until text is given.
 */
package com.dortevex.life.videogo.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with an optional line of text.
 */
public class WaitDialog extends Dialog {
	private final TextView mWaitText;

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		mWaitText = new TextView(context);
		// The line starts hidden, so a dialog that never gets text shows only the spinner.
		mWaitText.setVisibility(View.GONE);
		layout.addView(mWaitText);
		setContentView(layout);
	}

	public void setWaitText(String text) {
		mWaitText.setText(text);
		// Passing null hides the line again, so one dialog can switch between a spinner alone and
		// a spinner with text.
		mWaitText.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}
}
