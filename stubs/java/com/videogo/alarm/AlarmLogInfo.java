// Stand-in for the EZVIZ SDK's AlarmLogInfo: an alarm push for one device.
package com.videogo.alarm;

public class AlarmLogInfo extends BaseMessageInfo {
	private final String mDeviceSerial, mObjectName;

	public AlarmLogInfo(int notifyType, String deviceSerial, String objectName) {
		super(notifyType);
		mDeviceSerial = deviceSerial;
		mObjectName = objectName;
	}

	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	public String getObjectName() {
		return mObjectName;
	}
}
