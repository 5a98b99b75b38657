// Stand-in for the EZVIZ SDK's ErrorInfo: the error code of a failed call.
package com.videogo.errorlayer;

public class ErrorInfo {
	public int errorCode;

	public ErrorInfo(int errorCode) {
		this.errorCode = errorCode;
	}
}
