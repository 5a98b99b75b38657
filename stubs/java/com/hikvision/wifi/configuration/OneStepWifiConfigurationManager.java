// Stand-in for Hikvision's one-step Wi-Fi configuration (OneStepWifiConfigurationManager) together with the camera
// in configuration mode that hears it. That camera is system property hik.config.device, "model&serial"
// (default CS-C6-21WFR&C10000001). While the Wi-Fi name and password are being sent, the camera joins the network
// when the password can be one (empty, 5 or 13 characters, or 8-63), then announces itself by mDNS as
// _smart._tcp.local. "EZVIZ&<model>&<serial>&WIFI" and, 2 s after that, also as "...&PLAT" (registered on the
// platform). The announcement ends a minute later or on the next startConfig.
package com.hikvision.wifi.configuration;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class OneStepWifiConfigurationManager {
	private static final String TYPE = "_smart._tcp.local.";
	private final Timer mTimer = new Timer("one-step-config", true);
	private volatile boolean mSending;
	private volatile int mRound;
	private JmDNS mCamera;

	public OneStepWifiConfigurationManager(Context context, String maskIpAddress) {
	}

	/** Starts sending the network to cameras in configuration mode: 0 started, -1 no network name. */
	public synchronized int startConfig(String ssid, String password) {
		if (ssid == null || ssid.isEmpty()) {
			return -1;
		}
		stopConfig();
		closeCamera();
		mSending = true;
		int round = ++mRound, n = password == null ? 0 : password.length();
		if (n == 0 || n == 5 || n == 13 || n >= 8 && n <= 63) {
			mTimer.schedule(task(round, () -> {
				if (announce("WIFI")) {
					mTimer.schedule(task(round, () -> announce("PLAT")), 2000);
					mTimer.schedule(task(round, this::closeCamera), 62000);
				}
			}), 2000);
		}
		return 0;
	}

	public synchronized void stopConfig() {
		mSending = false;
	}

	/** A step of one startConfig round; a later round cancels it. */
	private TimerTask task(final int round, final Runnable r) {
		return new TimerTask() {
			@Override
			public void run() {
				if (round == mRound) {
					r.run();
				}
			}
		};
	}

	private synchronized boolean announce(String state) {
		String[] device = System.getProperty("hik.config.device", "CS-C6-21WFR&C10000001").split("&");
		String name = "EZVIZ&" + device[0] + "&" + device[1] + "&";
		try {
			if (mCamera == null) {
				// Only a camera that heard the network while it was being sent joins it.
				if (!mSending) {
					return false;
				}
				mCamera = JmDNS.create();
			}
			mCamera.registerService(ServiceInfo.create(TYPE, name + state, 8000, ""));
			return true;
		} catch (IOException e) {
			Log.w("OneStepWifiConfig", "mDNS announce failed", e);
			return false;
		}
	}

	private synchronized void closeCamera() {
		if (mCamera != null) {
			try {
				mCamera.close();
			} catch (IOException ignored) {
			}
			mCamera = null;
		}
	}
}
