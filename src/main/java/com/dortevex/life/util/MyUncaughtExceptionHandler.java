package com.dortevex.life.util;

import android.content.Context;
import android.util.Log;

/** Logs an uncaught exception, then hands it to the handler that was the default before. */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mDefault;

	public MyUncaughtExceptionHandler(Context context) {
		mDefault = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("UncaughtException", "thread " + thread.getName(), ex);
		if (mDefault != null) {
			mDefault.uncaughtException(thread, ex);
		}
	}
}
