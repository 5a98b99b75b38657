// Stand-in for the EZVIZ SDK's BaseMessageInfo: a push message and its notify type (below 4 = alarm, 3 = offline).
package com.videogo.alarm;

public class BaseMessageInfo {
	private final int mNotifyType;

	public BaseMessageInfo(int notifyType) {
		mNotifyType = notifyType;
	}

	public int getNotifyType() {
		return mNotifyType;
	}
}
