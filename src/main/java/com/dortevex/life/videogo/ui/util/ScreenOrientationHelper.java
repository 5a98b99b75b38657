package com.dortevex.life.videogo.ui.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Forces portrait or landscape, and hands the orientation back to the sensor once the phone is
 * held that way, so that turning it changes the screen again. The sensor is watched between
 * postOnStart and postOnStop.
 */
public class ScreenOrientationHelper extends OrientationEventListener {
	private final Activity mActivity;
	/** The forced orientation not yet reached by the phone, or -1. */
	private int mForced = -1;

	public ScreenOrientationHelper(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	public void portrait() {
		force(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void landscape() {
		force(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private void force(int orientation) {
		mForced = orientation;
		mActivity.setRequestedOrientation(orientation);
	}

	public void postOnStart() {
		enable();
	}

	public void postOnStop() {
		disable();
	}

	@Override
	public void onOrientationChanged(int degrees) {
		if (degrees == ORIENTATION_UNKNOWN || mForced == -1) {
			return;
		}
		// Within 45 degrees of upright or upside down counts as portrait.
		boolean portrait = degrees < 45 || degrees > 315 || (degrees > 135 && degrees < 225);
		if (portrait == (mForced == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
			mForced = -1;
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
}
