// Stand-in for the EZVIZ SDK's GetAlarmInfoList request bean (built by the app, never sent).
package com.videogo.openapi.bean.req;

public class GetAlarmInfoList {
	private int mAlarmType, mPageSize, mPageStart;
	private String mStartTime, mEndTime;

	public void setAlarmType(int alarmType) {
		mAlarmType = alarmType;
	}

	public void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	public void setPageStart(int pageStart) {
		mPageStart = pageStart;
	}

	public void setStartTime(String startTime) {
		mStartTime = startTime;
	}

	public void setEndTime(String endTime) {
		mEndTime = endTime;
	}
}
