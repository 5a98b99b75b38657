// Stand-in for the EZVIZ SDK's old DeviceInfoEx bean: talk and PTZ support flags (1 = supported).
package com.videogo.device;

public class DeviceInfoEx {
	private int mSupportTalk, mSupportPtzLeftRight, mSupportPtzTopBottom, mSupportPtzZoom;

	public int getSupportTalk() {
		return mSupportTalk;
	}

	public int getSupportPtzLeftRight() {
		return mSupportPtzLeftRight;
	}

	public int getSupportPtzTopBottom() {
		return mSupportPtzTopBottom;
	}

	public int getSupportPtzZoom() {
		return mSupportPtzZoom;
	}
}
