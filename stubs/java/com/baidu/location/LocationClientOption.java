// Stand-in for the Baidu location SDK's LocationClientOption (com.baidu.location). The stand-in uses
// the coordinate type, the scan span and the GPS switch; the other settings change nothing in it.
package com.baidu.location;

public class LocationClientOption {
	String coorType;
	int scanSpan;
	boolean openGps;

	public void setCoorType(String type) {
		coorType = type;
	}

	/** Below 1000 ms: one fix per start(). */
	public void setScanSpan(int ms) {
		scanSpan = ms;
	}

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setIsNeedAddress(boolean need) {
	}

	public void setNeedDeviceDirect(boolean need) {
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}

	public void SetIgnoreCacheException(boolean ignore) {
	}
}
