/*
 * Shows a live camera stream from an EZOpenSDK player on a SurfaceView and drives the controls
 * around it: sound, talkback, snapshot, local recording, pan-tilt arrows, flip and video quality.
 * Playback state lives in mStatus, which startRealPlay, stopRealPlay, lifecycle callbacks and
 * player events moved through mHandler into handleMessage change; the controls are enabled only
 * after the player reports success. Before playing, a per-device verify code is read from the User
 * store, fetched from or reported to the app's server over HTTP, or asked of the user through a
 * dialog, and is then handed to the player. A rotation rebuilds the view tree from a portrait or
 * landscape layout, looks the views up again and restarts playback on the new surface. Blocking
 * SDK calls run on worker threads and report back through mHandler or runOnUiThread.
 */
package com.dortevex.life.videogo.ui.realplay;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.tutk.TUTKCameraSnapshotActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.videogo.CloseliCameraSnapshotActivity;
import com.dortevex.life.videogo.VideogoAlarmListActivity;
import com.dortevex.life.videogo.VideogoCameraSettingActivity;
import com.dortevex.life.videogo.VideogoVideoRecordActivity;
import com.dortevex.life.videogo.ui.util.AudioPlayUtil;
import com.dortevex.life.videogo.ui.util.ScreenOrientationHelper;
import com.dortevex.life.videogo.ui.util.VerifyCodeInput;
import com.dortevex.life.videogo.widget.WaitDialog;
import com.dortevex.life.widget.ActionSheet;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZAreaInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.LogUtil;
import com.videogo.util.RotateViewUtil;
import com.videogo.util.SDCardUtil;
import com.videogo.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

/**
 * mHandler is built with this activity as its callback, so player and worker events are handled in
 * handleMessage on the main thread; the activity also receives its own surface callbacks and the
 * verify-code dialog's result.
 */
public class EZRealPlayActivity extends DeviceActivity implements View.OnClickListener, SurfaceHolder.Callback, Handler.Callback, VerifyCodeInput.VerifyCodeInputListener {
	private static final int ANIMATION_DURING_TIME = 500;

	public static final float BIG_SCREEN_RATIO = 1.6f;
	/**
	 * Non-null while the quality chooser is open, so the success and failure handlers of
	 * setQualityMode can dismiss it.
	 */
	private PopupWindow mQualityPopupWindow = null;
	
	/**
	 * 验证码
     */
	private String mVerifyCode;
	
	/**
	 * Non-cancelable dialog that stays up until setQualityMode's worker reports back through
	 * mHandler.
	 */
	private WaitDialog mWaitDialog = null;

	/**
	 * 设备信息
	 */
	private EZDeviceInfo mDeviceInfo = null;
	/**
	 * Every player and SDK control call is addressed by this camera's serial and camera number; if
	 * both the intent and the SDK lookup fail it stays null and startRealPlay never creates a
	 * player.
	 */
	private EZCameraInfo mCameraInfo = null;
	private AudioPlayUtil mAudioPlayUtil = null;
	/**
	 * Holds the sound-open flag that setRealPlaySound reads, so each toggle writes the flag before
	 * calling that method.
	 */
	private LocalInfo mLocalInfo = null;
	private Handler mHandler = null;
	private RotateViewUtil mRecordRotateViewUtil = null;

	/**
	 * 播放界面
	 */
	private SurfaceView mVideoView;
	
	/**
	 * 播放surface
	 */
	private SurfaceHolder mRealPlaySh = null;

	/**
	 * 播放控件
	 */
	private ImageView mListenImageView;
	private TextView mVideoQualityTextView;
	
	/**
	 * 播放，停止按钮
	 */
	private ImageButton mPlayOrStop;
	
	/**
	 * 本地抓拍图片imageview
	 */
	private ImageView mVideoSnapshotImageView;
	
	/**
	 * 暂停播放时候图标
	 */
	private ImageView mVideoPlayImageView;
	/**
	 * Pan-tilt arrows: mOnTouchListener sends a start command on press and a stop command on
	 * release, and onRotateClick shows or hides all four together.
	 */
	private ImageView mLetLeftImageView;
	private ImageView mLetRightImageView;
	private ImageView mLetUpImageView;
	private ImageView mLetDownImageView;
	private View mRecordLayout;
	private ImageView mRecordPointImageView;
	
	/**
	 * 播放loading框和加载进度条
	 */
	private TextView mPlayErrorTextView;
	private LinearLayout mPlayErrorLinearLayout;
	private TextView mLoadingValueTextView;
	private ProgressBar mVideoProgressBar;
	private LinearLayout mRecordLinearLayout;

	/**
	 * 录像时间显示文本
	 */
	private TextView mRecordTimeTextView;
	/**
	 * mPtzTextView is a CheckBox; its selected state tracks whether the arrows are shown.
	 */
	private CheckBox mSpeakCheckBox, mVideoRecordCheckBox, mPtzTextView;
	private TextView mSnapshotTextView, mFlipTextView;

	private ScreenOrientationHelper mScreenOrientationHelper;

	/**
	 * The orientation last requested or received; onResume and onBackPressed use it to force the
	 * screen back to portrait.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Playback state: 0 before the first start, 1 once startRealPlay has handed the stream to the
	 * player, 2 after a stop, 3 once the player reports success, 4 after onStop. startRealPlay
	 * refuses 1 and 3, and the control click handlers act only in 1 or 3.
	 */
	private int mStatus = 0;
	/**
	 * Set to 4 or 0 by the capture, record and timer methods; the update timer raises it by one
	 * per tick until it reaches 4.
	 */
	private int mCaptureDisplaySec = 0;
	private int mControlDisplaySec = 0;
	private boolean mIsOnStop = false;
	private boolean mIsOnTalk = false;
	private boolean mIsRecord = false;
	/**
	 * The cast comes before the division, giving 0.5625; 9 / 16 in int arithmetic would be 0.
	 */
	private float mRealRatio = (float) 9 / 16;
	/**
	 * True when a cached code let play start at once, which tells queryCmaeraCode not to start
	 * play again after its fetch.
	 */
	private boolean mIsFirstVerifyCode;

	private EZPlayer mEZPlayer = null;

	private EZOpenSDK mEZOpenSDK = EZOpenSDK.getInstance();
	private User mUser;
	private String mUdid;
	
	/**
	 * Starts at HD, is replaced by the camera's own level in onCreate, and changes again after a
	 * quality request in setQualityMode.
	 */
	private EZConstants.EZVideoLevel mCurrentQulityMode = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;

	public static final int MSG_PLAY_UI_UPDATE = 200;
	public static final int MSG_AUTO_START_PLAY = 202;
	public static final int MSG_CLOSE_PTZ_PROMPT = 203;
	public static final int MSG_HIDE_PTZ_DIRECTION = 204;
	public static final int MSG_HIDE_PAGE_ANIM = 205;
	public static final int MSG_PLAY_UI_REFRESH = 206;
	public static final int MSG_PREVIEW_START_PLAY = 207;
	/**
	 * Posted by setQualityMode's worker and handled in handleMessage; MSG_PLAY_UI_UPDATE is posted
	 * by the recording timer.
	 */
	public static final int MSG_SET_VEDIOMODE_SUCCESS = 105;
	public static final int MSG_SET_VEDIOMODE_FAIL = 106;

	/**
	 * One-second recording timer and its task, created by startUpdateTimer and cancelled and
	 * nulled by stopUpdateTimer.
	 */
	private Timer mUpdateTimer = null;
	private TimerTask mUpdateTimerTask = null;
	private String mRecordFilePath = null;
	/**
	 * Last on-screen time string read from the stream; each change counts as one recorded second.
	 */
	private String mRecordTime = null;

	private int mRecordSecond = 0;
	/**
	 * Current visibility of the landscape overlay, toggled by tapping the video.
	 */
	private int mLandscapeViewVisibility = View.VISIBLE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mDevice is read from here on, so it must be set by the time super.onCreate returns.
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the stream is watched.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setTitle(mDevice.getName());
		setRightButtonText(R.string.action_menu);

        mUser = User.get(this);
		// The local part of the device JID, the text before '@', is the id placed in the server
		// URLs of updataCameraCode and queryCmaeraCode.
		mUdid = XmppStringUtils.parseLocalpart(mDevice.getJid());

		mAudioPlayUtil = AudioPlayUtil.getInstance(getApplication());
		mLocalInfo = LocalInfo.getInstance();
		mHandler = new Handler(this);
		mRecordRotateViewUtil = new RotateViewUtil();
		mScreenOrientationHelper = new ScreenOrientationHelper(this);

        // The same extra keys are written by the startActivity override, so screens opened from
        // here receive the same camera and device.
        mCameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
		mDeviceInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		// Opened by its iot:// link, the screen looks the camera up by the devices row's serial.
		if (mDeviceInfo == null) {
			try {
				// Blocking SDK lookup on the main thread; if it throws, both infos stay null and
				// play never starts.
				mDeviceInfo = mEZOpenSDK.getDeviceInfo(mDevice.getSerialNumber());
				// Uses the first camera of the device.
				mCameraInfo = mDeviceInfo.getCameraInfoList().get(0);
			} catch (BaseException e) {
				e.printStackTrace();
			}
		}
		
		mWaitDialog = new WaitDialog(this,  android.R.style.Theme_Translucent_NoTitleBar);
        // Not cancelable, so the dialog stays until the quality request finishes.
        mWaitDialog.setCancelable(false);

		// Without camera info the HD default stays in place.
		if(mCameraInfo != null){
			mCurrentQulityMode = mCameraInfo.getVideoLevel();
		}
		
		// Views must exist before onStart, which disables the controls through them.
		setupViewInPortraitLayout();
	}

	@Override
	protected void onStart(){
		super.onStart();
		mScreenOrientationHelper.postOnStart();
		// Each start forces portrait; then the controls stay disabled until a success message
		// arrives.
		mScreenOrientationHelper.portrait();
		setButtonUnEnable();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning in landscape switches back to portrait, and onConfigurationChanged then
		// rebuilds the portrait views.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
			mScreenOrientationHelper.portrait();
		}
		// A device status other than 1 shows the not-exist message and keeps the controls disabled
		// instead of playing.
		if (mCameraInfo != null && mDeviceInfo != null && mDeviceInfo.getStatus() != 1) {
			// Skips the stop when playback is already stopped.
			if (mStatus != 2) {
				stopRealPlay();
			}
			setButtonUnEnable();
			mVideoProgressBar.setVisibility(View.GONE);
			mPlayErrorTextView.setVisibility(View.VISIBLE);
			mPlayErrorLinearLayout.setVisibility(View.VISIBLE);
			mPlayErrorTextView.setText(R.string.realplay_fail_device_not_exist);
		} else if (mStatus == 0 || mStatus == 4 || mStatus == 5) {
			startRealPlay();
		} 
		mIsOnStop = false;
	}

	
	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Each screen started from this activity, including every action sheet entry, gets the
		// current camera and device info attached.
		intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
		intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// In landscape, Back rotates to portrait rather than leaving the screen.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE){
			mScreenOrientationHelper.portrait();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		mScreenOrientationHelper.postOnStop();
		// A stream the user already stopped stays at 2; otherwise play is stopped and marked 4 so
		// onResume restarts it.
		if (mStatus != 2) {
			mIsOnStop = true;
			stopRealPlay();
			mStatus = 4;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released only here; stopRealPlay leaves it for reuse and startRealPlay
		// creates it only when it is null.
		if (mEZPlayer != null) {
			mEZPlayer.release();
		}
		mScreenOrientationHelper = null;
	}

	@Override
	protected void onRightButtonClick(View v){
		// Each entry opens another screen through the overridden startActivity, which adds the
		// camera and device extras.
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(EZRealPlayActivity.this, DeviceInfoActivity.class));
			}
		});
		actionSheet.addMenuItem(R.string.advanced_setup, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EZRealPlayActivity.this, VideogoCameraSettingActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkcamera_snapshot, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EZRealPlayActivity.this, CloseliCameraSnapshotActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.title_activity_tutkvideo_record, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EZRealPlayActivity.this, VideogoVideoRecordActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem(R.string.door_notification_message, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EZRealPlayActivity.this, VideogoAlarmListActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.show();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout is rebuilt with a new SurfaceView, so the stream is stopped and started again
		// so it draws on the new surface.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOrientation = Configuration.ORIENTATION_LANDSCAPE;
			setupViewInLandscapeLayout();
			stopRealPlay();
			// Blocks the UI thread for 500 ms between the stop and the restart.
			SystemClock.sleep(500);
				// The restart passes startRealPlay's guard because stopRealPlay has just set the
				// state to 2.
				startRealPlay();
			// Rebuilt views start unchecked, so recording and talk indicators are restored from
			// the flags.
			updateOrientationView();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
			stopRealPlay();
			SystemClock.sleep(500);
			setupViewInPortraitLayout();
				startRealPlay();
			updateOrientationView();
		}
	}

	private void updateOrientationView() {
		// mIsRecord and mIsOnTalk outlive the views, so they are the source for the new
		// checkboxes.
		if (mIsRecord){
			mRecordLinearLayout.setVisibility(View.VISIBLE);
			mVideoRecordCheckBox.setChecked(true);
			mVideoRecordCheckBox.setSelected(true);
		}
		if (mIsOnTalk){
			mSpeakCheckBox.setSelected(true);
			mSpeakCheckBox.setChecked(true);
		}
		// stopRealPlay turned sound off; for a device with no talkback it is switched back on
		// here, otherwise the listen icon stays off.
		if (mDeviceInfo.isSupportTalk() != EZConstants.EZTalkbackCapability.EZTalkbackNoSupport){
			mListenImageView.setSelected(false);
		}else{
			mListenImageView.setSelected(true);
			mLocalInfo.setSoundOpen(true);
			setRealPlaySound();
		}
	}

	private void setupViewInPortraitLayout() {
		// Setting the flag with itself as mask turns keep-screen-on on.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Portrait leaves fullscreen and shows the action bar, the reverse of the landscape setup.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().show();
		// setContentView replaces the whole tree, so each view field below must be looked up again
		// or it would point at detached views.
		setContentView(R.layout.activity_ezcamera_portrait);

        mPlayOrStop = (ImageButton) findViewById(R.id.playImageButton);
		mListenImageView = (ImageView) findViewById(R.id.listenImageView);
		mVideoQualityTextView = (TextView) findViewById(R.id.videoQualityTextView);
		mRecordLinearLayout = (LinearLayout) findViewById(R.id.recordLayout);
		mPlayErrorTextView = (TextView) findViewById(R.id.playErrorTextView);
		mLoadingValueTextView = (TextView) findViewById(R.id.loadingValueTextView);
		mSpeakCheckBox = (CheckBox) findViewById(R.id.speakCheckBox);
		mSnapshotTextView = (TextView) findViewById(R.id.snapshotTextView);
		mVideoRecordCheckBox = (CheckBox) findViewById(R.id.videoRecordCheckBox);
		mPtzTextView = (CheckBox) findViewById(R.id.ptzTextView);
		mFlipTextView = (TextView) findViewById(R.id.flipTextView);
		mVideoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

		mVideoPlayImageView = (ImageView) findViewById(R.id.videoPlayImageView);
		mVideoSnapshotImageView = (ImageView) findViewById(R.id.videoSnapshotImageView);

		mRecordLayout = findViewById(R.id.recordLayout);
		mRecordPointImageView = (ImageView) findViewById(R.id.recordPointImageView);
		mRecordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);

		mLetLeftImageView = (ImageView) findViewById(R.id.letLeftImageView);
		mLetRightImageView = (ImageView) findViewById(R.id.letRightImageView);
		mLetUpImageView = (ImageView) findViewById(R.id.letUpImageView);
		mLetDownImageView = (ImageView) findViewById(R.id.letDownImageView);
		mPlayErrorLinearLayout = (LinearLayout) findViewById(R.id.playErrorLinearLayout);

		// All four arrows share one touch listener, which tells them apart by view id.
		mLetLeftImageView.setOnTouchListener(mOnTouchListener);
		mLetRightImageView.setOnTouchListener(mOnTouchListener);
		mLetUpImageView.setOnTouchListener(mOnTouchListener);
		mLetDownImageView.setOnTouchListener(mOnTouchListener);
		mVideoView = (SurfaceView) findViewById(R.id.videoView);
		mRealPlaySh = mVideoView.getHolder();
		// Registers for surface callbacks so the holder reaches the player once the surface
		// exists.
		mRealPlaySh.addCallback(this);
	}

	private void setupViewInLandscapeLayout() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Landscape goes fullscreen and hides the action bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getSupportActionBar().hide();
		setContentView(R.layout.activity_ezcamera_landscape);

		mListenImageView = (ImageView) findViewById(R.id.listenImageView);
		mVideoQualityTextView = (TextView) findViewById(R.id.videoQualityTextView);
		mRecordLinearLayout = (LinearLayout) findViewById(R.id.recordLayout);
		mPlayErrorTextView = (TextView) findViewById(R.id.playErrorTextView);
		mLoadingValueTextView = (TextView) findViewById(R.id.loadingValueTextView);
		mSpeakCheckBox = (CheckBox) findViewById(R.id.speakCheckBox);
		mSnapshotTextView = (TextView) findViewById(R.id.snapshotTextView);
		mVideoRecordCheckBox = (CheckBox) findViewById(R.id.videoRecordCheckBox);
		mPtzTextView = (CheckBox) findViewById(R.id.ptzTextView);
		mFlipTextView = (TextView) findViewById(R.id.flipTextView);
		mVideoProgressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

		mVideoPlayImageView = (ImageView) findViewById(R.id.videoPlayImageView);
		mVideoSnapshotImageView = (ImageView) findViewById(R.id.videoSnapshotImageView);

		mRecordLayout = findViewById(R.id.recordLayout);
		mRecordPointImageView = (ImageView) findViewById(R.id.recordPointImageView);
		mRecordTimeTextView = (TextView) findViewById(R.id.recordTimeTextView);

		mLetLeftImageView = (ImageView) findViewById(R.id.letLeftImageView);
		mLetRightImageView = (ImageView) findViewById(R.id.letRightImageView);
		mLetUpImageView = (ImageView) findViewById(R.id.letUpImageView);
		mLetDownImageView = (ImageView) findViewById(R.id.letDownImageView);
		mPlayErrorLinearLayout = (LinearLayout) findViewById(R.id.playErrorLinearLayout);

		mLetLeftImageView.setOnTouchListener(mOnTouchListener);
		mLetRightImageView.setOnTouchListener(mOnTouchListener);
		mLetUpImageView.setOnTouchListener(mOnTouchListener);
		mLetDownImageView.setOnTouchListener(mOnTouchListener);
		mVideoView = (SurfaceView) findViewById(R.id.videoView);
		mRealPlaySh = mVideoView.getHolder();
		mRealPlaySh.addCallback(this);

		// The overlay starts visible and hides itself after 5 seconds.
		setLandscapeViewVisibility(View.VISIBLE);
		mHandler.postDelayed(mLandscapeViewGoneRunnable, 5 * 1000);
		// Tapping the video toggles the overlay; each show restarts the 5-second auto-hide.
		mVideoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removing the pending hide first keeps an older timer from hiding the overlay
				// right after it is shown again.
				mHandler.removeCallbacks(mLandscapeViewGoneRunnable);
				if (mLandscapeViewVisibility == View.VISIBLE) {
					mLandscapeViewVisibility = View.GONE;
				} else {
					mLandscapeViewVisibility = View.VISIBLE;
					mHandler.postDelayed(mLandscapeViewGoneRunnable, 5 * 1000);
				}
				setLandscapeViewVisibility(mLandscapeViewVisibility);
			}
		});
	}
	
	 //设置横屏隐藏view显示
	private Runnable mLandscapeViewGoneRunnable = new Runnable() {
		public void run() {
			setLandscapeViewVisibility(View.GONE);
		}
	};
	/**
	 * findViewById returns null when the current layout lacks the id, and such a view is skipped.
	 */
	private void setLandscapeViewVisibility(int visibility){
		mLandscapeViewVisibility = visibility;
		View v = findViewById(R.id.portraitImageView);
		if(v!=null){
			v.setVisibility(visibility);
		}
		v = findViewById(R.id.bottomLinearLayout);
		if(v!=null){
			v.setVisibility(visibility);
		}
	}

	private View.OnTouchListener mOnTouchListener =  new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// Press starts movement in the arrow's direction and release stops the same direction;
			// other actions send nothing.
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.letLeftImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTART);
					break;
				case R.id.letUpImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTART);
					break;
				case R.id.letRightImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTART);
					break;
				case R.id.letDownImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTART);
					break;
				default:
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.letLeftImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTOP);
					break;
				case R.id.letUpImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTOP);
					break;
				case R.id.letRightImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTOP);
					break;
				case R.id.letDownImageView:
					ptzOption(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTOP);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// Returning true consumes the press, so the matching release is delivered to this
			// listener too.
			return true;
		}
	};

	private void ptzOption(final EZConstants.EZPTZCommand command, final EZConstants.EZPTZAction action) {
		// controlPTZ blocks and can throw BaseException, so each command runs on its own new
		// thread and failures are only logged.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mEZOpenSDK.controlPTZ(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo(), command, action, 1);
				} catch (BaseException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 不能点击
	 */
	private void setButtonUnEnable() {
		// The flip control is null-checked here while the other controls are not; the listen icon
		// is made unclickable rather than disabled.
		mSpeakCheckBox.setEnabled(false);
		mSnapshotTextView.setEnabled(false);
		mVideoRecordCheckBox.setEnabled(false);
		mPtzTextView.setEnabled(false);
		if (mFlipTextView != null) {
			mFlipTextView.setEnabled(false);
		}
		mListenImageView.setClickable(false);
		mVideoQualityTextView.setEnabled(false);
	}

	/**
	 * 能点击
	 */
	private void setButtonEnable() {
		// Called only from updateSuccessfulView, so controls unlock once the player reports a
		// working stream.
		mSpeakCheckBox.setEnabled(true);
		mSnapshotTextView.setEnabled(true);
		mVideoRecordCheckBox.setEnabled(true);
		mPtzTextView.setEnabled(true);
		if (mFlipTextView != null) {
			mFlipTextView.setEnabled(true);
		}
		mListenImageView.setClickable(true);
		mVideoQualityTextView.setEnabled(true);
	}

	private void startRealPlay() {
		// Prevents a second start while connecting or playing.
		if (mStatus == 1 || mStatus == 3) {
			return;
		}

		// Without a network only a toast is shown and the state is left unchanged.
		if (!ConnectionDetector.isNetworkAvailable(this)) {
			Toast.makeText(getApplication(), R.string.realplay_play_fail_becauseof_network, Toast.LENGTH_SHORT).show();
			return;
		}
		// Switches the screen to loading: controls off, spinner on, error panel and play icon
		// hidden.
		setButtonUnEnable();
		mVideoProgressBar.setVisibility(View.VISIBLE);
		mPlayErrorTextView.setVisibility(View.GONE);
		mPlayErrorLinearLayout.setVisibility(View.GONE);
		mVideoPlayImageView.setVisibility(View.GONE);
		if (mCameraInfo != null) {
			// The player is created once and reused across stops and rotations until onDestroy
			// releases it.
			if (mEZPlayer == null) {
				mEZPlayer = mEZOpenSDK.createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
			}
			if (mEZPlayer != null && mDeviceInfo != null) {
				// Verify codes are cached per device serial in the User store.
				mVerifyCode = mUser.getVideogoVerifyCode(mDeviceInfo.getDeviceSerial());
				
				// With no cached code the state stays unchanged, so when queryCmaeraCode finds a
				// code and calls startRealPlay again the guard lets it through; if it finds none
				// it shows the code dialog.
				if(mVerifyCode == null){
					mIsFirstVerifyCode = false;
					//获取验证码
					queryCmaeraCode();
				}else{
					// With a cached code, play starts now and the server query below only
					// refreshes the cache and the owner flag without restarting.
					mIsFirstVerifyCode = true;
					mStatus = 1;
					// The code is passed to the player only for devices marked encrypted,
					// getIsEncrypt() == 1.
					if (mDeviceInfo.getIsEncrypt() == 1) {
						mEZPlayer.setPlayVerifyCode(mVerifyCode);
					}
					// The handler must be set before starting so progress, success and failure
					// events reach handleMessage.
					mEZPlayer.setHandler(mHandler);
					mEZPlayer.setSurfaceHold(mRealPlaySh);
					mEZPlayer.startRealPlay();
					queryCmaeraCode();
				}
				// Shows 0% until the first player progress message.
				updateLoadingProgress(0);
			}
		}
	}

	private void stopRealPlay() {
		// The state becomes 2 early, which lets a later startRealPlay pass its guard.
		setButtonUnEnable();
		mListenImageView.setSelected(false);
		mLocalInfo.setSoundOpen(false);
		mStatus = 2;

		if(mPlayOrStop != null){
			mPlayOrStop.setBackgroundResource(R.drawable.play_play_selector);
		}
		// The spinner is hidden only when the play icon is showing; onPlayOrStopClick shows that
		// icon before calling here.
		if (mVideoPlayImageView.getVisibility() == View.VISIBLE) {
			mVideoProgressBar.setVisibility(View.GONE);
		}
		// Talkback is ended together with the stream.
		if (mIsOnTalk) {
			mSpeakCheckBox.setSelected(false);
			mSpeakCheckBox.setChecked(false);
			stopVoiceTalk();
		}
		mLoadingValueTextView.setVisibility(View.GONE);
		stopUpdateTimer();

		if (mEZPlayer != null) {
			// A running recording is finished before the player stops so the file is closed.
			if (mIsRecord) {
				stopRealPlayRecord();
			}
			if (mEZPlayer != null) {
				mEZPlayer.stopRealPlay();
			}
		}
	}

	/**
	 * The tag remembers the step shown; after 500 ms, if the step is unchanged, a random 0 to 19
	 * is added, so step 40 may read 40% and then 53%; int addition runs before the string
	 * concatenation.
	 */
	private void updateLoadingProgress(final int progress) {
		mLoadingValueTextView.setVisibility(View.VISIBLE);
		mLoadingValueTextView.setTag(Integer.valueOf(progress));
		mLoadingValueTextView.setText(progress + "%");
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				if(mLoadingValueTextView != null){
					Integer tag = (Integer)mLoadingValueTextView.getTag();
					if(tag != null && tag.intValue() == progress){
						Random r = new Random();
						int ran = r.nextInt(20);
						mLoadingValueTextView.setText(progress + ran + "%");
					}
				}
			}
		}, 500);
	}

	private void handlePlayFail(Object obj) {
		// A null object gives code 0, which falls to the default failure message.
		int errorCode = 0;
		if (obj != null) {
			ErrorInfo errorInfo = (ErrorInfo) obj;
			errorCode = errorInfo.errorCode;
		}
		// Playback is stopped before the failure UI is drawn.
		stopRealPlay();
		updateRealPlayFailUI(errorCode);
	}

	private void updateRealPlayFailUI(int errorCode) {
		String txt = null;
		switch (errorCode) {
		// These codes leave the text null, so the spinner is shown instead of an error message.
		case 101011:
		case 120005:
		case 410034:
			break;
		case 380045:
			txt = getString(R.string.remoteplayback_over_link);
			break;
		case 400034:
			txt = getString(R.string.realplay_fail_connect_device);
			break;
		case 400035:
		// The cached code is cleared and the code dialog shown; the text stays null, so the
		// spinner stays visible under the dialog.
		case 400036:
			// 用户输错密码会收到该错误码，清楚缓存中的密码。
			mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(), null);
			//弹出验证码输入框
			VerifyCodeInput.VerifyCodeInputDialog(EZRealPlayActivity.this, EZRealPlayActivity.this).show();
			break;
		case 400037:
			txt = "播放失败,请重新播放";
			break;
		case 400901:
			if(mCameraInfo != null){
				mCameraInfo.setIsShared(0);
			}
			txt = getString(R.string.realplay_fail_device_not_exist);
			break;
		case 400902:
			// Fetches the area list on a worker thread and opens the login page for the first
			// area; if that throws, opens the plain login page; the early return skips the error
			// panel.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						List<EZAreaInfo> areaList = EZGlobalSDK.getInstance().getAreaList();
						if(areaList != null){
							LogUtil.debugLog("application", "list count: "+areaList.size());
							EZAreaInfo areaInfo = areaList.get(0);
							EZGlobalSDK.getInstance().openLoginPage(areaInfo.getId());
						}
					} catch (BaseException e) {
						e.printStackTrace();
						EZOpenSDK.getInstance().openLoginPage();
					}
				}
			}).start();
			return;
		case 400903:
			txt = "请在萤石客户端关闭终端绑定";
			break;
		default:
			txt = getString(R.string.realplay_play_fail);
			break;
		}
		// An empty or null text keeps the spinner visible instead of the error panel.
		if (!TextUtils.isEmpty(txt)) {
			mPlayErrorLinearLayout.setVisibility(View.VISIBLE);
			mPlayErrorTextView.setVisibility(View.VISIBLE);
			mVideoProgressBar.setVisibility(View.GONE);
			mPlayErrorTextView.setText(txt);
		} else {
			mVideoProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Messages arriving while the activity finishes are dropped.
		if(isFinishing()){
			return false;
		}
		
		switch (msg.what) {

		// Numeric codes come from the player: 100, 125, 126 and 127 move the loading text to 20,
		// 40, 60 and 80 percent, and 100 also refreshes the quality label.
		case 100:
			updateLoadingProgress(20);
			setVideoLevel();
			break;
			
		case 125:
			updateLoadingProgress(40);
			break;
			
		case 126:
			updateLoadingProgress(60);
			break;
			
		case 127:
			updateLoadingProgress(80);
			break;
			
		// 102 switches to the playing view and enables the controls.
		case 102:
			updateSuccessfulView();
			break;
			
		// 133 runs stopPlaySuccess.
		case 133:
			stopPlaySuccess();
			break;
			
		// 103 carries an ErrorInfo in obj, which handlePlayFail reads.
		case 103:
			handlePlayFail(msg.obj);
			break;
			
		// 124 carries the pan-tilt error code in arg1.
		case 124:
			handlePtzControlFail(msg);
			break;
		// 114 carries an ErrorInfo for a talkback failure.
		case 114:
			ErrorInfo errorInfo = (ErrorInfo) msg.obj;
			handleVoiceTalkFailed(errorInfo);
			break;
		case MSG_SET_VEDIOMODE_SUCCESS:
			handleSetVedioModeSuccess();
			break;
		case MSG_SET_VEDIOMODE_FAIL:
			// setQualityMode sends this message without arg1, so the code shown is 0.
			handleSetVedioModeFail(msg.arg1);
			break;
		case MSG_PLAY_UI_UPDATE:
			updateRecordTime();
			break;
		default:
			break;
		}
		return false;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A rebuilt or recreated surface is handed to an existing player; the holder is also kept
		// for startRealPlay to pass on later.
		if (mEZPlayer != null) {
			mEZPlayer.setSurfaceHold(holder);
		}
		mRealPlaySh = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Detaches the player so it holds no destroyed surface; startRealPlay then gets a null
		// holder until surfaceCreated runs again.
		if (mEZPlayer != null) {
			mEZPlayer.setSurfaceHold(null);
		}
		mRealPlaySh = null;
	}

	@Override
	public void onClick(View v) {
		
	}

	/** 
	 * 验证码输入完成时回调
	 */
	@Override
	public void onInputVerifyCode(String verifyCode) {
		// A code equal to "1" shows the error panel with a prompt instead of playing.
		if(verifyCode.equals("1")){
			mPlayErrorTextView.setVisibility(View.VISIBLE);
			mPlayErrorLinearLayout.setVisibility(View.VISIBLE);
			mVideoProgressBar.setVisibility(View.GONE);
			mLoadingValueTextView.setVisibility(View.GONE);
			mPlayErrorTextView.setText("请输入验证码");
		}else{
			// The code is cached locally first, then reported to the server, whose success handler
			// caches it again.
			mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(),verifyCode);
			//上传验证码
			updataCameraCode(verifyCode);
			
			// Restarts play only when a player exists, which means startRealPlay has already run
			// once.
			if (mEZPlayer != null) {
				startRealPlay();
			}
		}
	}

    private void updateSuccessfulView() {
        setButtonEnable();
		mLoadingValueTextView.setVisibility(View.GONE);
		mPlayErrorTextView.setVisibility(View.GONE);
		mPlayErrorLinearLayout.setVisibility(View.GONE);
		// State 3 unlocks the sound, talk, snapshot, record and quality handlers.
		mStatus = 3;
		mRealRatio = (float) 9 / 16;
		setVideoLevel();
		
		mVideoProgressBar.setVisibility(View.GONE);
		
		// For a device without talkback, sound is switched on; otherwise the listen icon starts
		// off.
		if (mDeviceInfo.isSupportTalk() != EZConstants.EZTalkbackCapability.EZTalkbackNoSupport){
			mListenImageView.setSelected(false);
		}else{
			mListenImageView.setSelected(true);
			mLocalInfo.setSoundOpen(true);
			setRealPlaySound();
		}
		
		if(mPlayOrStop != null){
			mPlayOrStop.setBackgroundResource(R.drawable.play_stop_selector);
		}
	}

    private void setVideoLevel(){
    	if(mCameraInfo != null && mEZPlayer != null){
    		// The quality selector is enabled only when the device status is 1.
    		if(mDeviceInfo.getStatus() == 1){
    			mVideoQualityTextView.setEnabled(true);
    		}else{
    			mVideoQualityTextView.setEnabled(false);
    		}
    		
    		// Writing the current mode back into the camera info lets openQualityPopupWindow
    		// disable the matching button.
    		mCameraInfo.setVideoLevel(mCurrentQulityMode.getVideoLevel());
    		
    		// Levels are compared by number to pick the label; a level matching none of the three
    		// leaves the label unchanged.
    		if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel()){
    			mVideoQualityTextView.setText(R.string.quality_flunet);
    		}else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel()){
    			mVideoQualityTextView.setText(R.string.quality_balanced);
    		}else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.getVideoLevel()){
    			mVideoQualityTextView.setText(R.string.quality_hd);
    		}
    	}
    }
	
    public void onVideoQualityClick(View v)
    {
        // The chooser opens only while connecting or playing.
        if(mEZPlayer != null && (mStatus == 1||
            mStatus == 3))
        {   
        	openQualityPopupWindow(v);
        }
    }

    private void openQualityPopupWindow(View anchor)
    {
		LayoutInflater inflaterLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		ViewGroup pwLayout = (ViewGroup) inflaterLayout.inflate(R.layout.realplay_quality_items, null, true);

		Button qualityHDBtn = (Button) pwLayout.findViewById(R.id.quality_hd_btn);
		qualityHDBtn.setOnClickListener(mOnPopWndClickListener);
		Button qualityBalancedBtn = (Button) pwLayout.findViewById(R.id.quality_balanced_btn);
		qualityBalancedBtn.setOnClickListener(mOnPopWndClickListener);
		Button qualityFlunetBtn = (Button) pwLayout.findViewById(R.id.quality_flunet_btn);
		qualityFlunetBtn.setOnClickListener(mOnPopWndClickListener);

		// The button for the level already in use is disabled so it cannot be chosen again.
		if (mCameraInfo.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET) {
			qualityFlunetBtn.setEnabled(false);
		} else if (mCameraInfo.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED) {
			qualityBalancedBtn.setEnabled(false);
		} else if (mCameraInfo.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD) {
			qualityHDBtn.setEnabled(false);
		}
		// 160 dp is turned into pixels for the popup height and the offset below.
		int height = 160;
		qualityFlunetBtn.setVisibility(View.VISIBLE);
		qualityBalancedBtn.setVisibility(View.VISIBLE);
		qualityHDBtn.setVisibility(View.VISIBLE);

		height = Utils.dip2px(EZRealPlayActivity.this, height);
		
        // Width wraps its content; the last argument makes the popup focusable.
        mQualityPopupWindow = new PopupWindow(pwLayout, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        mQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mQualityPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
					// Only the reference is cleared, so later dismiss calls see no popup.
					mQualityPopupWindow = null;
					if (mQualityPopupWindow != null && !isFinishing()) {
						mQualityPopupWindow.dismiss();
					}
			}
		});

		try {
			// 显示位置控制
			mQualityPopupWindow.showAsDropDown(anchor, -Utils.dip2px(this, 5f), -(anchor.getHeight() + height +  Utils.dip2px(this, 8f)));
		} catch (Exception e) {
			e.printStackTrace();
			if (mQualityPopupWindow != null && !isFinishing()) {
				mQualityPopupWindow.dismiss();
			}
		}
    }
    
    
	private View.OnClickListener mOnPopWndClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.quality_hd_btn:
				setQualityMode(EZConstants.EZVideoLevel.VIDEO_LEVEL_HD);
				break;
			case R.id.quality_balanced_btn:
				setQualityMode(EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED);
				break;
			case R.id.quality_flunet_btn:
				setQualityMode(EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET);
				break;
			default:
				break;
			}

		}
	};

	private void setQualityMode(final EZConstants.EZVideoLevel videoLevel) {
		// Without a network only a toast is shown and the quality stays as it was.
		if (!ConnectionDetector.isNetworkAvailable(this)) {
		    Utils.showToast(this, R.string.realplay_set_fail_network);
			return;
		}
		if (mEZPlayer != null) {
			mWaitDialog.setWaitText(getString(R.string.setting_video_level));
			mWaitDialog.show();
			
			// The blocking SDK call is handed to runOnBackgroundThread; its result returns to the
			// main thread as a handler message.
			runOnBackgroundThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						mEZOpenSDK.setVideoLevel(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo(), videoLevel.getVideoLevel());
						// The mode changes only after the SDK call returns without error.
						mCurrentQulityMode = videoLevel;
						Message msg = Message.obtain();
						msg.what = MSG_SET_VEDIOMODE_SUCCESS;
						mHandler.sendMessage(msg);
					} catch (BaseException e) {
						// On failure the mode is set to the fluent level whatever it was before,
						// and setVideoLevel then shows that label.
						mCurrentQulityMode = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.what = MSG_SET_VEDIOMODE_FAIL;
						mHandler.sendMessage(msg);
					}
				}
			});
		}
	}

	private void handleSetVedioModeSuccess() {
		if (mQualityPopupWindow != null && !isFinishing()) {
			mQualityPopupWindow.dismiss();
		}
		// Relabels from mCurrentQulityMode, which the worker set before posting.
		setVideoLevel();
		try {
			mWaitDialog.setWaitText(null);
			mWaitDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 实时预览 && 正在播放
		if (mStatus == 3) {
			// A playing stream is stopped and restarted, with a 500 ms block between, so it runs
			// at the new level.
			stopRealPlay();
			SystemClock.sleep(500);
				startRealPlay();
		}
	}

	private void handleSetVedioModeFail(int errorCode) {
		if (mQualityPopupWindow != null && !isFinishing()) {
			mQualityPopupWindow.dismiss();
		}
		setVideoLevel();
		try {
			mWaitDialog.setWaitText(null);
			mWaitDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		// errorCode is the message's arg1, 0 as sent by setQualityMode.
		Utils.showToast(this, R.string.realplay_set_vediomode_fail, errorCode);
	}

	public void onListeningClick(View v) {
		// Toggles the icon and the stored sound flag, then applies the flag to the player.
		if (mEZPlayer != null && (mStatus == 1 || mStatus == 3)) {
			if (mListenImageView.isSelected()){
				mListenImageView.setSelected(false);
                mLocalInfo.setSoundOpen(false);
			}
			else{
				mListenImageView.setSelected(true);
                mLocalInfo.setSoundOpen(true);
			}
			setRealPlaySound();
		}
	}

	private void setRealPlaySound() {
		if (mEZPlayer != null) {
            // Mirrors the stored flag onto the player.
            if (mLocalInfo.isSoundOpen()){
				mEZPlayer.openSound();
            }else{
            	mEZPlayer.closeSound();
            }
        }
	}
	
	public void onPlayOrStopClick(View v) {
		// Any state other than 2 counts as playing, including 0 and 4.
		if (mStatus!= 2) {
			// Showing the play icon first makes stopRealPlay hide the spinner, since it does so
			// only when this icon is visible.
			mVideoPlayImageView.setVisibility(View.VISIBLE);
			stopRealPlay();
			mPlayOrStop.setBackgroundResource(R.drawable.play_play_selector);
		} else {
			mVideoPlayImageView.setVisibility(View.GONE);
			startRealPlay();
		}
	}

	public void onLandscapeClick(View v) {
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mOrientation = Configuration.ORIENTATION_LANDSCAPE;
			// Only requests the rotation; the views are rebuilt in onConfigurationChanged.
			mScreenOrientationHelper.landscape();
		}
	}

	public void onPortraitClick(View v) {
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mOrientation = Configuration.ORIENTATION_PORTRAIT;
			mScreenOrientationHelper.portrait();
		}
	}

	public void onReconnectClick(View v) {
		// Reconnects only when the play icon shows, that is after a user stop.
		if (mCameraInfo != null && mVideoPlayImageView.getVisibility() == View.VISIBLE) {
			startRealPlay();
			mVideoPlayImageView.setVisibility(View.GONE);
			mPlayOrStop.setBackgroundResource(R.drawable.play_stop_selector);
		}
	}

	public void onSpeakClick(View v) {
		if (mCameraInfo == null) return;
		// Devices without talkback get the checkbox reset and a toast instead of a talk session.
		if (mDeviceInfo.isSupportTalk() == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
			mSpeakCheckBox.setSelected(false);
			mSpeakCheckBox.setChecked(false);
			Toast.makeText(getApplication(), "设备不支持交谈模式", Toast.LENGTH_SHORT).show();
			return;	
		}
		// The checkbox's selected state decides whether talk starts or stops, and only while
		// connecting or playing.
		if (mStatus == 1 || mStatus == 3) {
			if (mSpeakCheckBox.isSelected()) {
				mSpeakCheckBox.setSelected(false);
				mSpeakCheckBox.setChecked(false);
				stopVoiceTalk();
			} else {
				mSpeakCheckBox.setSelected(true);
				mSpeakCheckBox.setChecked(true);
				startVoiceTalk();
			}
		}

	}

	public void startVoiceTalk() {
		mIsOnTalk = true;
		if (mEZPlayer != null) {
			// Live sound is closed before talk starts.
			mEZPlayer.closeSound();
		}
		 mEZPlayer.startVoiceTalk();
	}

	public void stopVoiceTalk() {
		// The flag is cleared before the player call.
		mIsOnTalk = false;
		if (mCameraInfo != null) {
			mEZPlayer.stopVoiceTalk();
		}
	}

	public void onSnapshotClick(View v) {
		if (mEZPlayer != null && (mStatus == 1 || mStatus == 3)) {
			onCapturePicBtnClick();
		}
	}

	private void onCapturePicBtnClick() {
		mControlDisplaySec = 0;
		// Needs usable external storage with at least 10485760 bytes, 10 × 1024 × 1024, free.
		if (!SDCardUtil.isSDCardUseable()) {
			Utils.showToast(this, R.string.remoteplayback_SDCard_disable_use);
		} else if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
			Utils.showToast(this, R.string.remoteplayback_capture_fail_for_memory);
		} else if (mEZPlayer != null) {
			mCaptureDisplaySec = 4;
			 // Plays a shutter sound and releases the player when it completes.
			 MediaPlayer mp=MediaPlayer.create(this,R.raw.snapshot);
			 mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
		            
				public void onCompletion(MediaPlayer mp) {  
		                mp.release(); 
		            }  
		        });  
			 mp.start();
			runOnBackgroundThread(new Runnable() {
				
				@Override
				public void run() {
					// Captures off the UI thread; a null bitmap ends the attempt with no message.
					final Bitmap bitmap = mEZPlayer.capturePicture();
					if (bitmap != null) {
						
						EZRealPlayActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Shows a 250 × 300 scaled preview before the file is written.
								mVideoSnapshotImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap,250,300, true));
								
							}
						});
						
						// Snapshots go to a fixed folder under external storage, created on first
						// use.
						File picf = new File(Environment.getExternalStorageDirectory(),	"JDSmart/Photo/");
						try {
							 if(!picf.exists()){
								 picf.mkdirs();
							 }
							 // Named by the current time in milliseconds, so each capture gets a
							 // new file.
							 final File newPic=new File(picf, String.valueOf(System.currentTimeMillis()) + ".jpg");
							 if(!newPic.exists()){
							 newPic.createNewFile();
							 }
							 FileOutputStream out= new FileOutputStream(newPic);
							 // Writes JPEG at quality 90.
							 bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
							 out.flush();
							 out.close();
							 EZRealPlayActivity.this.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										mVideoSnapshotImageView.setVisibility(View.VISIBLE);
										// Removing a pending hide means repeated shots each get a
										// full 2 seconds of preview before the hide and saved
										// toast.
										mVideoSnapshotImageView.removeCallbacks(mVideoSnapshotRunnable);
										mVideoSnapshotImageView.postDelayed(mVideoSnapshotRunnable, 2000);
										Bitmap bmp = TUTKCameraSnapshotActivity.decodeSampledBitmapFromResource(newPic.getAbsolutePath(), 140);
                                        mVideoSnapshotImageView.setImageBitmap(bmp);
									}
								});
						} catch (Exception e) {
							e.printStackTrace();
							EZRealPlayActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(getApplication(), "拍照失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					
					}
				}
			});

		}
	}
	/**
	 * Hides the preview and tells the user the picture was saved.
	 */
	private Runnable mVideoSnapshotRunnable = new Runnable() {
		public void run() {
			mVideoSnapshotImageView.setVisibility(View.GONE);
			Toast.makeText(EZRealPlayActivity.this, getResources().getString(R.string.already_saved_to_volume), Toast.LENGTH_SHORT).show();
		}
	};


	public void onVideoRecordClick(View v) {
		if (mEZPlayer != null && (mStatus == 1 || mStatus == 3)) {
			// The checkbox's selected state decides whether recording stops or starts.
			if (mVideoRecordCheckBox.isSelected()) {
				mVideoRecordCheckBox.setSelected(false);
				stopRealPlayRecord();
			} else {
				mVideoRecordCheckBox.setSelected(true);
				onRecordBtnClick();
			}
		}
	}

	private void onRecordBtnClick() {
		mControlDisplaySec = 0;
		// A running recording is stopped instead of starting a second one.
		if (mIsRecord) {
			stopRealPlayRecord();
		} else if (!SDCardUtil.isSDCardUseable()) {
			Utils.showToast(this, R.string.remoteplayback_SDCard_disable_use);
		} else if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
			Utils.showToast(this, R.string.remoteplayback_record_fail_for_memory);
		} else if (mEZPlayer != null) {
			// Recordings go to a fixed folder under external storage, named by the current time in
			// milliseconds.
			String strRecordFile=Environment.getExternalStorageDirectory().getPath()+"/JDSmart/Video/"+System.currentTimeMillis() + ".mp4";
			mCaptureDisplaySec = 4;
			mRecordTimeTextView.setVisibility(View.VISIBLE);
			mRecordLinearLayout.setVisibility(View.VISIBLE);
			mAudioPlayUtil.playAudioFile(AudioPlayUtil.RECORD_SOUND);
			// A false result from the player goes to handleRecordFail and mIsRecord stays false.
			if (mEZPlayer.startLocalRecordWithFile(strRecordFile)) {
				mIsRecord = true;
				mRecordLinearLayout.setVisibility(View.VISIBLE);
				mRecordTimeTextView.setText("00:00");
				// The counter restarts at zero for each recording.
				mRecordSecond=0;
				startUpdateTimer();
			} else {
				handleRecordFail();
			}
		}
	}

	private void handleRecordFail() {
		mRecordLinearLayout.setVisibility(View.GONE);
		Utils.showToast(this, R.string.remoteplayback_record_fail);
		// Stops only when a recording was marked active.
		if (mIsRecord) {
			stopRealPlayRecord();
		}
	}

	private void stopRealPlayRecord() {
		// The guard makes repeated calls do nothing once mIsRecord is false.
		if (mEZPlayer != null && mIsRecord) {
			mVideoRecordCheckBox.setSelected(false);
			Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
			mAudioPlayUtil.playAudioFile(AudioPlayUtil.RECORD_SOUND);
			mEZPlayer.stopLocalRecord();
			mRecordTimeTextView.setVisibility(View.GONE);
			mRecordLinearLayout.setVisibility(View.GONE);
			mCaptureDisplaySec = 0;
			mIsRecord = false;
		stopUpdateTimer();
		}
	}

	private void stopUpdateTimer() {
		// Clears pending UI updates and the dot blinker, then cancels and nulls the timer; the
		// null checks let it run when no timer exists.
		mCaptureDisplaySec = 4;
		mHandler.removeMessages(MSG_PLAY_UI_UPDATE);
		mHandler.removeCallbacks(mRecordPointRunnable);
		if (mUpdateTimer != null) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}

		if (mUpdateTimerTask != null) {
			mUpdateTimerTask.cancel();
			mUpdateTimerTask = null;
		}
	}

	private void startUpdateTimer() {
		// Any earlier timer and blinker are stopped first so only one of each runs.
		stopUpdateTimer();

		// The dot starts blinking after 500 ms.
		mHandler.postDelayed(mRecordPointRunnable, 500);
		mUpdateTimer = new Timer();
		mUpdateTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's thread, not the UI thread.
				if (mCaptureDisplaySec < 4) {
					mCaptureDisplaySec++;
				}
				if (mEZPlayer != null && mIsRecord) {
					// Seconds are counted by changes in the stream's on-screen time, so the shown
					// length follows the stream clock; a null time adds nothing.
					Calendar OSDTime = mEZPlayer.getOSDTime();
					if (OSDTime != null) {
						String playtime = Utils.OSD2Time(OSDTime);
						if (!TextUtils.equals(playtime, mRecordTime)) {
							mRecordSecond++;
							mRecordTime = playtime;
						}
					}
				}
				if (mHandler != null) {
					// Drawing is handed to the main thread, where handleMessage calls
					// updateRecordTime.
					mHandler.sendEmptyMessage(MSG_PLAY_UI_UPDATE);
				}
			}
		};
		// First tick at once, then every 1000 ms.
		mUpdateTimer.schedule(mUpdateTimerTask, 0, 1000);
	}

	public void updateRecordTime() {
		// Hours are dropped: 3725 seconds leaves 125, shown as 02:05.
		int leftSecond = mRecordSecond % 3600;
		int minitue = leftSecond / 60;
			int second = leftSecond % 60;
		String recordTime = String.format("%02d:%02d", minitue, second);
		mRecordTimeTextView.setText(recordTime);
	}

	private Runnable mRecordPointRunnable = new Runnable() {

		// Flips the dot every 500 ms and reposts itself until stopUpdateTimer removes it.
		public void run() {
			if (mRecordPointImageView.getVisibility() == View.VISIBLE) {
				mRecordPointImageView.setVisibility(View.INVISIBLE);
			} else {
				mRecordPointImageView.setVisibility(View.VISIBLE);
			}
			mHandler.postDelayed(mRecordPointRunnable, 500);
		}
	};

	
	public void onRotateClick(View v){
		// Toggles the checkbox and the four arrows together.
		if(mPtzTextView.isSelected() ){
			mPtzTextView.setSelected(false);
			mPtzTextView.setChecked(false);
			mLetLeftImageView.setVisibility(android.view.View.GONE);
			mLetRightImageView.setVisibility(android.view.View.GONE);
			mLetUpImageView.setVisibility(android.view.View.GONE);
			mLetDownImageView.setVisibility(android.view.View.GONE);
		}else{
			mPtzTextView.setSelected(true);
			mPtzTextView.setChecked(true);
			mLetLeftImageView.setVisibility(android.view.View.VISIBLE);
			mLetRightImageView.setVisibility(android.view.View.VISIBLE);
			mLetUpImageView.setVisibility(android.view.View.VISIBLE);
			mLetDownImageView.setVisibility(android.view.View.VISIBLE);
		}
	}
	
	public void onFlipClick(View v){
		// Sends the flip command only while connecting or playing.
		if (mCameraInfo != null && mEZPlayer != null
				&& (mStatus == 1 || mStatus == 3)) {
			mEZOpenSDK.controlVideoFlip(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo(), EZConstants.EZPTZDisplayCommand.EZPTZDisplayCommandFlip);
		}
	}
	
	private void handlePtzControlFail(Message msg) {
		// The code comes in arg1; codes 380501, 380509 and 380513 show nothing, codes 380515 to
		// 380518 share one message, and unknown codes get the generic message with the code.
		switch (msg.arg1) {
		case 380500:
			Utils.showToast(this, R.string.camera_lens_too_busy, msg.arg1);
			break;
		case 380501:
		case 380509:
		case 380513:
			break;
		case 380502: 
			Utils.showToast(this, R.string.ptz_control_timeout_cruise_track_failed, msg.arg1);
			break;
		case 380503: 
			Utils.showToast(this, R.string.ptz_preset_invalid_position_failed, msg.arg1);
			break;
		case 380504: //预置点正在调用中
			Utils.showToast(this, R.string.ptz_preset_current_position_failed, msg.arg1);
			break;
		case 380505: 
			Utils.showToast(this, R.string.ptz_preset_sound_localization_failed, msg.arg1);
			break;
		case 380506: 
			Utils.showToast(this, R.string.ptz_is_preseting, msg.arg1);
			break;
		case 380507:
		case 380508:
		case 380512: 
			Utils.showToast(this, R.string.ptz_operation_too_frequently, msg.arg1);
			break;
		case 380510: 
			Utils.showToast(this, R.string.ptz_preset_exceed_maxnum_failed, msg.arg1);
			break;
		case 380511: 
			Utils.showToast(this, R.string.ptz_privacying_failed, msg.arg1);
			break;
		case 380514: 
			Utils.showToast(this, R.string.ptz_mirroring_failed, msg.arg1);
			break;
		case 380515:
		case 380516:
		case 380517:
		case 380518:
			// 提示告诉用户摄像头已经达到极限，无法继续转动。
			Toast.makeText(getApplication(), "已经到极限", Toast.LENGTH_SHORT).show();
			break;
		default:
			Utils.showToast(this, R.string.ptz_operation_failed, msg.arg1);
			break;
		}
	}
	
	private void handleVoiceTalkFailed(ErrorInfo errorInfo) {
		// The talk flag is cleared whatever the code.
		mIsOnTalk = false;
		switch (errorInfo.errorCode) {
		case 360001:
		case 360002:
		case 361001:
		case 361002:
			Utils.showToast(this, R.string.realplay_play_talkback_request_timeout, errorInfo.errorCode);
			break;
		case 382101:
		case 382102:
		case 382103:
			Utils.showToast(this, R.string.realplay_play_talkback_network_exception, errorInfo.errorCode);
			break;
		case 400901:
			Utils.showToast(this, R.string.realplay_fail_device_not_exist);
			break;
		case 400904:
			Utils.showToast(this, R.string.realplay_play_talkback_fail_ison);
			break;
		case 400905:
			Utils.showToast(this, R.string.realplay_play_talkback_fail_privacy);
			break;
		default:
			Utils.showToast(this, R.string.realplay_play_talkback_fail, errorInfo.errorCode);
			break;
		}
	}
	private void stopPlaySuccess() {
		// Same reset as stopRealPlay, without calling the player's stopRealPlay.
		setButtonUnEnable();
		mListenImageView.setSelected(false);
		mLocalInfo.setSoundOpen(false);
		mStatus = 2;
		if(mPlayOrStop != null){
			mPlayOrStop.setBackgroundResource(R.drawable.play_play_selector);
		}
		if (mVideoPlayImageView.getVisibility() == View.VISIBLE) {
			mVideoProgressBar.setVisibility(View.GONE);
		}
		if (mIsOnTalk) {
			mSpeakCheckBox.setSelected(false);
			mSpeakCheckBox.setChecked(false);
			stopVoiceTalk();
		}
		mLoadingValueTextView.setVisibility(View.GONE);
		stopUpdateTimer();
		
		if (mEZPlayer != null && mIsRecord) {
			stopRealPlayRecord();
		}
	}
	
	public void updataCameraCode(final String code){
		AsyncHttpClient client=new AsyncHttpClient();
		// POST with no body; user name, device id and code are path segments.
		client.post(this, "http://"+getString(R.string.xmpp_host)+"/core/userhikvideo/vercode/report/"+mUser.getUsername()+"/"+mUdid+"/"+code, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// The code is cached again only when the JSON code is 200; a failure does nothing
				// beyond the base handler.
				if(response.optInt("code") == 200){
					mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(),code);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			
		});
	}
	
	public void queryCmaeraCode(){
		AsyncHttpClient client=new AsyncHttpClient();
		// POST that loads this user's record for the device.
		client.post(this, "http://"+getString(R.string.xmpp_host)+"/core/userhikvideo/load/"+mUser.getUsername()+"/"+mUdid, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Code 200 with a non-null vercode caches the code, starts play if it was waiting,
				// and stores ownership.
				if(response.optInt("code") == 200){
					if(!response.optJSONObject("userhikvideo").isNull("vercode")){
					mVerifyCode = response.optJSONObject("userhikvideo").optString("vercode");
					mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(), mVerifyCode);
					if (!mIsFirstVerifyCode) {
						startRealPlay();
					}
					
					// A role of "master", in any letter case, gives owner 1, anything else 0; the
					// devices row is matched by jid.
					int owner = response.optJSONObject("userhikvideo").optString("role").equalsIgnoreCase("master") ? 1:0;
					ContentValues values = new ContentValues();
					values.put("owner", owner);
					getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] {mDevice.getJid() });
					}else{
						mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(),null);
						VerifyCodeInput.VerifyCodeInputDialog(EZRealPlayActivity.this, EZRealPlayActivity.this).show();
					}
				}else{
					mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(),null);
					VerifyCodeInput.VerifyCodeInputDialog(EZRealPlayActivity.this, EZRealPlayActivity.this).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				mUser.setVideogoVerifyCode(mDeviceInfo.getDeviceSerial(),null);
				VerifyCodeInput.VerifyCodeInputDialog(EZRealPlayActivity.this, EZRealPlayActivity.this).show();
			}
			
		});
	}
}
