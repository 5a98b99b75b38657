/*
 * Callbacks that report one smart-config run: its start or a failure to start, the transfer and
 * its completion, a device address found, and its stop.
 */
package com.dortevex.smart.config;

import java.net.InetAddress;

/**
 * Progress of a smart-config run.
 */
public interface OnSmartConfig {
	void onStart();

	void onStartFail(Exception e);

	void onTransfer(String ssid, String mac);

	void onTransferComplate(int code, String ssid, String mac);

	void onResult(InetAddress inetAddress);

	void onStop();
}
