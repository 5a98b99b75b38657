// Stand-in for the BLE library's adaption Error (com.ble.ble.adaption): an error code.
package com.ble.ble.adaption;

public class Error {
	private final int mCode;

	public Error(int code) {
		mCode = code;
	}

	public int getErrorCode() {
		return mCode;
	}
}
