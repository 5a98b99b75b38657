package com.rallaria.linkbell.sdk.util;

import android.app.AlertDialog;
import android.content.Context;

import com.rallaria.linkbell.sdk.R;

public class AlertHelper {

	/**
	 * Shows message in a dialog closed by its OK button.
	 */
	public static void showAlert(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.btn_ok, null).show();
	}
}
