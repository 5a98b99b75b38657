// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one fix, in the coordinate
// type the LocationClient was asked for.
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCacheLocation = 65;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;

	private final double mLatitude;
	private final double mLongitude;
	private final int mLocType;

	BDLocation(double latitude, double longitude, int locType) {
		mLatitude = latitude;
		mLongitude = longitude;
		mLocType = locType;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
