/*
 * Rings on a background thread until stopped. Every two seconds it reads the ringer mode: in
 * vibrate mode it starts a one-second vibration, in normal mode it starts the default ringtone
 * unless it is already playing, and in any other mode it does nothing. start() raises the flag and
 * spawns the thread. stop() lowers the flag, interrupts the sleep and joins, so the ringtone and
 * vibrator are stopped by the time it returns. A repeated start() or stop() does nothing.
 */
package com.norvevia.app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.util.Log;

public class RingProcess {
	private final String TAG = "RingProcess";
	private final boolean DEBUG = false;
	private AudioManager mAudioManager;
	private Ringtone mRingtone;
	private Vibrator mVibrator;
	private Thread mRingThread;
	/**
	 * Volatile so the loop thread sees the change that stop() makes from another thread.
	 */
	private volatile boolean mIsLooping = false;
	
	private Runnable mRingLoop = new Runnable() {
		@Override
		public void run() {
			while(mIsLooping) {
				trace("whlie looping.");
				switch(mAudioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_VIBRATE:
					mVibrator.vibrate(1000);
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if(!mRingtone.isPlaying()) {
						mRingtone.play();
					}
					break;
				}
				msleep(2000);
			}
			mRingtone.stop();
			mVibrator.cancel();
		}
	};
	
	public RingProcess(Context context) {
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	private void msleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {}
	}
	
	private void trace(String info) {
		if(DEBUG) {
			Log.d(TAG, info);
		}
	}
	
	private void waitRingThreadTerminate() {
		try {
			mRingThread.join();
		} catch (InterruptedException e) {}
	}
	
	public void start() {
		if(!mIsLooping) {
			mIsLooping = true;
			mRingThread = new Thread(mRingLoop);
			mRingThread.start();
		}
	}
	
	public void stop() {
		if(mIsLooping) {
			mIsLooping = false;
			// Cuts the two-second sleep short, so the loop re-checks the flag at once rather than
			// after up to 2000 ms.
			mRingThread.interrupt();
			waitRingThreadTerminate();
			mRingThread = null;
		}	
	}
}
