/*
 * Shows a dialog with one text field and reports its outcome through a single listener call: the
 * OK button passes the trimmed text and the cancel button passes the fallback code.
 */
package com.dortevex.life.videogo.ui.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dortevex.life.R;

/**
 * Asks for the verify code printed on the camera.
 */
public class VerifyCodeInput {
	public interface VerifyCodeInputListener {
		/** The code entered, or "1" when none was (empty or cancelled). */
		void onInputVerifyCode(String verifyCode);
	}

	public static Dialog VerifyCodeInputDialog(Context context, final VerifyCodeInputListener listener) {
		final EditText editText = new EditText(context);
		// The dialog can't be cancelled, so the back key and taps outside it don't close it; only
		// its two buttons close it, and each one calls the listener.
		return new AlertDialog.Builder(context)
				.setTitle(R.string.videogo_verify_code_null)
				.setView(editText)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed first, so input made only of spaces, such as "  ",
						// counts as empty and becomes "1".
						String code = editText.getText().toString().trim();
						listener.onInputVerifyCode(code.isEmpty() ? "1" : code);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel sends the same fallback as empty input, so the listener can't
						// tell the two apart.
						listener.onInputVerifyCode("1");
					}
				})
				.create();
	}
}
