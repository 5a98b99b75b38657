/*
 * Forwards each exception Smack reports to an Android Handler.Callback on the main looper, as a
 * Message whose what is 400 and obj is the exception; with a null callback it is dropped.
 */
package com.dortevex.life.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ExceptionCallback implements org.jivesoftware.smack.ExceptionCallback {

	private Handler.Callback mCallback;

	public ExceptionCallback(Handler.Callback callback) {
		mCallback = callback;
	}

	@Override
	public void processException(Exception exception) {
		if (null != mCallback) {
			Message msg = Message.obtain();
			msg.what = 400;
			msg.obj = exception;
			new Handler(Looper.getMainLooper(), mCallback).sendMessage(msg);
		}
	}
}
