package com.dortevex.smart.config;

/**
 * Settings of a smart-config run: network, gateway BSSID, protocol version (1 AirKiss, 2 ESPTouch v1,
 * 3 ESPTouch v2) and the listener told of its progress.
 */
public class SmartConfig {
	private final String mSsid;
	private final String mPassword;
	private final String mGatewayBssid;
	private final boolean mPlc;
	private int mVersion;
	private OnSmartConfig mOnSmartConfig;

	public SmartConfig(String ssid, String pass, int version) {
		this(ssid, pass, null, false, version);
	}

	public SmartConfig(String ssid, String pass, String gatewayBssid, boolean plc, int version) {
		mSsid = ssid;
		mPassword = pass;
		mGatewayBssid = gatewayBssid;
		mPlc = plc;
		mVersion = version;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public void setOnSmartConfig(OnSmartConfig onSmartConfig) {
		mOnSmartConfig = onSmartConfig;
	}
}
