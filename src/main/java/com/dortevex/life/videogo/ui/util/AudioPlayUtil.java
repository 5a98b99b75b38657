package com.dortevex.life.videogo.ui.util;

import android.app.Application;
import android.media.MediaPlayer;

import com.dortevex.life.R;

/**
 * Plays the live view's short sounds.
 */
public class AudioPlayUtil {
	/** Local record started or stopped. */
	public static final int RECORD_SOUND = R.raw.video_record;

	private static AudioPlayUtil sInstance;
	private final Application mApplication;

	private AudioPlayUtil(Application application) {
		mApplication = application;
	}

	public static synchronized AudioPlayUtil getInstance(Application application) {
		if (sInstance == null) {
			sInstance = new AudioPlayUtil(application);
		}
		return sInstance;
	}

	/** Plays a raw sound once; the player releases itself at the end. */
	public void playAudioFile(int sound) {
		MediaPlayer player = MediaPlayer.create(mApplication, sound);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
