/*
 * Holds only a callback type that reports a verify status for an id.
 */
package com.dortevex.life.videogo.ui.util;

public class VerifySmsCodeUtil {
	public interface OnVerifyListener {
		void onVerify(int id, int verifyCodeStatus);
	}
}
