package com.dortevex.life.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner dialog shown while a request runs; callers may set its text after showing it.
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}
}
