// Stand-in for the EZVIZ SDK's EZStorageStatus: one storage partition (status 0 ok, 1 error, 2 unformatted, 3 formatting).
package com.videogo.openapi.bean;

public class EZStorageStatus {
	private final String mName;
	private final int mStatus, mIndex;

	public EZStorageStatus(String name, int status, int index) {
		mName = name;
		mStatus = status;
		mIndex = index;
	}

	public String getName() {
		return mName;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getIndex() {
		return mIndex;
	}
}
