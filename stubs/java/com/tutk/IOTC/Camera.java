// Stand-in for the TUTK IOTC SDK's Camera (P2P client) together with the cameras it reaches. A camera exists for
// every well-formed UID (20 of A-Z/0-9) and keeps its state in this process: login admin/123456, quality, flip,
// environment, motion sensitivity, record mode, SD card, time zone, Wi-Fi, firmware, pan/tilt and its event log.
// IO-control requests are answered from that state as type+1 (layouts in AVIOCTRLDEFs); frames are a generated
// bitmap drawn from the state. Nothing connects before init() (session code 8). The cameras on the LAN are the UIDs
// in system property tutk.lan (comma separated; default CAMSIM00000000000001), found at 127.0.0.1.
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Session, channel and IO-control calls and each frame tick run on one daemon thread per Camera,
 * in the order they were queued. Camera objects opened on the same UID share one Cam, whose
 * monitor guards its state. A motion event caused by one client's pan or tilt request is queued to
 * every client of that Cam as type 8191, while the 839 Wi-Fi reply goes only to the client that
 * sent 834. Unlike the SDK, no network is involved: answers and frames are produced in this
 * process.
 */
public class Camera {
	public static final int DEFAULT_AV_CHANNEL = 0;
	private static final int FPS = 10;
	private static final Map<String, Cam> CAMS = new HashMap<>();
	private static volatile boolean sInitialized;

	private final List<IRegisterIOTCListener> mListeners = new CopyOnWriteArrayList<>();
	private final List<Monitor> mMonitors = new CopyOnWriteArrayList<>();
	private final ScheduledThreadPoolExecutor mExec = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "IOTC");
		t.setDaemon(true);
		return t;
	});
	private volatile Cam mCam;
	private volatile boolean mChannel, mShow, mListening, mSpeaking;
	private ScheduledFuture<?> mFrames;
	private volatile Bitmap mLast;
	private RandomAccessFile mRecord;
	private int mFrameCount;

	public Camera() {
		mExec.setKeepAliveTime(5, TimeUnit.SECONDS);
		mExec.allowCoreThreadTimeOut(true);
	}

	public static int init() {
		sInitialized = true;
		return 0;
	}

	/** Blocking LAN search; null before init(). */
	public static st_LanSearchInfo[] SearchLAN() {
		if (!sInitialized) {
			return null;
		}
		List<st_LanSearchInfo> found = new ArrayList<>();
		for (String uid : System.getProperty("tutk.lan", "CAMSIM00000000000001").split(",")) {
			if (valid(uid.trim())) {
				st_LanSearchInfo info = new st_LanSearchInfo();
				info.UID = new byte[21];
				System.arraycopy(uid.trim().getBytes(), 0, info.UID, 0, 20);
				info.IP = "127.0.0.1".getBytes();
				info.port = 32108;
				found.add(info);
			}
		}
		return found.toArray(new st_LanSearchInfo[0]);
	}

	private static boolean valid(String uid) {
		return uid != null && uid.matches("[A-Z0-9]{20}");
	}

	public boolean registerIOTCListener(IRegisterIOTCListener listener) {
		return !mListeners.contains(listener) && mListeners.add(listener);
	}

	public boolean unregisterIOTCListener(IRegisterIOTCListener listener) {
		return mListeners.remove(listener);
	}

	public void connect(final String uid) {
		mExec.execute(() -> {
			if (mCam != null) {
				return;
			}
			session(1);
			if (!sInitialized) {
				session(8);
			} else if (!valid(uid)) {
				session(4);
			} else {
				Cam cam;
				synchronized (CAMS) {
					cam = CAMS.get(uid);
					if (cam == null) {
						CAMS.put(uid, cam = new Cam());
					}
				}
				cam.clients.add(this);
				mCam = cam;
				session(2);
			}
		});
	}

	public void start(final int ch, final String account, final String password) {
		mExec.execute(() -> {
			Cam cam = mCam;
			for (IRegisterIOTCListener l : mListeners) {
				l.receiveChannelInfo(this, ch, cam == null ? 8 : 1);
			}
			if (cam == null) {
				return;
			}
			boolean ok = cam.account.equals(account) && cam.password.equals(password);
			mChannel = ok;
			for (IRegisterIOTCListener l : mListeners) {
				l.receiveChannelInfo(this, ch, ok ? 2 : 5);
			}
			frames();
		});
	}

	public void stop(int ch) {
		mExec.execute(() -> {
			mChannel = false;
			frames();
		});
	}

	public void disconnect() {
		mExec.execute(() -> {
			mChannel = false;
			frames();
			if (mCam != null) {
				mCam.clients.remove(this);
				mCam = null;
			}
		});
	}

	public boolean isSessionConnected() {
		return mCam != null;
	}

	public boolean isChannelConnected(int ch) {
		// The channel argument is ignored and one flag covers every channel, unlike the SDK, which
		// tracks the connection of each AV channel it has started.
		return mChannel;
	}

	public void sendIOCtrl(final int ch, final int type, final byte[] data) {
		mExec.execute(() -> {
			Cam cam = mCam;
			if (!mChannel || cam == null) {
				return;
			}
			byte[] reply, wifi, event;
			synchronized (cam) {
				reply = cam.answer(type, data);
				wifi = cam.wifiPush;
				event = cam.motionEvent;
			}
			if (reply != null) {
				ioctrl(ch, type + 1, reply);
			}
			if (type == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETWIFI_REQ) {
				ioctrl(ch, 839, wifi);
			} else if (event != null) {
				for (Camera c : cam.clients) {
					c.mExec.execute(() -> c.ioctrl(DEFAULT_AV_CHANNEL, 8191, event));
				}
			}
		});
	}

	public void startShow(int ch) {
		mShow = true;
		mExec.execute(this::frames);
	}

	public void stopShow(int ch) {
		mShow = false;
		mExec.execute(this::frames);
	}

	/**
	 * Only records a flag, which is true only if the channel is open at this moment. No audio is
	 * received or played, unlike the SDK, which plays the camera's audio.
	 */
	public void startListening(int ch) {
		mListening = mChannel;
	}

	public void stopListening(int ch) {
		mListening = false;
	}

	/**
	 * Only records a flag. Nothing is captured from the microphone or sent, unlike the SDK, which
	 * streams the phone's audio to the camera.
	 */
	public void startSpeaking(int ch) {
		mSpeaking = mChannel;
	}

	public void stopSpeaking(int ch) {
		mSpeaking = false;
	}

	/** The last frame received, or null. */
	public Bitmap Snapshot(int ch) {
		Bitmap last = mLast;
		return last == null ? null : last.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** Records the frames shown from now on: an MP4 file (ftyp, then an mdat of JPEG frames). */
	public synchronized boolean StartRecordvideo(String path) {
		StopRecordvideo();
		try {
			new File(path).getParentFile().mkdirs();
			mRecord = new RandomAccessFile(path, "rw");
			mRecord.setLength(0);
			mRecord.writeInt(24);
			mRecord.writeBytes("ftypisom");
			mRecord.writeInt(0x200);
			mRecord.writeBytes("isommp41");
			mRecord.writeInt(8);
			mRecord.writeBytes("mdat");
			return true;
		} catch (IOException e) {
			mRecord = null;
			return false;
		}
	}

	public synchronized boolean StopRecordvideo() {
		if (mRecord == null) {
			return false;
		}
		try {
			mRecord.seek(24);
			mRecord.writeInt((int) (mRecord.length() - 24));
			mRecord.close();
		} catch (IOException ignored) {
		}
		mRecord = null;
		return true;
	}

	void attachMonitor(Monitor monitor) {
		if (!mMonitors.contains(monitor)) {
			mMonitors.add(monitor);
		}
	}

	void detachMonitor(Monitor monitor) {
		mMonitors.remove(monitor);
	}

	private void session(int code) {
		for (IRegisterIOTCListener l : mListeners) {
			l.receiveSessionInfo(this, code);
		}
	}

	private void ioctrl(int ch, int type, byte[] data) {
		for (IRegisterIOTCListener l : mListeners) {
			l.receiveIOCtrlData(this, ch, type, data);
		}
	}

	/** Runs the frame timer while the channel is open and the view is shown. */
	private void frames() {
		boolean run = mChannel && mShow;
		if (run && mFrames == null) {
			mFrames = mExec.scheduleAtFixedRate(this::frame, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
		} else if (!run && mFrames != null) {
			mFrames.cancel(false);
			mFrames = null;
		}
	}

	private void frame() {
		Cam cam = mCam;
		if (cam == null) {
			return;
		}
		Bitmap bmp;
		int w, h, q;
		synchronized (cam) {
			q = cam.quality;
			w = q <= 2 ? 640 : q == 3 ? 480 : 320;
			h = w * 9 / 16;
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.HSVToColor(new float[] {(cam.pan * 18 + 360) % 360, cam.env == 3 ? 0f : 0.6f,
					0.5f + cam.tilt * 0.08f}));
			Canvas c = new Canvas(bmp);
			Paint p = new Paint();
			p.setColor(Color.WHITE);
			// A corner mark shows the flip/mirror mode; a bar sweeps across with time.
			float mx = (cam.flip & 2) != 0 ? w - h / 6f : 0, my = (cam.flip & 1) != 0 ? h - h / 6f : 0;
			c.drawRect(mx, my, mx + h / 6f, my + h / 6f, p);
			int x = mFrameCount * 8 % w;
			c.drawRect(x, 0, x + 4, h, p);
		}
		mLast = bmp;
		mFrameCount++;
		for (IRegisterIOTCListener l : mListeners) {
			l.receiveFrameData(this, DEFAULT_AV_CHANNEL, bmp);
		}
		for (Monitor m : mMonitors) {
			m.onFrame(DEFAULT_AV_CHANNEL, bmp);
		}
		synchronized (this) {
			if (mRecord != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, out);
				try {
					mRecord.seek(mRecord.length());
					mRecord.write(out.toByteArray());
				} catch (IOException e) {
					StopRecordvideo();
				}
			}
		}
		if (mFrameCount % FPS == 0) {
			for (IRegisterIOTCListener l : mListeners) {
				// The bit rate is an estimate from resolution and quality, for example q=3 gives
				// 480*270*3/5000 = 77, and the incomplete frame count is a fixed 0. The SDK
				// reports figures measured from a received stream instead.
				l.receiveFrameInfo(this, DEFAULT_AV_CHANNEL, w * h * (6 - q) / 5000, FPS, cam.clients.size(), mFrameCount, 0);
			}
		}
	}

	private static ByteBuffer buf(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static String text(byte[] d, int offset, int max) {
		int n = 0;
		while (n < max && offset + n < d.length && d[offset + n] != 0) {
			n++;
		}
		return new String(d, offset, n);
	}

	private static String version(int v) {
		return (v >>> 24) + "." + (v >>> 16 & 0xFF) + "." + (v >>> 8 & 0xFF) + "." + (v & 0xFF);
	}

	/** One simulated camera. Guarded by its own monitor. */
	private static final class Cam {
		final List<Camera> clients = new CopyOnWriteArrayList<>();
		final String account = "admin", password = "123456";
		int quality = 3, flip, env, motion = 50, recordMode, pan, tilt;
		int sysVer = 0x01000001, sysLatest = 0x01000002;
		String uiVer = "1.0.0", uiLatest = "1.0.1";
		int tzMinutes = TimeZone.getDefault().getRawOffset() / 60000;
		String tzName = TimeZone.getDefault().getID();
		final List<String[]> networks = new ArrayList<>(); // ssid, password, mode, enctype
		String ssid = "";
		boolean sdCard = true;
		final List<int[]> events = new ArrayList<>(); // UTC seconds, event type
		byte[] wifiPush, motionEvent;

		byte[] answer(int type, byte[] d) {
			ByteBuffer in = buf(Math.max(d.length, 16)).put(d);
			motionEvent = null;
			switch (type) {
			case 800:
				quality = Math.max(1, Math.min(5, d[4]));
				return ok();
			case 802:
				return buf(8).putInt(0).put((byte) quality).array();
			case 804:
				motion = Math.max(0, Math.min(100, in.getInt(4)));
				return ok();
			case 806:
				return buf(8).putInt(0).putInt(motion).array();
			case 784:
				recordMode = in.getInt(4);
				return ok();
			case 786:
				return buf(8).putInt(0).putInt(recordMode).array();
			case 864:
				env = d[4] & 3;
				return ok();
			case 866:
				return buf(8).putInt(0).put((byte) env).array();
			case 880:
				flip = d[4] & 3;
				return ok();
			case 882:
				return buf(8).putInt(0).put((byte) flip).array();
			case 808: // one stream: channel 0
				return buf(8).putInt(1).array();
			case 810: // G.711 A-law, 8 kHz
				return buf(8).putInt(0).putInt(0x8A).array();
			case 816: {
				int total = sdCard ? 7580 : 0;
				ByteBuffer b = buf(52).put("IPCAM".getBytes());
				b.position(16);
				b.put("TUTK".getBytes());
				return b.putInt(32, sysVer).putInt(36, 1).putInt(40, total).putInt(44, total == 0 ? 0 : total - 12 - events.size() * 2).array();
			}
			case 832: {
				ByteBuffer b = buf(4 + networks.size() * 36).putInt(networks.size());
				for (String[] n : networks) {
					int at = b.position();
					byte[] name = n[0].getBytes();
					b.put(name, 0, Math.min(32, name.length));
					b.position(at + 32);
					b.put(Byte.parseByte(n[2])).put(Byte.parseByte(n[3])).put((byte) 80).put((byte) (n[0].equals(ssid) ? 1 : 0));
				}
				return b.array();
			}
			case 834: {
				String s = text(d, 0, 32), pwd = text(d, 32, 64);
				int enc = d[97];
				int len = pwd.length();
				boolean fits = !s.isEmpty() && (enc == 1 || (enc == 2 ? len == 5 || len == 10 || len == 13 || len == 26 : len >= 8 && len <= 63));
				if (fits) {
					networks.removeIf(n -> n[0].equals(s));
					networks.add(new String[] {s, pwd, String.valueOf(d[96]), String.valueOf(enc)});
					ssid = s;
				}
				wifiPush = wifi(s, pwd, d[96], d[97], fits ? 1 : 2);
				return ok();
			}
			case 836:
				for (String[] n : networks) {
					if (n[0].equals(ssid)) {
						return wifi(ssid, n[1], Byte.parseByte(n[2]), Byte.parseByte(n[3]), 1);
					}
				}
				return wifi("", "", 0, 0, 0);
			case 896:
				if (sdCard) {
					events.clear();
				}
				return buf(8).putInt(in.getInt(0)).put((byte) (sdCard ? 0 : -1)).array();
			case 928:
				return AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent(268, 1, tzMinutes, tzName.getBytes());
			case 944:
				tzMinutes = in.getInt(8);
				tzName = text(d, 12, 256);
				return ok();
			case 4097: {
				int oldPan = pan, oldTilt = tilt;
				switch (d[0]) {
				case 1: tilt = Math.min(5, tilt + 1); break;
				case 2: tilt = Math.max(-5, tilt - 1); break;
				case 3: pan = Math.max(-10, pan - 1); break;
				case 6: pan = Math.min(10, pan + 1); break;
				}
				// The scene moved: with motion detection on, the camera logs and reports a motion event.
				if (motion > 0 && (pan != oldPan || tilt != oldTilt)) {
					int now = (int) (System.currentTimeMillis() / 1000);
					events.add(new int[] {now, 1});
					motionEvent = buf(24).putInt(0).putInt(now).putInt(16, 1).array();
				}
				return ok();
			}
			case 792: {
				int from = in.getInt(4), to = in.getInt(8), kind = d[12];
				List<int[]> hits = new ArrayList<>();
				for (int[] e : events) {
					if (e[0] >= from && e[0] <= to && (kind == 0 || kind == e[1])) {
						hits.add(e);
					}
				}
				ByteBuffer b = buf(8 + hits.size() * 8).putInt(0).putInt(hits.size());
				for (int[] e : hits) {
					b.putInt(e[0]).put((byte) e[1]).put((byte) 0).putShort((short) 0);
				}
				return b.array();
			}
			case 8262: {
				int what = in.getInt(0);
				if (what == 1 && sysVer != sysLatest) {
					sysVer = sysLatest;
					events.add(new int[] {(int) (System.currentTimeMillis() / 1000), 16}); // restarted
				} else if (what == 2) {
					uiVer = uiLatest;
				}
				int found = (sysVer != sysLatest ? 1 : 0) | (uiVer.equals(uiLatest) ? 0 : 2);
				ByteBuffer b = buf(40).putInt(0).putInt(found).put(uiLatest.getBytes());
				b.position(24);
				return b.put(version(sysLatest).getBytes()).array();
			}
			default:
				return null;
			}
		}

		private static byte[] ok() {
			return buf(8).array();
		}

		private static byte[] wifi(String ssid, String pwd, int mode, int enctype, int status) {
			byte[] b = AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), pwd.getBytes(), (byte) mode, (byte) enctype);
			b[98] = 80;
			b[99] = (byte) status;
			return b;
		}
	}
}
