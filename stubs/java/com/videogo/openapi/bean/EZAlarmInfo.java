// Stand-in for the EZVIZ SDK's EZAlarmInfo: one alarm of a device, with its picture URL and start time.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable alarm record that parcels its three strings in field order and rebuilds them in that
 * order.
 */
public class EZAlarmInfo implements Parcelable {
	private final String mAlarmId, mPicUrl, mStartTime;

	public EZAlarmInfo(String alarmId, String picUrl, String startTime) {
		mAlarmId = alarmId;
		mPicUrl = picUrl;
		mStartTime = startTime;
	}

	public String getAlarmId() {
		return mAlarmId;
	}

	public String getAlarmPicUrl() {
		return mPicUrl;
	}

	public String getAlarmStartTime() {
		return mStartTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAlarmId);
		dest.writeString(mPicUrl);
		dest.writeString(mStartTime);
	}

	public static final Creator<EZAlarmInfo> CREATOR = new Creator<EZAlarmInfo>() {
		@Override
		public EZAlarmInfo createFromParcel(Parcel in) {
			return new EZAlarmInfo(in.readString(), in.readString(), in.readString());
		}

		@Override
		public EZAlarmInfo[] newArray(int size) {
			return new EZAlarmInfo[size];
		}
	};
}
