// Stand-in for the EZVIZ SDK's EZDeviceInfo: a device of the account (status 1 = online) and its cameras.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores talk capability as an enum ordinal; parcelling writes serial, three ints and the cameras
 * as a typed list, and the creator reads them back in that order.
 */
public class EZDeviceInfo implements Parcelable {
	private final String mDeviceSerial;
	private final int mIsEncrypt, mStatus, mTalk;
	private final List<EZCameraInfo> mCameras;

	public EZDeviceInfo(String deviceSerial, int isEncrypt, int status, EZConstants.EZTalkbackCapability talk, List<EZCameraInfo> cameras) {
		mDeviceSerial = deviceSerial;
		mIsEncrypt = isEncrypt;
		mStatus = status;
		mTalk = talk.ordinal();
		mCameras = cameras;
	}

	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	public int getIsEncrypt() {
		return mIsEncrypt;
	}

	public int getStatus() {
		return mStatus;
	}

	public EZConstants.EZTalkbackCapability isSupportTalk() {
		return EZConstants.EZTalkbackCapability.values()[mTalk];
	}

	public List<EZCameraInfo> getCameraInfoList() {
		return mCameras;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDeviceSerial);
		dest.writeInt(mIsEncrypt);
		dest.writeInt(mStatus);
		dest.writeInt(mTalk);
		dest.writeTypedList(mCameras);
	}

	public static final Creator<EZDeviceInfo> CREATOR = new Creator<EZDeviceInfo>() {
		@Override
		public EZDeviceInfo createFromParcel(Parcel in) {
			String serial = in.readString();
			int encrypt = in.readInt(), status = in.readInt(), talk = in.readInt();
			List<EZCameraInfo> cameras = new ArrayList<>();
			in.readTypedList(cameras, EZCameraInfo.CREATOR);
			return new EZDeviceInfo(serial, encrypt, status, EZConstants.EZTalkbackCapability.values()[talk], cameras);
		}

		@Override
		public EZDeviceInfo[] newArray(int size) {
			return new EZDeviceInfo[size];
		}
	};
}
