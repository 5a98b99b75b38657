// Stand-in for the EZVIZ SDK's EZPlayer: live view of one device of the cloud account kept by EzvizAPI. It posts
// 100 (started), 125/126/127 (connecting), then 102 (playing) or 103 with an ErrorInfo (400902 no token,
// 400901 not in the account, 400034 offline, 400035/400036 verify code missing/wrong), 133 when stopped,
// 114 when talk fails (360013 not supported, 400904 someone else is talking) and 124 when PTZ fails.
// Frames are the device's generated picture at the video level's size, drawn on the surface 10 times a second.
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class EZPlayer {
	private final String mSerial;
	private volatile Handler mHandler;
	private volatile SurfaceHolder mHolder;
	private volatile String mVerifyCode;
	private volatile Thread mThread;
	private volatile Bitmap mLast;
	private volatile Calendar mOsd;
	private volatile boolean mSound;
	private RandomAccessFile mRecord;

	EZPlayer(String serial) {
		mSerial = serial;
	}

	public boolean setHandler(Handler handler) {
		mHandler = handler;
		return true;
	}

	public boolean setSurfaceHold(SurfaceHolder holder) {
		mHolder = holder;
		return true;
	}

	public void setPlayVerifyCode(String verifyCode) {
		mVerifyCode = verifyCode;
	}

	public boolean startRealPlay() {
		stop();
		Thread t = new Thread(this::play, "EZPlayer");
		t.setDaemon(true);
		mThread = t;
		t.start();
		return true;
	}

	public boolean stopRealPlay() {
		if (stop()) {
			send(133, 0, null);
		}
		return true;
	}

	public void release() {
		stop();
		mHandler = null;
	}

	public boolean openSound() {
		return mSound = true;
	}

	public boolean closeSound() {
		mSound = false;
		return true;
	}

	public boolean startVoiceTalk() {
		EzvizAPI.Dev d = device();
		int error = 0;
		if (d == null || mThread == null) {
			error = 400901;
		} else {
			synchronized (d) {
				if (!d.talk) {
					error = 360013;
				} else if (d.talker != null && d.talker != this) {
					error = 400904;
				} else {
					d.talker = this;
				}
			}
		}
		if (error != 0) {
			send(114, 0, new ErrorInfo(error));
		}
		return error == 0;
	}

	public boolean stopVoiceTalk() {
		EzvizAPI.Dev d = device();
		if (d != null) {
			synchronized (d) {
				if (d.talker == this) {
					d.talker = null;
				}
			}
		}
		return true;
	}

	/** The frame on screen, or null before the first one. */
	public Bitmap capturePicture() {
		Bitmap last = mLast;
		return last == null ? null : last.copy(Bitmap.Config.ARGB_8888, false);
	}

	/** The camera time of the frame on screen; null when not playing. */
	public Calendar getOSDTime() {
		return mThread != null ? mOsd : null;
	}

	/** Records the frames from now on into an MP4 file (ftyp, then an mdat of JPEG frames). */
	public synchronized boolean startLocalRecordWithFile(String path) {
		if (mThread == null) {
			return false;
		}
		stopLocalRecord();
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

	public synchronized boolean stopLocalRecord() {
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

	void send(int what, int arg1, Object obj) {
		Handler h = mHandler;
		if (h != null) {
			h.sendMessage(Message.obtain(h, what, arg1, 0, obj));
		}
	}

	private EzvizAPI.Dev device() {
		try {
			return EzvizAPI.getInstance().dev(mSerial);
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the play thread; true when one was running. */
	private boolean stop() {
		Thread t = mThread;
		mThread = null;
		if (t == null) {
			return false;
		}
		t.interrupt();
		stopVoiceTalk();
		stopLocalRecord();
		EzvizAPI.Dev d = device();
		if (d != null) {
			d.players.remove(this);
		}
		return true;
	}

	private void play() {
		Thread me = Thread.currentThread();
		for (int what : new int[] {100, 125, 126, 127}) {
			send(what, 0, null);
		}
		int error = EzvizAPI.getInstance().playError(mSerial, mVerifyCode);
		EzvizAPI.Dev d = device();
		if (error != 0 || d == null) {
			if (mThread == me) {
				mThread = null;
			}
			send(103, 0, new ErrorInfo(error));
			return;
		}
		d.players.add(this);
		send(102, 0, null);
		while (mThread == me) {
			int level;
			synchronized (d) {
				level = d.videoLevel;
			}
			int w = level == 2 ? 800 : level == 1 ? 640 : 320;
			long now = System.currentTimeMillis();
			Bitmap frame = d.frame(now, w, w * 9 / 16);
			Calendar osd = Calendar.getInstance();
			osd.setTimeInMillis(now);
			mLast = frame;
			mOsd = osd;
			draw(frame);
			synchronized (this) {
				if (mRecord != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					frame.compress(Bitmap.CompressFormat.JPEG, 70, out);
					try {
						mRecord.seek(mRecord.length());
						mRecord.write(out.toByteArray());
					} catch (IOException e) {
						stopLocalRecord();
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void draw(Bitmap frame) {
		SurfaceHolder holder = mHolder;
		if (holder == null) {
			return;
		}
		try {
			Canvas c = holder.lockCanvas();
			if (c != null) {
				c.drawBitmap(frame, null, new Rect(0, 0, c.getWidth(), c.getHeight()), null);
				holder.unlockCanvasAndPost(c);
			}
		} catch (RuntimeException ignored) {
			// The surface went away between frames.
		}
	}
}
