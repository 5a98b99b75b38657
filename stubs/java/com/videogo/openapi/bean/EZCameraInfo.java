// Stand-in for the EZVIZ SDK's EZCameraInfo: one camera (channel) of a device, as the cloud reported it.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.videogo.openapi.EZConstants;

/**
 * Holds one camera's fields, parcelled in declaration order; video level is an EZVideoLevel
 * ordinal, which its setter clamps to 0–2.
 */
public class EZCameraInfo implements Parcelable {
	private final String mDeviceSerial;
	private final int mCameraNo;
	private int mVideoLevel, mIsShared;

	public EZCameraInfo(String deviceSerial, int cameraNo, int videoLevel, int isShared) {
		mDeviceSerial = deviceSerial;
		mCameraNo = cameraNo;
		mVideoLevel = videoLevel;
		mIsShared = isShared;
	}

	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	public int getCameraNo() {
		return mCameraNo;
	}

	public EZConstants.EZVideoLevel getVideoLevel() {
		return EZConstants.EZVideoLevel.values()[mVideoLevel];
	}

	public void setVideoLevel(int videoLevel) {
		mVideoLevel = Math.max(0, Math.min(2, videoLevel));
	}

	public void setIsShared(int isShared) {
		mIsShared = isShared;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDeviceSerial);
		dest.writeInt(mCameraNo);
		dest.writeInt(mVideoLevel);
		dest.writeInt(mIsShared);
	}

	public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
		@Override
		public EZCameraInfo createFromParcel(Parcel in) {
			return new EZCameraInfo(in.readString(), in.readInt(), in.readInt(), in.readInt());
		}

		@Override
		public EZCameraInfo[] newArray(int size) {
			return new EZCameraInfo[size];
		}
	};
}
