package com.dortevex.life.videogo.ui.message;

import com.dortevex.life.R;

/**
 * Kinds of camera alarm, with their labels.
 */
public enum AlarmType {
	BODY_ALARM(R.string.alarm_type_body);

	private final int mTextResId;

	AlarmType(int textResId) {
		mTextResId = textResId;
	}

	public int getTextResId() {
		return mTextResId;
	}
}
