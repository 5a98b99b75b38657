// Stand-in for the EZVIZ SDK's resp.DeviceInfo: a device as the cloud reports it (status 1 = online,
// defence 1 = armed).
package com.videogo.openapi.bean.resp;

/**
 * Immutable holder filled once by its constructor and read through getters, with no checks or
 * derivation.
 */
public class DeviceInfo {
	private final String mDeviceId, mCameraId, mCameraName, mPicUrl;
	private final int mCameraNo, mIsShared, mIsEncrypt, mStatus, mDefence;

	public DeviceInfo(String deviceId, String cameraId, int cameraNo, String cameraName, int isShared, int isEncrypt,
			String picUrl, int status, int defence) {
		mDeviceId = deviceId;
		mCameraId = cameraId;
		mCameraNo = cameraNo;
		mCameraName = cameraName;
		mIsShared = isShared;
		mIsEncrypt = isEncrypt;
		mPicUrl = picUrl;
		mStatus = status;
		mDefence = defence;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public String getCameraId() {
		return mCameraId;
	}

	public int getCameraNo() {
		return mCameraNo;
	}

	public String getCameraName() {
		return mCameraName;
	}

	public int getIsShared() {
		return mIsShared;
	}

	public int getIsEncrypt() {
		return mIsEncrypt;
	}

	public String getPicUrl() {
		return mPicUrl;
	}

	public int getStatus() {
		return mStatus;
	}

	public int getDefence() {
		return mDefence;
	}
}
