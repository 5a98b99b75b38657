// Stand-in for the EZVIZ SDK's BaseException: a failed SDK or cloud call, carrying an ErrorInfo.
package com.videogo.exception;

import com.videogo.errorlayer.ErrorInfo;

public class BaseException extends Exception {
	private final ErrorInfo mInfo;

	public BaseException(String message, int errorCode) {
		super(message + " (" + errorCode + ")");
		mInfo = new ErrorInfo(errorCode);
	}

	public Object getObject() {
		return mInfo;
	}
}
