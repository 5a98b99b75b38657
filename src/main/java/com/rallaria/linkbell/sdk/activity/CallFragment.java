package com.rallaria.linkbell.sdk.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.LinkBellApplication;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.C2CManager;
import com.rallaria.linkbell.sdk.model.FileEntry;
import com.rallaria.linkbell.sdk.util.MessageRecorder;
import com.rallaria.linkbell.sdk.widget.SlideUnlockView;

/**
 * Incoming call screen. It rings, vibrates and ends itself after 60 s. Each outcome sets END_RING
 * and records a log entry: type 0 on accept or unlock, 1 on refuse, 2 on timeout.
 */
public class CallFragment extends Fragment {
	private CallActionListener listener;
	private C2CManager c2cManager;
	private MessageRecorder callLogManager;
	private Button refuseButton;
	private Button acceptButton;
	private TextView devNameView;
	private TextView promptView;
	private int lineId;
	private String uid;
	private String devName;
	private SoundPool soundPool;
	private int ringSoundId;
	private Vibrator vibrator;
	private ProgressDialog progressDialog;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Log.d("LinkBell", "Video call timeout");
				// The activity may be gone when the timeout fires. The flag is then skipped but
				// the log entry is still recorded.
				if (CallFragment.this.getActivity() != null) {
					SharedPreferences sharedPref = CallFragment.this
							.getActivity().getSharedPreferences(
									"LINKBELL",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();
					editor.putBoolean("END_RING",
							true);
					editor.commit();
					Log.d("LinkBell", "Set to need end ring activity");
				}
				FileEntry fileEntry = new FileEntry();
				fileEntry.type = 2;
				fileEntry.path = uid;
				// The size field carries the call time in milliseconds.
				fileEntry.size = System.currentTimeMillis();
				callLogManager.record(fileEntry);
				// soundPool is nulled in onDestroyView, so this also guards the vibrator once the
				// view is gone.
				if (soundPool != null) {
					vibrator.cancel();
					try {
						soundPool.stop(ringSoundId);
					} catch (Exception e) {
						Log.e("LinkBell",
								"Stop media player fail:" + e.getMessage());
					}
				}
				// listener is null after onDetach, and then nothing is terminated.
				if (listener != null) {
					Log.d("LinkBell", "Terminate connection");
					terminateConnection(true, 0);
				}
				break;
			}
			case 1: {
				if (soundPool != null) {
					try {
						// Full volume on both channels, priority 0, loop 1 (plays twice in total),
						// normal rate.
						soundPool.play(ringSoundId, 1, 1, 0, 1, 1);
						Log.d("LinkBell", "Start play ring music");
					} catch (IllegalStateException e) {
						Log.e("LinkBell",
								"Start play ring music fail:" + e.getMessage());
					}
				}
				break;
			}
			default:
				break;
			}

		}
	};

	private SlideUnlockView.OnUnlockListener unlockListener = new SlideUnlockView.OnUnlockListener() {
		@Override
		public void onUnlock() {
			// Same effect as the accept button.
			if (listener != null) {
				SharedPreferences sharedPref = CallFragment.this.getActivity()
						.getSharedPreferences(
								"LINKBELL",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("END_RING", true);
				editor.commit();
				Log.d("LinkBell", "Set to need end ring activity");
				FileEntry fileEntry = new FileEntry();
				fileEntry.type = 0;
				fileEntry.path = uid;
				fileEntry.size = System.currentTimeMillis();
				callLogManager.record(fileEntry);
				listener.onCallAction(1);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == refuseButton) {
				// Cancels the pending timeout so it cannot log a second entry or terminate again.
				handler.removeMessages(0);
				SharedPreferences sharedPref = CallFragment.this.getActivity()
						.getSharedPreferences(
								"LINKBELL",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("END_RING", true);
				editor.commit();
				Log.d("LinkBell", "Set to need end ring activity");
				FileEntry fileEntry = new FileEntry();
				fileEntry.type = 1;
				fileEntry.path = uid;
				fileEntry.size = System.currentTimeMillis();
				callLogManager.record(fileEntry);
				if (soundPool != null) {
					vibrator.cancel();
					soundPool.stop(ringSoundId);
				}
				if (listener != null) {
					Log.d("LinkBell", "Terminate connection");
					terminateConnection(true, 0);
				}

			} else if (v == acceptButton) {
				SharedPreferences sharedPref = CallFragment.this.getActivity()
						.getSharedPreferences(
								"LINKBELL",
								Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("END_RING", true);
				editor.commit();
				Log.d("LinkBell", "Set to need end ring activity");
				FileEntry fileEntry = new FileEntry();
				fileEntry.type = 0;
				fileEntry.path = uid;
				fileEntry.size = System.currentTimeMillis();
				callLogManager.record(fileEntry);
				listener.onCallAction(1);
			}

		}

	};

	/**
	 * A missing LINE_ID reads back as -1 in onCreate.
	 */
	public static CallFragment newInstance(int lineId, String uid, String devName) {
		CallFragment fragment = new CallFragment();
		Bundle args = new Bundle();
		args.putInt("LINE_ID", lineId);
		args.putString("UID", uid);
		args.putString("DEV_NAME", devName);
		fragment.setArguments(args);
		return fragment;
	}

	public void hangUpIfActive() {
		// Skips termination when no line id was supplied (-1).
		if (lineId >= 0) {
			terminateConnection(true, 0);
		}
	}

	/**
	 * Each call starts a new TerminateTask; the lock covers only the launch.
	 */
	synchronized public void terminateConnection(boolean hasAlert, int mode) {
		new TerminateTask().execute(mode);
	}

	public void stopRing() {
		if (soundPool != null) {
			vibrator.cancel();
			try {
				soundPool.stop(ringSoundId);
			} catch (Exception e) {
				Log.e("LinkBell",
						"Stop media player fail:" + e.getMessage());
			}
		}
	}

	public CallFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement CallActionListener, or attaching fails.
		if (context instanceof CallActionListener) {
			listener = (CallActionListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			lineId = getArguments().getInt("LINE_ID", -1);
			uid = getArguments().getString("UID");
			devName = getArguments().getString("DEV_NAME");
			Log.d("LinkBell", "CallFragment onCreate, lineId:"
					+ lineId + ",uid:" + uid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_call, container, false);
		refuseButton = (Button) view.findViewById(R.id.btn_call_refuse);
		acceptButton = (Button) view.findViewById(R.id.btn_call_accept);
		devNameView = (TextView) view
				.findViewById(R.id.tv_fragment_call_dev_name);
		promptView = (TextView) view.findViewById(R.id.tv_call_promopt);
		if (BrandConfig.brand.equals(BrandConfig.zjtBrand)) {
			promptView.setText(R.string.SomeBodyPressedTheDoorBellZjt);
		}
		refuseButton.setOnClickListener(clickListener);
		acceptButton.setOnClickListener(clickListener);
		c2cManager = C2CManager.getInstance2();
		callLogManager = new MessageRecorder(getActivity());
		vibrator = (Vibrator) this.getActivity().getSystemService(
				this.getActivity().VIBRATOR_SERVICE);
		// One stream on STREAM_MUSIC. load is asynchronous, so the 500 ms delay before play gives
		// it time to finish.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		ringSoundId = soundPool.load(getActivity(), R.raw.call, 1);
		LinkBellApplication.isInCallPage = true;
		if (devName != null) {
			devNameView.setText(devName);
		}
		// Pattern {1000, 1000} with repeat index 0: wait 1 s, vibrate 1 s, repeating until cancel.
		vibrator.vibrate(new long[] { 1000, 1000 }, 0);
		AudioManager audioManager = (AudioManager) this.getActivity()
				.getSystemService(
						this.getActivity().AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		int currentVolum = audioManager
				.getStreamVolume(AudioManager.STREAM_SYSTEM);
		// The ring plays on the music stream, so that stream is set to its maximum.
		audioManager
				.setStreamVolume(
						AudioManager.STREAM_MUSIC,
						audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						AudioManager.FLAG_PLAY_SOUND);
		// Ringer mode 0 is silent. In silent mode or with zero system volume, the phone only
		// vibrates.
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && currentVolum > 0) {
			handler.sendEmptyMessageDelayed(1, 500);
		}
		handler.sendEmptyMessageDelayed(0, 60000);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Prevents the timeout from running after the view is gone. A late what 1 is covered by
		// the soundPool null check.
		handler.removeMessages(0);
		if (callLogManager != null) {
			callLogManager.close();
		}
		if (soundPool != null) {
			vibrator.cancel();
			try {
				soundPool.stop(ringSoundId);
			} catch (Exception e) {
				Log.e("LinkBell",
						"Stop media player fail:" + e.getMessage());
			}
			soundPool.release();
			// Nulled so the handler, stopRing and this method skip the released pool.
			soundPool = null;
		}
		LinkBellApplication.isInCallPage = false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private class TerminateTask extends AsyncTask<Integer, Void, Void> {
		private int mode = 0;

		@Override
		protected void onPreExecute() {
			Log.d("LinkBell", "TerminateTask onPreExecute");
			// A non-cancelable dialog blocks the screen while terminateConnection2 runs in the
			// background.
			progressDialog = new ProgressDialog(CallFragment.this.getActivity());
			progressDialog.setMessage(getString(R.string.ConnectingDot3));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			mode = params[0].intValue();
			int ret = CallFragment.this.c2cManager
					.terminateConnection2(CallFragment.this.lineId);
			Log.d("LinkBell", "terminate connection, return = " + ret
					+ ", lineId = " + CallFragment.this.lineId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.d("LinkBell", "TerminateTask onPostExecute");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// The activity finishes after termination whatever the return value, unless it is
			// already detached.
			if (CallFragment.this.getActivity() != null) {
				Log.d("LinkBell", "Finish activity");
				CallFragment.this.getActivity().finish();
			}
		}
	}

	public interface CallActionListener {
		void onCallAction(int action);
	}
}
