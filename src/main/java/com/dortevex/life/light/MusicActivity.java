/*
 * Plays one audio file described by the intent's "info" bundle and drives a light from the sound.
 * A Visualizer on the player's audio session delivers waveform captures. While music plays, each
 * capture moves the seek bar and time label. It is also reduced to one loudness value that sets
 * brightness, saturation and hue. These go out as a control message over a new TCP socket to the
 * device's IPv4 address. The buttons seek 3 seconds back or forward, the seek bar jumps to a
 * chosen point, and finishing the track restarts it, so playback loops. onDestroy closes the
 * socket and releases the effects and the player.
 */
package com.dortevex.life.light;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.ArtworkUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class MusicActivity extends DeviceActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, SeekBar.OnSeekBarChangeListener {

	private MediaPlayer mMediaPlayer;
	private Equalizer mEqualizer;

	private ImageView mSingerImageView;
	private TextView mTitleView;
	private TextView mArtistView;
	private TextView mDurationView;
	private TextView mTotalDurationView;
	private SeekBar mMusicSeekBar;

	private Visualizer mVisualizer;
	private Socket mSocket = null;
	/**
	 * IPv4 address read from the device table in onCreate; stays null when the device has no row
	 * there.
	 */
	private String mHost;
	private LightService mLight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);

		mSingerImageView = (ImageView) findViewById(R.id.pic);
		mTitleView = (TextView) findViewById(R.id.title);
		mArtistView = (TextView) findViewById(R.id.artist);
		mTotalDurationView = (TextView) findViewById(R.id.totalDuration);
		mDurationView = (TextView) findViewById(R.id.duration);
		mMusicSeekBar = (SeekBar) findViewById(R.id.seekBar);

		mLight = new LightService(mDevice.getJid(), LifeKit.getConnection());
		mLight.setVersion(mDevice.getVersion());

		// The host must be known before the first capture, because updateLight connects to it.
		Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] { mDevice.getJid() }, null);
		if (c.moveToFirst()) {
			mHost = c.getString(c.getColumnIndex("ipv4"));
		}
		c.close();

		/**
		 * init data
		 */
		Bundle info = this.getIntent().getBundleExtra("info");
		// Without an info bundle, nothing is set up and the activity finishes.
		if (info != null) {
			mTitleView.setText(info.getString("title"));
			mArtistView.setText(info.getString("artist"));
			int duration = info.getInt("duration");
			mTotalDurationView.setText(convertToDuration(duration));
			// The seek bar's range is the duration in milliseconds, the same unit as
			// getCurrentPosition, so progress can be set from it directly.
			mMusicSeekBar.setMax(duration);
			long id = info.getLong("_id");
			long album_id = info.getLong("album_id");
			Bitmap bmp = ArtworkUtils.getArtwork(this, id, album_id, false);
			if (bmp != null)
				mSingerImageView.setImageBitmap(bmp);
			/**
			 * create media player
			 */
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			// The Equalizer at priority 0 is attached to the player's session, and no bands are
			// changed here.
			mEqualizer = new Equalizer(0, mMediaPlayer.getAudioSessionId());
			mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
			// Largest capture size the platform supports, so each waveform callback gets the most
			// samples.
			mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			// Captures arrive at the maximum rate with both waveform and FFT requested, though
			// only the waveform is used.
			mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
				@Override
				public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
					try {
						// Exceptions are swallowed so one failed update does not stop later
						// captures.
						if (mMediaPlayer.isPlaying()) {
							updateMusicProgress();
							updateLight(waveform);
						}
					} catch (java.lang.Exception e) {

					}
				}

				@Override
				public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {

				}
			}, Visualizer.getMaxCaptureRate(), true, true);

			mVisualizer.setEnabled(true);

			String url = info.getString("_data");

			try {
				mMediaPlayer.setDataSource(url);
				// prepare is synchronous, so start can follow at once; if either call throws, the
				// activity finishes.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
		else {
			finish();
		}

		setTitle(null);
		mMusicSeekBar.setOnSeekBarChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (mEqualizer != null)
			mEqualizer.release();
		if (mVisualizer != null)
			mVisualizer.release();
		if (mMediaPlayer != null)
			mMediaPlayer.release();
	}

	@Override
	public void onDeviceStatusChange(boolean online) {

	}

	private void updateMusicProgress() {
		mMusicSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
		mDurationView.setText(convertToDuration(mMediaPlayer.getCurrentPosition()));

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Restarting at zero on completion makes the track loop.
		mp.seekTo(0);
		mp.start();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	public void onSeekComplete(MediaPlayer mp) {
		mp.reset();
		mp.start();
	}

	public void onBackUpClick(View v) {
		int position;
		if (mMediaPlayer.isPlaying()) {
			// Steps back 3000 ms, clamped at 0, and only while playing.
			position = mMediaPlayer.getCurrentPosition() - 3000;
			if (position < 0)
				position = 0;
			mMediaPlayer.seekTo(position);
			mMediaPlayer.start();
		}
	}

	public void onStartOrPauseClick(View v) {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			v.setBackgroundResource(android.R.drawable.ic_media_play);
		}
		else {
			mMediaPlayer.start();
			v.setBackgroundResource(android.R.drawable.ic_media_pause);
		}
	}

	public void onForwardClick(View v) {
		int position;
		if (mMediaPlayer.isPlaying()) {
			position = mMediaPlayer.getCurrentPosition() + 3000;
			// Steps forward 3000 ms, clamped to the track length.
			if (position > mMediaPlayer.getDuration())
				position = mMediaPlayer.getDuration();
			mMediaPlayer.seekTo(position);
			mMediaPlayer.start();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the dragged position and resumes, even if playback was paused.
		mMediaPlayer.seekTo(seekBar.getProgress());
		mMediaPlayer.start();
	}

	/**
	 * Computes the mean of the samples, then their population standard deviation, and scales it by
	 * 127 into brightness and saturation (0 to 100) and hue (0 to 360). For example, a deviation
	 * of 64 gives a scaling of about 0.504, so brightness 50, saturation 50 and hue 181.
	 */
	protected void updateLight(byte[] waveform) {
		int totle = 0;
		for (int i = 0; i < waveform.length; i++) {
			totle += waveform[i];
		}
		int avg = totle / waveform.length;
		totle = 0;

		for (int i = 0; i < waveform.length; i++) {
			int diff = (waveform[i] - avg);
			totle += diff * diff;
		}
		// The integer division truncates before the square root, so small variances round down.
		int standardDeviation = (int) Math.sqrt(totle / waveform.length);
		/**
		 * 0 ～ 1
		 */
		float scaling = standardDeviation / 127f;
		int brightness = (int) (100 * scaling);
		int saturation = (int) (100 * scaling);
		int hue = (int) (360 * scaling);
		// Built with a null connection, so the message is only serialized here and sent over the
		// raw socket below, not through XMPP.
		LightService light = new LightService(mDevice.getJid(), null);
		light.setBrightness(brightness);
		light.setHue(hue);
		light.setSaturation(saturation);
		light.setMusic(true);

		IoTService.IoTControlMessage message = new IoTService.IoTControlMessage();
		message.addExtension(light);
		final String xml = message.toString();

		Log.e("str", xml);

		// Each capture opens a new connection on a background thread; mSocket holds the latest one
		// so onDestroy can close it.
		AsyncTask.execute(new Runnable() {

			@Override
			public void run() {
				try {
					mSocket = new Socket(mHost, 5222);
					OutputStream os = mSocket.getOutputStream();
					os.write(xml.getBytes());
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (mSocket != null) {
						try {
							mSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}
			}
		});
	}

	/**
	 * Turns milliseconds into m:ss with two-digit minutes, or h:mm:ss when there are hours. For
	 * example, 185000 gives "03:05" and 3725000 gives "1:02:05".
	 */
	private String convertToDuration(int duration) {
		String result = null;
		int hour = (duration / 1000 / 60 / 60) % 60;
		int minute = (duration / 1000 / 60) % 60;
		int second = (duration / 1000) % 60;

		if (hour > 0) {
			result = hour + ":";
		}
		if (minute > 9) {
			if (result == null) {
				result = minute + ":";
			}
			else {
				result += minute + ":";
			}
		}
		else {
			if (result == null)
				result = "0" + minute + ":";
			else
				result += "0" + minute + ":";
		}
		// result is never null here, because the minute branch above always sets it.
		if (second > 9) {
			result += second;
		}
		else {
			result += "0" + second;
		}

		return result;
	}
}
