// Stand-in for the BLE library's OnResultListener (com.ble.ble.adaption): result of a connection
// parameter adaption. The stand-in runs no adaption, so nothing calls it.
package com.ble.ble.adaption;

public interface OnResultListener {
	void onSuccess(String address);

	void onError(String address, Error error);
}
