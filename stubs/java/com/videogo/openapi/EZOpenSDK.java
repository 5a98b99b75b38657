// Stand-in for the EZVIZ SDK's EZOpenSDK: players, PTZ, flip, video level and alarm deletion against the cloud
// account kept by the EzvizAPI stand-in. Sign-in pages cannot be shown: openLoginPage only logs.
package com.videogo.openapi;

import android.app.Application;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.Collections;
import java.util.List;

public class EZOpenSDK {
	private static final EZOpenSDK INSTANCE = new EZOpenSDK();

	public static EZOpenSDK getInstance() {
		return INSTANCE;
	}

	/** Starts the SDK for the app (the alarm push among it); the stand-in needs no app key. */
	public static boolean initLib(Application application, String appKey) {
		EzvizAPI.getInstance().start(application);
		return true;
	}

	/** A device of the account and its cameras, for a serial. */
	public EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
		EzvizAPI.Dev d = EzvizAPI.getInstance().dev(serial);
		synchronized (d) {
			return new EZDeviceInfo(serial, d.encrypt ? 1 : 0, d.online ? 1 : 0, d.talk
					? EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex : EZConstants.EZTalkbackCapability.EZTalkbackNoSupport,
					Collections.singletonList(new EZCameraInfo(serial, 1, d.videoLevel, 0)));
		}
	}

	public EZPlayer createPlayer(String serial, int cameraNo) {
		return new EZPlayer(serial);
	}

	/** START moves one step (pan -10..10, tilt -5..5); a move past the end fails with 380515. */
	public boolean controlPTZ(String serial, int cameraNo, EZConstants.EZPTZCommand command, EZConstants.EZPTZAction action, int speed) throws BaseException {
		EzvizAPI.Dev d = EzvizAPI.getInstance().dev(serial);
		if (action == EZConstants.EZPTZAction.EZPTZActionSTOP) {
			return true;
		}
		synchronized (d) {
			int pan = d.pan, tilt = d.tilt;
			switch (command) {
			case EZPTZCommandLeft: pan--; break;
			case EZPTZCommandRight: pan++; break;
			case EZPTZCommandUp: tilt++; break;
			case EZPTZCommandDown: tilt--; break;
			}
			if (Math.abs(pan) <= 10 && Math.abs(tilt) <= 5) {
				d.pan = pan;
				d.tilt = tilt;
				return true;
			}
		}
		for (EZPlayer p : d.players) {
			p.send(124, 380515, null);
		}
		throw new BaseException("PTZ at its limit", 380515);
	}

	public boolean controlVideoFlip(String serial, int cameraNo, EZConstants.EZPTZDisplayCommand command) {
		try {
			EzvizAPI.Dev d = EzvizAPI.getInstance().dev(serial);
			synchronized (d) {
				d.flipped = !d.flipped;
			}
			return true;
		} catch (BaseException e) {
			return false;
		}
	}

	public boolean setVideoLevel(String serial, int cameraNo, int videoLevel) throws BaseException {
		EzvizAPI.Dev d = EzvizAPI.getInstance().dev(serial);
		if (videoLevel < 0 || videoLevel > 2) {
			throw new BaseException("no such video level", 20001);
		}
		synchronized (d) {
			d.videoLevel = videoLevel;
		}
		return true;
	}

	/** Ids are "serial_time" as getAlarmList gives them. */
	public boolean deleteAlarm(List<String> alarmIds) throws BaseException {
		for (String id : alarmIds) {
			EzvizAPI.Dev d = EzvizAPI.getInstance().dev(id.substring(0, Math.max(0, id.lastIndexOf('_'))));
			synchronized (d) {
				d.deleted.add(id);
			}
		}
		return true;
	}

	public void openLoginPage() {
		Log.i("EZOpenSDK", "login page requested; the stand-in has none");
	}
}
