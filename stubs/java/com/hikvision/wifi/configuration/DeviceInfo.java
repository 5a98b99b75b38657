// Stand-in for Hikvision's DeviceInfo: a device announced during Wi-Fi configuration (state NOTH, WIFI = joined the
// Wi-Fi, PLAT = registered on the platform, REPORT = alarm report).
package com.hikvision.wifi.configuration;

public class DeviceInfo {
	public enum DevceState {
		NOTH, WIFI, PLAT, REPORT
	}

	private String mName, mIp, mType, mSerialNo;
	private int mPort;
	private DevceState mState = DevceState.NOTH;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public String getIp() {
		return mIp;
	}

	public void setIp(String ip) {
		mIp = ip;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getSerialNo() {
		return mSerialNo;
	}

	public void setSerialNo(String serialNo) {
		mSerialNo = serialNo;
	}

	public DevceState getState() {
		return mState;
	}

	public void setState(DevceState state) {
		mState = state;
	}
}
