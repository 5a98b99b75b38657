// Stand-in for the EZVIZ SDK's EZAreaInfo: a service area of the global SDK.
package com.videogo.openapi.bean;

public class EZAreaInfo {
	private final int mId;

	public EZAreaInfo(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}
}
