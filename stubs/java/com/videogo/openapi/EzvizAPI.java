// Stand-in for the EZVIZ SDK's EzvizAPI together with the EZVIZ cloud account it talks to. Every call needs the
// access token the app was given (any token is accepted; none gives error 10002). The account's devices come from
// system property ezviz.devices, "serial:verifyCode:model:flags,..." with flags e = encrypted (plays only with the
// verify code), t = talk, s = SD card, x = offline. Each device keeps its state here: defence (armed periods),
// video level, pan/tilt, flip, SD card formatting and deleted alarms. An armed camera sees motion every
// 5 minutes (on the clock's 5-minute marks): those are its alarms, and once the SDK is initialised each one is
// also pushed as the broadcast com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION (see AnalyzeMsgUtils).
// Pictures are generated frames written under the app's cache folder.
package com.videogo.openapi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAlarmInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.resp.DeviceInfo;
import com.videogo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class EzvizAPI {
	static final long ALARM_EVERY = 5 * 60 * 1000L;
	private static final EzvizAPI INSTANCE = new EzvizAPI();
	private final Map<String, Dev> mDevices = new LinkedHashMap<>();
	private volatile String mToken;
	private volatile Context mContext;

	private EzvizAPI() {
		long armedSince = System.currentTimeMillis() - 24 * 3600 * 1000L;
		for (String spec : System.getProperty("ezviz.devices", "C10000001:QWERTY:CS-C6-21WFR:ets,C10000002:ASDFGH:CS-C1-10F:").split(",")) {
			String[] f = spec.trim().split(":", -1);
			if (f.length >= 3) {
				mDevices.put(f[0], new Dev(f[0], f[1], f.length > 3 ? f[3] : "", armedSince));
			}
		}
	}

	public static EzvizAPI getInstance() {
		return INSTANCE;
	}

	public String getAccessToken() {
		return mToken;
	}

	public void setAccessToken(String token) {
		mToken = token;
	}

	public DeviceInfo getDeviceInfo(String serial) throws BaseException {
		Dev d = dev(serial);
		synchronized (d) {
			return new DeviceInfo(serial, serial + "01", 1, serial, 0, d.encrypt ? 1 : 0,
					picture(d, System.currentTimeMillis() / ALARM_EVERY * ALARM_EVERY), d.online ? 1 : 0, d.armed() ? 1 : 0);
		}
	}

	/** Arms (1) or disarms (0) motion alarms. */
	public void setDefence(String serial, int defence) throws BaseException {
		Dev d = dev(serial);
		synchronized (d) {
			if (defence == 1 && !d.armed()) {
				d.periods.add(new long[] {System.currentTimeMillis(), Long.MAX_VALUE});
			} else if (defence == 0 && d.armed()) {
				d.periods.get(d.periods.size() - 1)[1] = System.currentTimeMillis();
			}
		}
	}

	public List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
		Dev d = dev(serial);
		List<EZStorageStatus> list = new ArrayList<>();
		if (d.sd) {
			list.add(new EZStorageStatus("SD1", System.currentTimeMillis() < d.formatUntil ? 3 : 0, 0));
		}
		return list;
	}

	/** Formatting takes 5 s; false when there is no such partition or it is being formatted. */
	public boolean formatStorage(String serial, int partitionIndex) throws BaseException {
		Dev d = dev(serial);
		synchronized (d) {
			long now = System.currentTimeMillis();
			if (!d.sd || partitionIndex != 0 || now < d.formatUntil) {
				return false;
			}
			d.formatUntil = now + 5000;
			return true;
		}
	}

	/** Alarms between start and end, newest first, pageSize per page. */
	public List<EZAlarmInfo> getAlarmList(String serial, int pageIndex, int pageSize, Calendar start, Calendar end) throws BaseException {
		Dev d = dev(serial);
		List<EZAlarmInfo> list = new ArrayList<>();
		int skip = pageIndex * pageSize;
		Calendar at = Calendar.getInstance();
		synchronized (d) {
			long t = Math.min(end.getTimeInMillis(), System.currentTimeMillis()) / ALARM_EVERY * ALARM_EVERY;
			for (; t >= start.getTimeInMillis() && list.size() < pageSize; t -= ALARM_EVERY) {
				if (d.armedAt(t) && !d.deleted.contains(serial + "_" + t) && skip-- <= 0) {
					at.setTimeInMillis(t);
					list.add(new EZAlarmInfo(serial + "_" + t, picture(d, t), Utils.calendar2String(at)));
				}
			}
		}
		return list;
	}

	synchronized void start(Context context) {
		if (mContext != null) {
			return;
		}
		mContext = context.getApplicationContext();
		long now = System.currentTimeMillis();
		new Timer("ezviz-push", true).scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long t = System.currentTimeMillis() / ALARM_EVERY * ALARM_EVERY;
				for (Dev d : mDevices.values()) {
					if (mToken != null && d.online && d.armedAt(t)) {
						mContext.sendBroadcast(new Intent("com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION")
								.putExtra("NOTIFY_TYPE", 1).putExtra("DEVICE_SERIAL", d.serial)
								.putExtra("OBJECT_NAME", "(" + d.serial + ")Motion detected"));
					}
				}
			}
		}, ALARM_EVERY - now % ALARM_EVERY + 1000, ALARM_EVERY);
	}

	Dev dev(String serial) throws BaseException {
		if (mToken == null) {
			throw new BaseException("no access token", 10002);
		}
		Dev d = mDevices.get(serial);
		if (d == null) {
			throw new BaseException("device not in the account", 20002);
		}
		return d;
	}

	/** The error a live view of this device gets with this verify code, or 0. */
	int playError(String serial, String verifyCode) {
		Dev d = mDevices.get(serial);
		if (mToken == null) {
			return 400902;
		}
		if (d == null) {
			return 400901;
		}
		if (!d.online) {
			return 400034;
		}
		if (d.encrypt && verifyCode == null) {
			return 400035;
		}
		return d.encrypt && !d.code.equals(verifyCode) ? 400036 : 0;
	}

	private String picture(Dev d, long time) {
		if (mContext == null) {
			return null;
		}
		File f = new File(mContext.getCacheDir(), "ezviz/" + d.serial + "_" + time / 1000 + ".jpg");
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				d.frame(time, 320, 180).compress(Bitmap.CompressFormat.JPEG, 80, out);
			} catch (IOException e) {
				return null;
			}
		}
		return Uri.fromFile(f).toString();
	}

	/** One camera of the account. */
	static final class Dev {
		final String serial, code;
		final boolean encrypt, talk, sd, online;
		final List<long[]> periods = new ArrayList<>(); // armed from, until
		final Set<String> deleted = new HashSet<>();
		final List<EZPlayer> players = new CopyOnWriteArrayList<>();
		int videoLevel = 2, pan, tilt;
		boolean flipped;
		long formatUntil;
		EZPlayer talker;

		Dev(String serial, String code, String flags, long armedSince) {
			this.serial = serial;
			this.code = code;
			encrypt = flags.contains("e");
			talk = flags.contains("t");
			sd = flags.contains("s");
			online = !flags.contains("x");
			periods.add(new long[] {armedSince, Long.MAX_VALUE});
		}

		boolean armed() {
			return armedAt(Long.MAX_VALUE - 1);
		}

		synchronized boolean armedAt(long t) {
			for (long[] p : periods) {
				if (t >= p[0] && t < p[1]) {
					return true;
				}
			}
			return false;
		}

		/** The picture this camera sees at that time: colour from serial and pan/tilt, a clock bar, a corner mark. */
		synchronized Bitmap frame(long time, int w, int h) {
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.HSVToColor(new float[] {(serial.hashCode() % 360 + 360 + pan * 18) % 360, 0.6f, 0.5f + tilt * 0.08f}));
			Canvas c = new Canvas(b);
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			float s = h / 6f, y = flipped ? h - s : 0;
			c.drawRect(0, y, s, y + s, p);
			float x = time / 100 % 100 * w / 100f;
			c.drawRect(x, 0, x + 4, h, p);
			return b;
		}
	}
}
