/*
 * Plays a live camera stream and keeps its controls in step with playback, switching between a
 * portrait and a landscape layout that rebind every view field on each switch. Playback progress
 * is kept in the integer mStatus, which the start, stop and button handlers check before acting.
 * Player events arrive as Messages on mHandler, and handleMessage routes each one to a UI updater
 * for loading progress, success, failure, quality change, recording, talk or PTZ errors. A
 * connectivity receiver stops playback when neither mobile nor Wi-Fi is connected and restarts it
 * once a network returns. Snapshots and recordings go under external storage, and a one-second
 * Timer drives the recording clock.
 */
package com.dortevex.life.videogo.ui.realplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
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

import com.hik.streamconvert.StreamConvertCB;
import com.dortevex.life.R;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.tutk.TUTKCameraSnapshotActivity;
import com.dortevex.life.videogo.CloseliCameraSnapshotActivity;
import com.dortevex.life.videogo.VideogoAlarmListActivity;
import com.dortevex.life.videogo.VideogoCameraSettingActivity;
import com.dortevex.life.videogo.VideogoVideoRecordActivity;
import com.dortevex.life.videogo.ui.util.AudioPlayUtil;
import com.dortevex.life.videogo.ui.util.ScreenOrientationHelper;
import com.dortevex.life.videogo.ui.util.VerifySmsCodeUtil;
import com.dortevex.life.videogo.widget.WaitDialog;
import com.dortevex.life.widget.ActionSheet;
import com.videogo.camera.CameraInfoEx;
import com.videogo.device.DeviceInfoEx;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.RotateViewUtil;
import com.videogo.util.SDCardUtil;
import com.videogo.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the Handler callback, so every message sent to mHandler is handled in
 * handleMessage. It also receives surface lifecycle calls so the current SurfaceHolder can be
 * handed to the player. The onTouch and onVerify bodies take no action.
 */
public class RealPlayActivity extends DeviceActivity implements Handler.Callback,
        SurfaceHolder.Callback, View.OnTouchListener, VerifySmsCodeUtil.OnVerifyListener {

	// 更新播放信息
	public static final int MSG_PLAY_UI_UPDATE = 200;

	// 开始播放
	public static final int MSG_AUTO_START_PLAY = 202;

	// 关闭云台方向指示
	public static final int MSG_CLOSE_PTZ_PROMPT = 203;

    /**
     * These constants and the literal codes switched on in handleMessage share one Handler. Any
     * new value must differ from 100, 102, 103, 107, 108, 111, 112, 114 and 124 to 127, or one
     * case will catch the other's messages.
     */
    public static final int MSG_HIDE_PTZ_DIRECTION = 204;

    // 隐藏页面动画
    public static final int MSG_HIDE_PAGE_ANIM = 205;

    // 播放UI刷新
    public static final int MSG_PLAY_UI_REFRESH = 206;

    // 预览开始播放
    public static final int MSG_PREVIEW_START_PLAY = 207;

    // 设置清晰度成功
    public static final int MSG_SET_VEDIOMODE_SUCCESS = 105;

    // 设置清晰度失败
    public static final int MSG_SET_VEDIOMODE_FAIL = 106;

	/**
	 * Each view field here is reassigned by setupViewInPortraitLayout or
	 * setupViewInLandscapeLayout after setContentView. After a rotation, a reference kept
	 * elsewhere points into the old, detached view tree.
	 */
	private SurfaceView mVideoView = null;
	private ImageView mVideoPlayImageView = null;
	private ImageView mVideoSnapshotImageView = null;
	private TextView mVideoQualityTextView = null;
	private TextView mLoadingValueTextView = null;
	private ProgressBar mVideoProgressBar = null;
	private TextView mPlayErrorTextView = null;
	/**
	 * Only the portrait setup assigns this field. The landscape setup leaves the earlier reference
	 * in place, which is why uses of it are null-checked.
	 */
	private ImageButton mPlayOrStop = null;
	private ImageView mListenImageView = null;
	private TextView mSnapshotTextView = null;
	private CheckBox mSpeakCheckBox = null;
	private TextView mPtzTextView = null;
	private TextView mFlipTextView = null;
	private ImageView mLetLeftImageView = null;
	private ImageView mLetRightImageView = null;
	private ImageView mLetUpImageView = null;
	private ImageView mLetDownImageView = null;
    private CheckBox mVideoRecordCheckBox = null;
    private LinearLayout mRecordLinearLayout = null;
    private View mRecordLayout = null;
    private TextView mRecordTimeTextView = null;
    private ImageView mRecordPointImageView = null;

    /**
     * Created in openQualityPopupWindow and set back to null by its dismiss listener.
     */
    private PopupWindow mQualityPopupWindow = null;
    /**
     * Made non-cancelable in onCreate. It is shown while a quality change runs, and both quality
     * result handlers dismiss it.
     */
    private WaitDialog mWaitDialog = null;
    /**
     * Read from the intent extra in onCreate. The startActivity override passes it on to every
     * activity this screen launches.
     */
    private EZCameraInfo mCameraInfo = null;

    private AudioPlayUtil mAudioPlayUtil = null;
    private LocalInfo mLocalInfo = null;

    /**
     * Built with this activity as its callback, so posted runnables and player messages both run
     * on the main thread. Code that touches views from a background or timer thread reaches them
     * through this handler or through runOnUiThread.
     */
    private Handler mHandler = null;

    private RotateViewUtil mRecordRotateViewUtil = null;

    /**
     * Holds the live surface from surfaceCreated until surfaceDestroyed, when it becomes null.
     * startRealPlay passes whatever value it holds at that moment to the player.
     */
    private SurfaceHolder mRealPlaySh = null;

    /**
     * Updated before each orientation request, so onBackPressed and repeated button taps see the
     * target orientation before the configuration change arrives.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	// 播放状态: 1 开始, 2 停止, 3 播放中
	private int mStatus = 0;
	/**
	 * Set to 4 by capture, record start and stopUpdateTimer, and to 0 by stopRealPlayRecord. Each
	 * timer tick raises it by one, up to a ceiling of 4.
	 */
	private int mCaptureDisplaySec = 0;
    /**
     * Reset to 0 whenever a capture or a record is requested.
     */
    private int mControlDisplaySec = 0;
	/**
	 * True from onStop, when playback is stopped there, until the next onResume.
	 */
	private boolean mIsOnStop = false;
	// 对讲状态
	private boolean mIsOnTalk = false;
	/**
	 * Set true only in handleRecordSuccess and false in stopRealPlayRecord. It decides whether
	 * stop paths end the local recording and whether timer ticks count recording seconds.
	 */
	private boolean mIsRecord = false;
	/**
	 * Reset to the 16:9 value each time updateSuccessfulView runs.
	 */
	private float mRealRatio = 0.5625f;  //  0.5625 --- 16:9  0.75---4:3
	private EZPlayer mEZPlayer = null;
	private EZOpenSDK mEZOpenSDK = EZOpenSDK.getInstance();
	/**
	 * Supplies capability values for the controls. With no device info set, getSupportTalk falls
	 * back to 0. With no camera info set, getVideoLevel falls back to -1.
	 */
	private StubPlayer mStub = new StubPlayer();
	/**
	 * The label that setVideoLevel shows. setQualityMode's background task overwrites it, so it
	 * can change off the main thread.
	 */
	private EZConstants.EZVideoLevel mCurrentQulityMode = EZConstants.EZVideoLevel.VIDEO_LEVEL_HD;
    /**
     * Created together in startUpdateTimer and cancelled together in stopUpdateTimer, so at most
     * one timer from this activity runs at a time.
     */
    private Timer mUpdateTimer = null;
    private TimerTask mUpdateTimerTask = null;

    /**
     * The record file path, stored separately from the path delivered in message 107.
     */
    private String mRecordFilePath = null;

    /**
     * The last OSD time string read from the player. mRecordSecond advances only when this string
     * changes, so the clock counts distinct stream seconds rather than timer ticks.
     */
    private String mRecordTime = null;
    private int mRecordSecond = 0;

    /**
     * Mirrors the visibility of the landscape overlay, so a tap on the video can toggle it.
     */
    private int mLandscapeViewVisibility = View.VISIBLE;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it stays active while the activity
     * is stopped.
     */
    private ConnectionChangeReceiver mReceiver;
    /**
     * Set by each connectivity broadcast. While both of these fields are null,
     * onConfigurationChanged treats the device as offline.
     */
    private NetworkInfo mMobNetInfo;
    private NetworkInfo mWifiNetInfo;
    /**
     * postOnStart and postOnStop bracket its use across onStart and onStop, and it carries out the
     * portrait and landscape requests.
     */
    private ScreenOrientationHelper mScreenOrientationHelper;

	/**
	 * Blinks the recording dot by switching it between visible and invisible. It posts itself
	 * again every 500 ms, so it keeps running until stopUpdateTimer removes it.
	 */
	private Runnable mRecordPointRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(mRecordPointImageView.getVisibility() == View.VISIBLE){
				mRecordPointImageView.setVisibility(View.INVISIBLE);
			}else{
				mRecordPointImageView.setVisibility(View.VISIBLE);
			}
			
			mHandler.postDelayed(mRecordPointRunnable, 500);
		}
	};
	
	// 云台方向键只消费触摸事件
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		
		// Returning true consumes every touch on the four direction arrows, so no click or
		// long-click listener on them fires.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	/**
	 * Maps each quality button in the popup to a video level. A click from any other view id does
	 * nothing.
	 */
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
			}
		}
	};

	/**
	 * Builds the screen. The title comes from the inherited mDevice, the receiver and helpers are
	 * created, and the portrait layout is inflated last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the display awake while the stream is on screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setTitle(mDevice.getName());
		setRightButtonText(R.string.action_menu);

		// Listens for connectivity changes so playback can be stopped or resumed as networks come
		// and go.
		mReceiver = new ConnectionChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, filter);

		mAudioPlayUtil = AudioPlayUtil.getInstance(getApplication());
		mLocalInfo = LocalInfo.getInstance();
		// getRecordDirectory also creates the video directory, so it exists before any recording
		// starts.
		mLocalInfo.setFilePath(getRecordDirectory());

		// Must exist before setupViewInLandscapeLayout and updateLoadingProgress, both of which
		// post delayed runnables through it.
		mHandler = new Handler(this);
		mRecordRotateViewUtil = new RotateViewUtil();
		mScreenOrientationHelper = new ScreenOrientationHelper(this);

		// 接收传入的摄像头信息
		mCameraInfo = getIntent().getParcelableExtra(
				"com.videogo.EXTRA_CAMERA_INFO");

		// Uses a translucent, untitled theme. It cannot be cancelled by the back key, so only the
		// quality result handlers close it.
		mWaitDialog = new WaitDialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        mWaitDialog.setCancelable(false);
        // The views must exist before onStart, because setButtonUnEnable dereferences them without
        // null checks.
        setupViewInPortraitLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Hands the start event to the helper, then requests portrait.
		mScreenOrientationHelper.postOnStart();
		mScreenOrientationHelper.portrait();

		// Controls stay disabled until message 102 reaches updateSuccessfulView, which enables
		// them again.
		setButtonUnEnable();

	}

	@Override
	protected void onResume() {
		super.onResume();

        // A return to the screen while in landscape forces portrait again.
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
            mScreenOrientationHelper.portrait();
        }

		mIsOnStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		mScreenOrientationHelper.postOnStop();

		// Any state other than stopped (2) is stopped here, and the state is then set to 4. For
		// example, if playing (3) when the app goes to background, stopRealPlay sets 2 and this
		// line overwrites it with 4. Later, onPlayOrStopClick treats 4 as not stopped, while
		// startRealPlay treats it as not started.
		if (mStatus != 2) {
			mIsOnStop = true;
			stopRealPlay();
			mStatus = 4;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onRightButtonClick(View v) {
		// Each menu entry launches its screen through the overridden startActivity, so every
		// target receives the camera info extra.
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.device_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RealPlayActivity.this, DeviceInfoActivity.class));
			}
		});
		// 把相关的activity以菜单的形式展示出来
		actionSheet.addMenuItem("高级设置", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RealPlayActivity.this,VideogoCameraSettingActivity.class);
				startActivity(intent);
			}
		});
		//摄像机抓图
		actionSheet.addMenuItem(R.string.title_activity_tutkcamera_snapshot, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RealPlayActivity.this,CloseliCameraSnapshotActivity.class);
				startActivity(intent);
			}
		});
		//摄像机录像
		actionSheet.addMenuItem(R.string.title_activity_tutkvideo_record, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RealPlayActivity.this,VideogoVideoRecordActivity.class);
				startActivity(intent);
			}
		});
		actionSheet.addMenuItem("通知消息", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RealPlayActivity.this,VideogoAlarmListActivity.class);
				startActivity(intent);
			}
		});

		actionSheet.show();
	}

	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}

	@Override
	public void onDeviceStatusChange(boolean deviceOnline) {
	}

	@Override
	public void startActivity(Intent intent) {
		// Attaches the camera info to every intent started from this activity, including the menu
		// entries.
		intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
		super.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// In landscape, back returns to portrait rather than leaving the screen.
		if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mScreenOrientationHelper.portrait();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Each orientation calls setContentView again, so every view field is rebound to the new
		// tree. Playback is then started only if the latest broadcast reported mobile or Wi-Fi as
		// connected.
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            setupViewInLandscapeLayout();

            // If both infos are null or disconnected, the spinner is hidden and the network error
            // text is shown instead of starting playback.
            if((mMobNetInfo != null && mMobNetInfo.isConnected()) || (mWifiNetInfo != null && mWifiNetInfo.isConnected())) {
				// When mStatus is already 1 or 3, startRealPlay only re-enables the buttons and
				// shows the stop icon, so rotating while playing sends no new stream request.
				// updateOrientationView then restores the record, talk and sound state on the
				// fresh views.
				startRealPlay();
				updateOrientationView();
			} else {
				mVideoProgressBar.setVisibility(View.GONE);
				mPlayErrorTextView.setVisibility(View.VISIBLE);
				mPlayErrorTextView.setText("网络异常");
			}
            return;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
            setupViewInPortraitLayout();

            if((mMobNetInfo != null && mMobNetInfo.isConnected()) || (mWifiNetInfo != null && mWifiNetInfo.isConnected())) {
				startRealPlay();
				updateOrientationView();
			} else {
				mVideoProgressBar.setVisibility(View.GONE);
				mPlayErrorTextView.setVisibility(View.VISIBLE);
				mPlayErrorTextView.setText("网络异常");
			}
        }
	}

	/**
	 * Copies the record, talk and sound state onto the views of the newly inflated layout, since
	 * the new widgets start in their default state.
	 */
	private void updateOrientationView() {
		if(mIsRecord) {
            mRecordLinearLayout.setVisibility(View.VISIBLE);
            mVideoRecordCheckBox.setChecked(true);
            mVideoRecordCheckBox.setSelected(true);
        }

        if(mIsOnTalk) {
            mSpeakCheckBox.setSelected(true);
            mSpeakCheckBox.setChecked(true);
        }

        // Sound is reopened only when the device reports talk support as 1. Otherwise the listen
        // button is left unselected and sound settings are not touched.
        if(mStub.getSupportTalk() != 1) {
            mListenImageView.setSelected(false);
        } else {
            mListenImageView.setSelected(true);
            mLocalInfo.setSoundOpen(true);
            setRealPlaySound();
        }
	}

	/**
	 * Sets up the portrait window: keep-screen-on, non-fullscreen and action bar shown. It then
	 * inflates the portrait layout and rebinds all view fields.
	 */
	private void setupViewInPortraitLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getSupportActionBar().show();
        // Replacing the content view swaps the SurfaceView, so surfaceDestroyed and surfaceCreated
        // run again and update mRealPlaySh.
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
        mPtzTextView = (TextView) findViewById(R.id.ptzTextView);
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

        // The arrows only consume touches. They are shown or hidden by onRotateClick.
        mLetLeftImageView.setOnTouchListener(mOnTouchListener);
        mLetRightImageView.setOnTouchListener(mOnTouchListener);
        mLetUpImageView.setOnTouchListener(mOnTouchListener);
        mLetDownImageView.setOnTouchListener(mOnTouchListener);

        mVideoView = (SurfaceView) findViewById(R.id.videoView);
        // The callback must be added to each new SurfaceView, or mRealPlaySh would not track the
        // new surface.
        mVideoView.getHolder().addCallback(this);
	}

	/**
	 * Fullscreen variant with the action bar hidden. It binds the same view ids as portrait,
	 * except the play button, and adds the auto-hiding overlay.
	 */
	private void setupViewInLandscapeLayout() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        mPtzTextView = (TextView) findViewById(R.id.ptzTextView);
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

        mLetLeftImageView.setOnTouchListener(mOnTouchListener);
        mLetRightImageView.setOnTouchListener(mOnTouchListener);
        mLetUpImageView.setOnTouchListener(mOnTouchListener);
        mLetDownImageView.setOnTouchListener(mOnTouchListener);

        mVideoView = (SurfaceView) findViewById(R.id.videoView);
        mVideoView.getHolder().addCallback(this);

        // The overlay starts visible and is hidden 5 seconds later by mLandscapeViewGoneRunnable.
        setLandscapeViewVisibility(View.VISIBLE);
        mHandler.postDelayed(mLandscapeViewGoneRunnable, 5000);
        // Each tap first cancels any pending hide, then toggles the overlay. Showing it schedules
        // a new 5-second hide. For example, show at t=0 and tap at t=2: the overlay hides now and
        // the pending hide at t=5 is dropped.
        mVideoView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mLandscapeViewGoneRunnable);
                if (mLandscapeViewVisibility == View.VISIBLE) {
                    mLandscapeViewVisibility = View.GONE;
                } else {
                    mLandscapeViewVisibility = View.VISIBLE;
                    mHandler.postDelayed(mLandscapeViewGoneRunnable, 5000);
                }
                setLandscapeViewVisibility(mLandscapeViewVisibility);
            }

		});
	}

	/**
     * 更新播放界面
     */
    private void updateSuccessfulView() {
        // Runs on message 102. It marks the state as playing (3), enables the controls and clears
        // the loading and error views.
        setButtonEnable();
        mLoadingValueTextView.setVisibility(View.GONE);
        mPlayErrorTextView.setVisibility(View.GONE);
        mStatus = 3;
        mRealRatio = 0.5625f;
        setVideoLevel();
        mVideoProgressBar.setVisibility(View.GONE);
        // Sound is opened only when talk support reads 1. Otherwise the listen button is cleared.
        if(mStub.getSupportTalk() != 1) {
            mListenImageView.setSelected(false);
        } else {
        	mListenImageView.setSelected(true);
    		mLocalInfo.setSoundOpen(true);
            setRealPlaySound();
        }

        if (mPlayOrStop != null) {
            mPlayOrStop.setBackgroundResource(R.drawable.play_stop_selector);
        }
    }

    /**
     * Sets the quality label from mCurrentQulityMode. It does nothing without camera info or a
     * player, and a level matching none of the three leaves the text unchanged.
     */
    private void setVideoLevel() {

        if (mCameraInfo == null || mEZPlayer == null) {
            return;
        }
        if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel()) {
            mVideoQualityTextView.setText(R.string.quality_flunet);
        } else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel()) {
            mVideoQualityTextView.setText(R.string.quality_balanced);
        } else if(mCurrentQulityMode.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.getVideoLevel()) {
            mVideoQualityTextView.setText(R.string.quality_hd);
        }
    }

    /**
     * Returns 1 when a player exists and either pan axis reports 1, otherwise 0. The player check
     * comes first, so the stub is not queried when there is no player.
     */
    private int getSupportPtz() {
        return (mEZPlayer != null && (mStub.getSupportPtzLeftRight() == 1 || mStub.getSupportPtzTopBottom() == 1)) ? 1 : 0;
    }

    /**
     * 开始播放
     */
    private void startRealPlay() {
        // In state 1 (starting) or 3 (playing), no new request is made. Only the buttons and icon
        // are refreshed.
        if (mStatus == 1 || mStatus == 3) {
            mVideoProgressBar.setVisibility(View.GONE);
            if (mPlayOrStop != null) {
                mPlayOrStop.setBackgroundResource(R.drawable.play_stop_selector);
            }
            setButtonEnable();
            return;
        }

        // With no network, a toast is shown and mStatus is left unchanged.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            Toast.makeText(getApplication(), R.string.realplay_play_fail_becauseof_network, Toast.LENGTH_SHORT).show();
            return;
        }
        setButtonUnEnable();
        mVideoProgressBar.setVisibility(View.VISIBLE);
        mPlayErrorTextView.setVisibility(View.GONE);
        mVideoPlayImageView.setVisibility(View.GONE);
        // Moves to the starting state before the player is told to start. Message 100 and the
        // later progress codes then advance the loading display.
        mStatus = 1;

        // The player receives this handler, so its messages reach handleMessage. It also receives
        // the current surface holder, which is null until surfaceCreated has run.
        if (mEZPlayer != null) {
            mEZPlayer.setHandler(mHandler);
            mEZPlayer.setSurfaceHold(mRealPlaySh);
            mEZPlayer.startRealPlay();
            updateLoadingProgress(0);
        }
    }

    /**
     * 停止播放
     */
    private void stopRealPlay() {
        // Closes sound first by clearing the flag in LocalInfo before applying it to the player.
        // It then marks the state as stopped (2) before talk, timer and recording are torn down.
        setButtonUnEnable();
        // 停止播放音频关闭
        mListenImageView.setSelected(false);
        mLocalInfo.setSoundOpen(false);
        setRealPlaySound();

        mStatus = 2;
        if (mPlayOrStop != null) {
            mPlayOrStop.setBackgroundResource(R.drawable.play_play_selector);
        }
        // The spinner is hidden only when the play overlay image is already showing.
        if (mVideoPlayImageView.getVisibility() == View.VISIBLE) {
            mVideoProgressBar.setVisibility(View.GONE);
        }

        // An active talk session is ended and its checkbox cleared, so a later start begins with
        // talk off.
        if(mIsOnTalk) {
            mSpeakCheckBox.setSelected(false);
            mSpeakCheckBox.setChecked(false);
            stopVoiceTalk();
        }
        mLoadingValueTextView.setVisibility(View.GONE);
        stopUpdateTimer();
        if (mEZPlayer != null) {
            // The local recording is ended before the stream so that stopRealPlayRecord can still
            // reach the player. stopRealPlayRecord returns at once when mIsRecord is false.
            if(mIsRecord){
                stopRealPlayRecord();
            }
            if (mEZPlayer != null) {
                mEZPlayer.stopRealPlay();
            }
        }
    }

    /**
     * Can be called repeatedly. It drops queued clock messages and the blink runnable, then
     * cancels and clears the timer and its task if present.
     */
    private void stopUpdateTimer() {
        mCaptureDisplaySec = 4;
        mHandler.removeMessages(MSG_PLAY_UI_UPDATE);
        mHandler.removeCallbacks(mRecordPointRunnable);
        if(mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if(mUpdateTimerTask != null) {
            mUpdateTimerTask.cancel();
            mUpdateTimerTask = null;
        }
    }

    /**
     * Stops any previous timer first, so two timers never tick together. The task runs on the
     * timer thread immediately and then every 1000 ms. It reads the player's OSD time and sends
     * MSG_PLAY_UI_UPDATE, which updateRecordTime formats on the main thread.
     */
    private void startUpdateTimer(){
        stopUpdateTimer();
        mHandler.postDelayed(mRecordPointRunnable, 500);
        mUpdateTimer = new Timer();
        mUpdateTimerTask = new TimerTask() {
            public void run() {
                if (mCaptureDisplaySec < 4) {
                    mCaptureDisplaySec += 1;
                }
                if (mEZPlayer != null && mIsRecord) {
                    Calendar OSDTime = mEZPlayer.getOSDTime();
                    if(OSDTime != null) {

                        String playtime = com.videogo.util.Utils.OSD2Time(OSDTime);
                        // For example, OSD strings "10:00:01", "10:00:01" and then "10:00:02" on
                        // three ticks add 1 and then 1 again. The first tick also adds 1, because
                        // mRecordTime differs from the initial string.
                        if (!TextUtils.equals(playtime, mRecordTime)) {
                            ++mRecordSecond;
                            mRecordTime = playtime;
                        }
                    }

                }

                // Posting to the handler moves the text update onto the main thread.
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_PLAY_UI_UPDATE);
                }
            }
         };
         mUpdateTimer.schedule(mUpdateTimerTask, 0, 1000);
    }

    /**
     * Proceeds past the guards only with camera info, a player and mStatus equal to 3.
     */
    public void onFlipClick(View v) {
        if (mCameraInfo == null || mEZPlayer == null) {
            return;
        }
        if (mStatus == 1) {
            return;
        }
        if (mStatus != 3) {
            return;
        }
    }

    /**
     * Any state other than 2 counts as playing and is stopped, including 0, 1 and 4. Only the
     * stopped state starts playback. For example, after onStop sets 4, a tap stops again rather
     * than starting.
     */
    public void onPlayOrStopClick(View v) {
        if(mStatus != 2) {
            mVideoPlayImageView.setVisibility(View.VISIBLE);
            stopRealPlay();
            mPlayOrStop.setBackgroundResource(R.drawable.play_play_selector);
            return;
        } else {
            mVideoPlayImageView.setVisibility(View.GONE);
            startRealPlay();
        }
    }

    /**
     * Acts only while the play overlay image is visible, which is the state stopRealPlay paths
     * leave behind.
     */
    public void onReconnectClick(View view) {
        if ((mCameraInfo == null) || (mVideoPlayImageView.getVisibility() != View.VISIBLE)) {
            return;
        }
        startRealPlay();
        mVideoPlayImageView.setVisibility(View.GONE);
        mPlayOrStop.setBackgroundResource(R.drawable.play_stop_selector);
    }

    /**
     * Toggles listening only with a player, talk support equal to 1, and a starting or playing
     * state. The button's selected state is the source of the sound flag.
     */
    public void onListeningClick(View v) {
        if (mEZPlayer == null) {
            return;
        }

        if(mStub.getSupportTalk() != 1) {
            Toast.makeText(getApplication(), "设备不支持声音传送", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mStatus != 1 && mStatus != 3) {
            return;
        }

        if (mListenImageView.isSelected()) {
        	mListenImageView.setSelected(false);
        	mLocalInfo.setSoundOpen(false);
        } else {
        	mListenImageView.setSelected(true);
        	mLocalInfo.setSoundOpen(true);
        }
        setRealPlaySound();
    }

    /**
     * Opens the quality popup only with a player and a starting or playing state.
     */
    public void onVideoQualityClick(View v) {
        if(mEZPlayer == null) {
            return;
        }

        if(mStatus != 1 && mStatus != 3) {
            return;
        }

        openQualityPopupWindow(v);
    }

    /**
     * mOrientation is changed at once, so a second tap before the rotation arrives does not
     * request landscape again.
     */
    public void onLandscapeClick(View v) {
        if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
            mOrientation = Configuration.ORIENTATION_LANDSCAPE;
            mScreenOrientationHelper.landscape();
        }
    }

    public void onPortraitClick(View v) {
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mOrientation = Configuration.ORIENTATION_PORTRAIT;
            mScreenOrientationHelper.portrait();
        }
    }

    /**
     * Toggles the four direction arrows, using the selected state of the PTZ text as the current
     * on or off value. It does nothing beyond a toast when getSupportPtz is not 1.
     */
    public void onRotateClick(View view) {
        if (getSupportPtz() != 1) {
        	Toast.makeText(getApplication(), "云台不支持移动", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (mPtzTextView.isSelected()) {
        	mPtzTextView.setSelected(false);
            mLetLeftImageView.setVisibility(View.GONE);
            mLetRightImageView.setVisibility(View.GONE);
            mLetUpImageView.setVisibility(View.GONE);
            mLetDownImageView.setVisibility(View.GONE);
        } else {
        	mPtzTextView.setSelected(true);
            mLetLeftImageView.setVisibility(View.VISIBLE);
            mLetRightImageView.setVisibility(View.VISIBLE);
            mLetUpImageView.setVisibility(View.VISIBLE);
            mLetDownImageView.setVisibility(View.VISIBLE);
        }
    }

    public void onSpeakClick(View v) {
        if (mCameraInfo == null) {
            return;
        }
        
        // Unsupported talk resets both the selected and checked flags, undoing the automatic
        // toggle of the checkbox's own click.
        if(mStub.getSupportTalk() != 1) {
        	mSpeakCheckBox.setSelected(false);
            mSpeakCheckBox.setChecked(false);
            Toast.makeText(getApplication(), "设备不支持交谈模式", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (mStatus != 1 && mStatus != 3) {
            return;
        }
        
        // The selected state is the source of truth, and checked is kept equal to it so both
        // layouts can restore it in updateOrientationView.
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

    /**
     * Snapshots require a player and a starting or playing state.
     */
    public void onSnapshotClick(View v) {
        if (mEZPlayer == null) {
            return;
        }

        if (mStatus != 1 && mStatus != 3) {
            return;
        }
        onCapturePicBtnClick();
    }

    public void onVideoRecordClick(View v) {
        if (mEZPlayer == null) {
            return;
        }

        if (mStatus != 1 && mStatus != 3) {
            return;
        }
        // Selecting the box only prepares the recording UI in onRecordBtnClick. mIsRecord and the
        // clock begin only when message 107 reaches handleRecordSuccess.
        if (mVideoRecordCheckBox.isSelected()) {
        	mVideoRecordCheckBox.setSelected(false);
        	stopRealPlayRecord();
        } else {
        	mVideoRecordCheckBox.setSelected(true);
        	onRecordBtnClick();
        }
    }

	/**
	 * Every case returns false, so the Handler's own handleMessage is also invoked for each
	 * message.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 100:
			updateLoadingProgress(20);
			setVideoLevel();
            // Playback is stopped if the privacy status reads 1 and the state is not already
            // stopped.
            if (mEZPlayer != null && mStub.getPrivacyStatus() == 1 && mStatus != 2) {
                stopRealPlay();
            }
			break;
		case 102:
			updateSuccessfulView();
			break;
		case 103:
			// arg1 carries the error code that selects the failure text.
			updateRealPlayFailUI(msg.arg1);
			break;
		case MSG_SET_VEDIOMODE_SUCCESS:
			handleSetVedioModeSuccess();
			break;
		case MSG_SET_VEDIOMODE_FAIL:
			handleSetVedioModeFail(msg.arg1);
			break;
		case 107:
			// obj carries the recorded file path as a String.
			handleRecordSuccess((String) msg.obj);
			break;
		case 108:
			handleRecordFail(msg.arg1);
			break;
        case 111:
            handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3,
                    R.string.realplay_password_error_message1);
            break;
		case 112:
			handlePasswordError(R.string.realplay_encrypt_password_error_title,
					R.string.realplay_encrypt_password_error_message, 0);
            break;
        case 114:
            // arg1 is the error code, obj the description text and arg2 an extra integer.
            handleVoiceTalkFailed(msg.arg1, (String) msg.obj, msg.arg2);
            break;
        case 124:
            handlePtzControlFail(msg);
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
        // Sent once per second by the update timer to refresh the mm:ss recording label.
        case MSG_PLAY_UI_UPDATE:
            updateRecordTime();
            break;
		}
		return false;
	}

	/**
	 * The player, if present, renders to the new surface. The holder is also kept for a later
	 * startRealPlay.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {

        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
        mRealPlaySh = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Detaching here keeps the player from drawing to a surface that no longer exists. Clearing
	 * the field makes the next start pass null until surfaceCreated runs.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
	}

	/**
	 * Returns false, so touches are not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

    @Override
    public void onVerify(int id, int mVerifyCodeStatus) {
    }

    /**
     * Builds a new popup on each call. The button for the current level is disabled, and each
     * level the capability string marks as 0 is hidden, shrinking the popup by 30 dp from a base
     * of 160 dp.
     */
    private void openQualityPopupWindow(View anchor) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layoutView = (ViewGroup) inflater.inflate(R.layout.realplay_quality_items, null, true);
        Button qualityHdBtn = (Button) layoutView.findViewById(R.id.quality_hd_btn);
        qualityHdBtn.setOnClickListener(mOnPopWndClickListener);
        Button qualityBalancedBtn = (Button) layoutView.findViewById(R.id.quality_balanced_btn);
        qualityBalancedBtn.setOnClickListener(mOnPopWndClickListener);
        Button qualityFlunetBtn = (Button) layoutView.findViewById(R.id.quality_flunet_btn);
        qualityFlunetBtn.setOnClickListener(mOnPopWndClickListener);

        if(mStub.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel()) {
            qualityFlunetBtn.setEnabled(false);
        } else if(mStub.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED.getVideoLevel()) {
            qualityBalancedBtn.setEnabled(false);
        } else if(mStub.getVideoLevel() == EZConstants.EZVideoLevel.VIDEO_LEVEL_HD.getVideoLevel()) {
            qualityHdBtn.setEnabled(false);
        }

        // Capability is read as three dash-separated fields in the order fluent, balanced, HD. For
        // example, "1-0-1" hides only the balanced button, giving 160 - 30 = 130 dp.
        int height = 160;
        String[] quality = mStub.getCapability().split("-");
        try {
            if(Integer.parseInt(quality[0]) == 0) {
                qualityFlunetBtn.setVisibility(View.GONE);
                height -= 30;
            } else {
                qualityFlunetBtn.setVisibility(View.VISIBLE);
            }

            if(Integer.parseInt(quality[1]) == 0) {
                qualityBalancedBtn.setVisibility(View.GONE);
                height -= 30;
            } else {
                qualityBalancedBtn.setVisibility(View.VISIBLE);
            }

            if(Integer.parseInt(quality[2]) == 0) {
                qualityHdBtn.setVisibility(View.GONE);
                height -= 30;
            } else {
                qualityHdBtn.setVisibility(View.VISIBLE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The height is converted to pixels here because the popup size and vertical offset are
        // given in pixels.
        height = Utils.dip2px(this, height);
        mQualityPopupWindow = new PopupWindow(layoutView, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        // A non-null background lets the focusable popup close when touched outside.
        mQualityPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Clearing the field here means later dismiss calls in the quality handlers skip a popup
        // that is already gone.
        mQualityPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mQualityPopupWindow = null;
                if (mQualityPopupWindow != null && !isFinishing()) {
                    mQualityPopupWindow.dismiss();
                }
            }
        });

        try {
            // The negative y offset lifts the popup above its anchor by the anchor height, the
            // popup height and 8 dp. The x offset moves it 5 dp left.
            mQualityPopupWindow.showAsDropDown(anchor, -Utils.dip2px(this, 5),
                    -(anchor.getHeight() + height  + Utils.dip2px(this, 8)));
        } catch (Exception e) {
            e.printStackTrace();
            if (mQualityPopupWindow != null && !isFinishing()) {
                mQualityPopupWindow.dismiss();
            }
        }
    }

    /**
     * 设置清晰度成功
     */
    private void handleSetVedioModeSuccess() {

        // Closes the popup if it is still open and refreshes the label from the newly stored mode.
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
        // Only a playing stream is restarted. stopRealPlay sets state 2, so startRealPlay passes
        // its guard and requests a new stream.
        if (mStatus == 3) {
            stopRealPlay();
            startRealPlay();
        }
    }

	/**
     * 设置清晰度失败
     */
    private void handleSetVedioModeFail(int errorCode) {
        // Dismisses the popup and dialog and restores the label, then shows the failure toast with
        // the error code.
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
        Utils.showToast(RealPlayActivity.this, R.string.realplay_set_vediomode_fail, errorCode);
    }

	/**
     * 画质设置
     */
    private void setQualityMode(final EZConstants.EZVideoLevel mode) {
        // Without a network the dialog is never shown, so nothing is left for the result handlers
        // to dismiss.
        if (!ConnectionDetector.isNetworkAvailable(RealPlayActivity.this)) {
            Utils.showToast(RealPlayActivity.this, R.string.realplay_set_fail_network);
            return;
        }

        if (mEZPlayer == null) {
            return;
        }

        // Shown before the background work starts. Each of the two result handlers dismisses it.
        mWaitDialog.setWaitText(getString(R.string.setting_video_level));
        mWaitDialog.show();
        // 在后台线程切换画质
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // The mode is written on the background thread before the success message is
                // queued. handleSetVedioModeSuccess therefore reads the new value on the main
                // thread. The failure path falls back to fluent and sends no arg1, so the toast
                // shows code 0.
                try {
                    // 记录当前清晰度
                    mCurrentQulityMode = mode;
                    Message msg = Message.obtain();
                    msg.what = MSG_SET_VEDIOMODE_SUCCESS;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    mCurrentQulityMode = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET;
                    e.printStackTrace();
                    Message msg = Message.obtain();
                    msg.what = MSG_SET_VEDIOMODE_FAIL;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Marks talk as on, then mutes stream audio before the player starts talking.
     */
    public void startVoiceTalk() {
    	mIsOnTalk = true;
    	
		if (mEZPlayer != null) {
			mEZPlayer.closeSound();
		}
		mEZPlayer.startVoiceTalk();
	}

	/**
	 * Clears the talk flag first, then ends talk on the player when camera info is present.
	 */
	public void stopVoiceTalk() {
		mIsOnTalk = false;
		if (mCameraInfo != null) {
			mEZPlayer.stopVoiceTalk();
		}
	}

	/**
	 * Applies the sound flag in LocalInfo to the player. Callers set the flag first and then call
	 * this method.
	 */
	private void setRealPlaySound() {
		if (mEZPlayer != null) {
			if (mLocalInfo.isSoundOpen()) {
				mEZPlayer.openSound();
			} else {
				mEZPlayer.closeSound();
			}
		}
	}

    /**
     * Checks storage, free space and the player, then plays a shutter sound that releases itself
     * when finished. The frame is grabbed off the main thread, saved as a JPEG, and shown briefly
     * as a thumbnail.
     */
    private void onCapturePicBtnClick() {
        mControlDisplaySec = 0;

        if (!SDCardUtil.isSDCardUseable()) {
            Utils.showToast(RealPlayActivity.this, R.string.remoteplayback_SDCard_disable_use);
            return;
        }

        // 剩余空间至少 10MB
        if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
            Utils.showToast(RealPlayActivity.this, R.string.remoteplayback_capture_fail_for_memory);
            return;
        }

        if (mEZPlayer == null)
            return;

        mCaptureDisplaySec = 4;

        MediaPlayer mp = MediaPlayer.create(this, R.raw.snapshot);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mp.start();

        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the background thread. A null bitmap ends the capture with no preview,
                // file or toast.
                final Bitmap bitmap = mEZPlayer.capturePicture();
                if (null != bitmap) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first preview is a 250x300 scaled copy, shown before the file is
                            // written.
                            mVideoSnapshotImageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap,250,300,true));
                        }
                    });
                    // mkdir creates only the last directory level, so the parent directories must
                    // already exist.
                    final File picf = new File(Environment.getExternalStorageDirectory(), "JDSmart/Photo/");

                    try {
                        if (!picf.exists()){
                            picf.mkdir();
                        }
                        // The file is named with the current time in milliseconds, so captures
                        // never reuse a name unless two land in the same millisecond.
                        final File newPic = new File(picf, String.valueOf(System.currentTimeMillis()) + ".jpg");
                        //如果不存在，就创建一个文件
                        if (!newPic.exists()){
                            newPic.createNewFile();
                        }
                        //将刚才的图片放到新创建的文件中去
                        FileOutputStream out = new FileOutputStream(newPic);
                        // Written at JPEG quality 90.
                        bitmap.compress(Bitmap.CompressFormat.JPEG,90,out);
                        //清理管道
                        out.flush();
                        //关闭流管道
                        out.close();
                        // Back on the main thread, the preview is replaced with an image decoded
                        // from the saved file and sampled to a target size of 140.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	mVideoSnapshotImageView.setVisibility(View.VISIBLE);
                            	// Removing the pending hide before posting a new one restarts the
                            	// 2-second window. For example, two captures 1 s apart hide 2 s
                            	// after the second one.
                            	mVideoSnapshotImageView.removeCallbacks(mVideoSnapshotRunnable);
                            	mVideoSnapshotImageView.postDelayed(mVideoSnapshotRunnable, 2000);
                                Bitmap bmp = TUTKCameraSnapshotActivity.decodeSampledBitmapFromResource(newPic.getAbsolutePath(), 140);
                                mVideoSnapshotImageView.setImageBitmap(bmp);
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplication(),"拍照失败",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    
    /**
     * Hides the snapshot preview and shows the saved message, 2 s after the last successful
     * capture.
     */
    private Runnable mVideoSnapshotRunnable = new Runnable() {
		
		@Override
		public void run() {
			mVideoSnapshotImageView.setVisibility(View.GONE);
			Toast.makeText(RealPlayActivity.this, getResources().getString(R.string.already_saved_to_volume), Toast.LENGTH_SHORT).show();
		}
	};

    /**
     * If a recording is active, stops it. Otherwise checks storage, free space and the player,
     * then shows the recording UI and plays the record sound. The recording flag and clock wait
     * for message 107.
     */
    private void onRecordBtnClick() {
        mControlDisplaySec = 0;

        if (mIsRecord) {
            stopRealPlayRecord();
        } else {
            if (!SDCardUtil.isSDCardUseable()) {
                Utils.showToast(RealPlayActivity.this, R.string.remoteplayback_SDCard_disable_use);
                return;
            }

            // 剩余空间至少 10MB
            if (SDCardUtil.getSDCardRemainSize() < 10485760L) {
                Utils.showToast(RealPlayActivity.this,
                        R.string.remoteplayback_record_fail_for_memory);
                return;
            }

            if (mEZPlayer == null)
                return;
            mCaptureDisplaySec = 4;
            mRecordTimeTextView.setVisibility(View.VISIBLE);
            mRecordLinearLayout.setVisibility(View.VISIBLE);
            mAudioPlayUtil.playAudioFile(AudioPlayUtil.RECORD_SOUND);
            Log.e("启动录像","录像");
            Log.e("录像启动成功","录像启动");
        }
    }
    /**
     * Writes stream bytes to an .mp4 file in the record directory. The output stream is opened
     * lazily on the first call, and each call appends the first lenght bytes of data.
     */
    private StreamConvertCB.OutputDataCB mLocalRecordCb = new StreamConvertCB.OutputDataCB() {
    	
    	// Fixed once, when this callback object is created, so all data it receives goes to the
    	// same file name.
    	String time = System.currentTimeMillis()+"";

		@Override
		public void onOutputData(byte[] data, int lenght, int type, byte[] extra) {
			Log.e("视频路径", getRecordDirectory()+"/" + time+".mp4");
			if(mOs==null){
				File f = new File(getRecordDirectory()+"/" + time+".mp4");
				try {
					mOs = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			try {
				mOs.write(data ,0 ,lenght);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * The output stream shared with mLocalRecordCb. It stays null until data first arrives.
	 */
	FileOutputStream mOs;

    /**
     * Creates the whole directory chain on each call. It returns the absolute path whether or not
     * the directories could be created.
     */
    public static String getRecordDirectory(){
        final File recDir = new File(Environment.getExternalStorageDirectory(), "JDSmart/Video/");
        recDir.mkdirs();
        return recDir.getAbsolutePath();
    }

    /**
     * Does nothing unless a player exists and a recording is active. It then tells the player to
     * stop local recording, hides the record UI, clears the flag, and stops the timer together
     * with the blinking dot.
     */
    private void stopRealPlayRecord() {
        if ((mEZPlayer == null) || !mIsRecord) {
            return;
        }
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

    /**
     * Runs on message 107. It turns on the recording flag, resets the clock to 00:00 and starts
     * the one-second timer.
     */
    private void handleRecordSuccess(String recordFilePath) {
        if (mCameraInfo == null) {
            return;
        }
        mIsRecord = true;
        mRecordLinearLayout.setVisibility(View.VISIBLE);
        mRecordTimeTextView.setText("00:00");
        mRecordSecond = 0;
        startUpdateTimer();
    }

    private void handleRecordFail(int errorCode) {
        Utils.showToast(RealPlayActivity.this, R.string.remoteplayback_record_fail, errorCode);
        // Tears down only a recording already marked active. Before message 107 nothing is running
        // to stop.
        if (mIsRecord) {
            stopRealPlayRecord();
        }
    }
    
    /**
     * Hours are dropped by the modulo, so the label rolls over every hour. For example, 3725
     * seconds becomes 3725 % 3600 = 125, shown as 02:05.
     */
    public void updateRecordTime() {
        int minitue = (mRecordSecond % 3600) / 60;
        int second = (mRecordSecond % 3600) % 60;
        String recordTime = String.format("%02d:%02d", minitue, second);
        
        mRecordTimeTextView.setText(recordTime);
    }

    /**
     * Stops playback, which sets state 2. With camera info present and a network available, it
     * then moves the state to 1, so a later startRealPlay treats playback as already starting.
     */
    private void handlePasswordError(int title_resid, int msg1_resid, int msg2_resid) {
        stopRealPlay();

        // 密码错误
        if (mCameraInfo != null) {
            if (mStatus != 1 && mStatus != 3) {
                if (!ConnectionDetector.isNetworkAvailable(RealPlayActivity.this)) {
                    Toast.makeText(getApplication(), R.string.realplay_play_fail_becauseof_network, Toast.LENGTH_SHORT).show();
                    return;
                }
                mStatus = 1;
            }
        }
    }

    /**
     * 更新加载进度条
     * 
     * @param process 当前进度
     */
    private void updateLoadingProgress(final int process) {
        // The value is stored in the tag so the delayed runnable can tell whether a newer progress
        // step has replaced it.
        mLoadingValueTextView.setVisibility(View.VISIBLE);
        mLoadingValueTextView.setTag(Integer.valueOf(process));
        mLoadingValueTextView.setText(process + "%");

        // 随机模拟增长进度
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoadingValueTextView != null) {
                    Integer num = (Integer) mLoadingValueTextView.getTag();
                    // 仅当进度未被更新时才模拟增长
                    if (num != null && num.intValue() == process) {
                        Random r = new Random();
                        mLoadingValueTextView.setText(process + r.nextInt(20) + "%");
                    }
                }
            }
        }, 500);
    }

    /**
     * mFlipTextView is null-checked because it may be missing from a layout. All other controls
     * are dereferenced directly.
     */
    private void setButtonEnable() {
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

    private void setButtonUnEnable() {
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
     * 处理PTZ命令失败
     * 
     * @param msg
     */
    private void handlePtzControlFail(Message msg) {
        // The first group of codes shows nothing. The second group reports operations that are too
        // frequent. Every other listed code has its own message.
        switch (msg.arg1) {
        case 380501:
        case 380509:
        case 380513:
        case 380515:
        case 380516:
        case 380517:
        case 380518:
            break;
        case 380507:
        case 380508:
        case 380512:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_operation_too_frequently, msg.arg1);
            break;
        // A default branch placed mid-switch still applies only to codes that match no case label.
        default:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_operation_failed, msg.arg1);
            break;
        case 380502:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_control_timeout_cruise_track_failed, msg.arg1);
            break;
        case 380504:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_preset_current_position_failed, msg.arg1);
            break;
        case 380511:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_privacying_failed, msg.arg1);
            break;
        case 380503:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_preset_invalid_position_failed, msg.arg1);
            break;
        case 380514:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_mirroring_failed, msg.arg1);
            break;

        case 380510:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_preset_exceed_maxnum_failed, msg.arg1);
            break;

        case 380505:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_preset_sound_localization_failed, msg.arg1);
            break;
        case 380506:
            Utils.showToast(RealPlayActivity.this, R.string.ptz_is_preseting, msg.arg1);
            break;
        case 380500:
            Utils.showToast(RealPlayActivity.this, R.string.camera_lens_too_busy, msg.arg1);
            break;
        }
    }

    private void handleVoiceTalkFailed(int errorCode, String transDesc, int mtuSize) {
        // Toasts for timeout, network and the generic failure include the error code. Those for
        // privacy, talk already on and missing device do not.
        switch (errorCode) {
        case 360001:
        case 360002:
        case 361001:
        case 361002:
            Utils.showToast(RealPlayActivity.this, R.string.realplay_play_talkback_request_timeout,
                    errorCode);
            break;
        case 360013:
        case 361013:
        case 380127:
            Utils.showToast(RealPlayActivity.this, R.string.realplay_play_talkback_fail_privacy);
            break;
        case 361010:
        case 380077:
            Utils.showToast(RealPlayActivity.this, R.string.realplay_play_talkback_fail_ison);
            break;
        case 361012:
            Utils.showToast(RealPlayActivity.this, R.string.realplay_fail_device_not_exist);
            break;
        case 382101:
        case 382102:
        case 382103:
            Utils.showToast(RealPlayActivity.this,
                    R.string.realplay_play_talkback_network_exception, errorCode);
            break;
        default:
            Utils.showToast(RealPlayActivity.this, R.string.realplay_play_talkback_fail, errorCode);
            break;
        }
    }

    /**
     * 更新播放失败界面
     * 
     * @param errorCode
     */
    private void updateRealPlayFailUI(int errorCode) {
        // Stops playback first, then chooses the text by error code. Codes -1003, 101011 and
        // 120005 leave the text null, which keeps the spinner showing and the error text
        // unchanged.
        stopRealPlay();

        String txt = null;
        switch (errorCode) {
        case -1003:
            txt = null;
            break;
        case -1002:
            txt = getString(R.string.device_password_is_null);
            break;
        case 102003:
        case 400003:
        case 380121:
            if (mCameraInfo != null) {
            }
            txt = getString(R.string.realplay_fail_device_not_exist);
            break;
        case 101011:
        case 120005:
            break;
        case 110002:
        case 110003:
        case 120004:
        case 380128:
        case 380253:
        case 380045:
            txt = getString(R.string.remoteplayback_over_link);
            break;
        case 102009:
            txt = getString(R.string.realplay_fail_connect_device);
            break;
        default:
            txt = Utils.getErrorTip(RealPlayActivity.this, R.string.realplay_play_fail, errorCode);
            break;
        }

        // Only a non-empty text replaces the spinner with the error message.
        if (!TextUtils.isEmpty(txt)) {
            mPlayErrorTextView.setVisibility(View.VISIBLE);
            mVideoProgressBar.setVisibility(View.GONE);
            mPlayErrorTextView.setText(txt);
        } else {
            mVideoProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the state and applies it to the portrait button and bottom bar. Each view is looked
     * up by id and skipped if the current layout lacks it.
     */
    private void setLandscapeViewVisibility(int visibility) {
        mLandscapeViewVisibility = visibility;
        View portraitImageView = findViewById(R.id.portraitImageView);
        if(portraitImageView != null) {
            portraitImageView.setVisibility(visibility);
        }

        View bottomLinearLayout = findViewById(R.id.bottomLinearLayout);
        if(bottomLinearLayout != null) {
            bottomLinearLayout.setVisibility(visibility);
        }
    }

	/**
	 * Holds device and camera info objects and answers capability queries from them. Getters that
	 * fall back on null return 0 for talk and -1 for video level. The capability and PTZ getters
	 * read their info object directly.
	 */
	private class StubPlayer {
		private DeviceInfoEx mDeviceInfoEx = null;
        private CameraInfoEx mCameraInfoEx = null;

		public StubPlayer() {
		}

		public void setCameraId(String cameraId) {
			final Object lock = new Object();

			Runnable run = new Runnable() {
				@Override
				public void run() {
				}
			};

			Thread thread = new Thread(run);
			thread.start();
			synchronized (lock) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void setCameraInfo(CameraInfoEx cameraInfo){
			mCameraInfoEx = cameraInfo;
		}
		
		public void setDeviceInfo(DeviceInfoEx deviceInfo) {
			mDeviceInfoEx = deviceInfo;
		}

		public String getCapability() {
			return mCameraInfoEx.getCapability();
		}

		/**
		 * Returns 0 until setDeviceInfo supplies an info object.
		 */
		public int getSupportTalk() {
			return (mDeviceInfoEx != null ? mDeviceInfoEx.getSupportTalk() : 0);
		}

		/**
		 * A fixed value of zero.
		 */
		public long getStreamFlow() {
			return 0;
		}

		public int getSupportPtzLeftRight() {
			return mDeviceInfoEx.getSupportPtzLeftRight();
		}

		/**
		 * Returns -1 without camera info, a value that matches none of the three levels checked in
		 * openQualityPopupWindow.
		 */
		public int getVideoLevel() {
			return (mCameraInfoEx != null ? mCameraInfoEx.getVideoLevel() : -1);
		}

		public int getSupportPtzTopBottom() {
			return mDeviceInfoEx.getSupportPtzTopBottom();
		}

		public int getSupportPtzZoom() {
			return mDeviceInfoEx.getSupportPtzZoom();
		}

		/**
		 * Always 0, so the privacy branch in handleMessage for code 100 does not stop playback.
		 */
		public int getPrivacyStatus() {
			return 0;
		}

		public int getSupportSsl() {
			return 0;
		}
	}

    /**
     * Records both network infos on every broadcast, so onConfigurationChanged can check them
     * later.
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            mMobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            mWifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Offline means each of mobile and Wi-Fi is either missing or disconnected. The
            // playback views are touched only once they have been bound.
            if((mMobNetInfo == null || !mMobNetInfo.isConnected()) && (mWifiNetInfo == null || !mWifiNetInfo.isConnected())) {
                if(mPlayErrorTextView != null) {
                    stopRealPlay();
                    if(mVideoProgressBar != null){
                        mVideoProgressBar.setVisibility(View.GONE);
                    }
                    mPlayErrorTextView.setVisibility(View.VISIBLE);
                    mPlayErrorTextView.setText("网络异常");
                }
            } else if(mPlayErrorTextView.getVisibility() == View.VISIBLE){
                startRealPlay();
            }
        }
    }

	/**
	 * Hides the landscape overlay. It is scheduled 5 s after the overlay is shown and cancelled by
	 * each tap on the video.
	 */
	private Runnable mLandscapeViewGoneRunnable = new Runnable() {

		@Override
		public void run() {
			setLandscapeViewVisibility(View.GONE);
		}
	};
}
