/*
 * Shows and drives a two-layer window covering, a curtain and a screen, each drawn as a left and a
 * right image that slide apart as the layer opens. The device's state row in a content provider is
 * the single source for the view: an observer re-reads it on every change, and upDateView turns
 * the stored status and progress into radio checks, progress text and animations. Open, close,
 * pause, set-position and calibrate commands go out through fresh CurtainService objects over the
 * XMPP connection. Movement speeds are fetched over HTTP once at start, written into the same row
 * and read back from there. Two pager fragments hold the buttons and seek bars and reach the
 * activity's device, service and connection through casts of getActivity().
 */
package com.dortevex.life.curtain;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.CustomViewPager;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class CurtainCTN92Activity extends DeviceActivity{
	
	/**
	 * Mirrors the stored row: upDateView writes the clamped progress values into it, and the
	 * fragments and initCurtainData read status and progress from it.
	 */
	private CurtainService mCurtainService;
	
	private ImageView mLeftCurtainImageView;
	private ImageView mRightCurtainImageVie;
	private ImageView mLeftScreeningImageView;
	private ImageView mRightScreeningImageView;
	private TextView mCurtainProgressTetxView;
	private TextView mScreeningProgressTextView;
	private RelativeLayout mBackgroudRelativeLayout;
	private RadioButton mCurtainRadioButton;
	
	private CustomViewPager mCustomViewPager;
	private CurtainFragment mCurtainFramgemnt;
	private ScreeningFragment mScreeningFragment;
	private List<Fragment> mListFragment = new ArrayList<Fragment>();
	
	/**
	 * Direction of the running slide for each layer: 1 moves the halves back toward 0 and 2 moves
	 * them apart toward the image width. Only curtainAnimation and screenAnination set these, from
	 * a status of 1 or 2.
	 */
	private int mCurtainType = 0;
	private int mScreenType = 0;
	/**
	 * Pixels each curtain half has slid from its resting place, kept between 0 and
	 * mCurtainFinalIndex by the runnable; the matching screen fields work the same way.
	 */
	private float mCurtainCurrentIndex;
	private float mCurtainFinalIndex;
	/**
	 * Pixels added or removed on each 20 ms tick, worked out from the speed percentage in
	 * curtainAnimation.
	 */
	private float mCSpeed;
	
	private float mScreenCurrentIndex;
	private float mScreenFinalIndex;
	private float mSSpeed;
	
	/**
	 * Curtain image width captured once the layout is measured; both runnables divide by it to
	 * print a percentage.
	 */
	private float mToatalLehgth;
	
	/**
	 * Row URI for this device's state, set by getContentData before the observer is registered or
	 * any query runs.
	 */
	private Uri mCurtainUri;
	
	/**
	 * Holds the speed percentage parsed in curtainAnimation, not a position; mScreenProgress is
	 * the same for the screen.
	 */
	private float mCurtainProgress;
	private float mScreenProgress;
	/**
	 * Speed strings from the row or the HTTP reply; while null, no sliding animation starts.
	 */
	private String mCurtainSpeed;
	private String mScreenSpeed;
	private Handler mHandler;
	
	private String mUdid;
	
	/**
	 * The Handler is created with the activity on the main thread, so each change notification
	 * runs upDateView there and may touch views directly.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			upDateView();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order is required: views must exist before initData sets up the pager, and initData
		// must set mCurtainUri and the fragments before upDateView queries the row.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curtain_ct82);
		
		// The local part of the device JID becomes the udid parameter of the speed requests.
		mUdid = XmppStringUtils.parseLocalpart(mDevice.getJid());
		
		mHandler = new Handler();
		initView();
		initData();
		upDateView();
		
		// Both requests run asynchronously; their results reach the screen only through the row
		// and the next upDateView.
		getCurtainSpeed(mUdid);
		getScreenSpeed(mUdid);
		
		
	}
	/**
	 * These three accessors exist for the nested fragments, which reach them through a cast of
	 * getActivity().
	 */
	private CurtainService getCurtainService()
	{
		return mCurtainService;
	}
	private Device getDevice()
	{
		return mDevice;
	}
	private XMPPConnection getXMPPConnection()
	{
		return LifeKit.getConnection();
	}
	@Override
	protected void onRightButtonClick(View v) {
		// Each calibrate item checks the device is online first; offline devices only get a toast
		// and no command.
		new ActionSheet(this)
		.addMenuItem(R.string.calibrate_curtain, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!getDevice().isOnline())
				{
					ToastUtil.showToast(R.string.new_device_offline, CurtainCTN92Activity.this);
				}
				else
				{
					// Status 3 is the calibrate command; upDateView leaves a stored status of 3 or
					// more unanimated.
					CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
					curtainService.setCurtainStatus(3);
					curtainService.update();
				}
			}
		}).addMenuItem(R.string.calibrate_screening, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!getDevice().isOnline())
				{
					ToastUtil.showToast(R.string.new_device_offline, CurtainCTN92Activity.this);
				}
				else
				{
					CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
					curtainService.setScreenStatus(3);
					curtainService.update();
				}
			}
		}).addMenuItem(R.string.device_info, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The intent carries no extras, so DeviceInfoActivity gets nothing from here about
				// which device to show.
				Intent intent = new Intent(CurtainCTN92Activity.this,DeviceInfoActivity.class);
				startActivity(intent);
				
			}
		}).show();
	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	private void initView()
	{
		mCurtainProgressTetxView = (TextView)findViewById(R.id.CurtainProgressTextView);
		mScreeningProgressTextView = (TextView)findViewById(R.id.ScreeningProgressTextView);
		mLeftCurtainImageView = (ImageView)findViewById(R.id.leftCurtainImageView);
		mRightCurtainImageVie = (ImageView)findViewById(R.id.rightCurtainImageView);
		mLeftScreeningImageView = (ImageView)findViewById(R.id.leftScreeningImageView);
		mRightScreeningImageView = (ImageView)findViewById(R.id.ringhtScreeningImageView);
		mBackgroudRelativeLayout=(RelativeLayout) findViewById(R.id.backgroudRelativelayout);
		mCurtainRadioButton = (RadioButton)findViewById(R.id.curtainRadioButton);
		mCustomViewPager = (CustomViewPager)findViewById(R.id.customViewPager);
	}


	private void initData() {
		setTitle(R.string.curtain_two_title);
		setRightButtonResource(R.drawable.ic_curtain_list);
		// Created before getContentData and initCurtainData, because those steps and upDateView
		// store values in it and read from it.
		mCurtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
		mCurtainFramgemnt =  new CurtainFragment();
		mListFragment.add(mCurtainFramgemnt);
		mScreeningFragment = new ScreeningFragment();
		mListFragment.add(mScreeningFragment);
		mCustomViewPager.setPageTransformer(false, new DepthPageTransformer());
		// The fragments are placed in mListFragment before the adapter is set, since getItem and
		// getCount read that list.
		mCustomViewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
		getContentData();
		// Registered only for this exact row URI, with descendants off, so changes to other
		// devices' rows do not refresh this screen.
		getContentResolver().registerContentObserver(mCurtainUri, false, observer);
		initCurtainData();
		initBackgroud();
		
	}
	//初始化背景是白天还是黑夜
	private void initBackgroud()
	{
		Date date = new Date();
		int mHours = date.getHours();
		// Hours 0–5 and 18–23 use the night image and hours 6–17 the daytime one.
		if (mHours < 6) {
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
			
		} else if (mHours < 18) {
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
		} else if (mHours < 24){
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		}
	}
	private void initCurtainData()
	{
		// Views have zero width until the first layout, so each runnable checks the width and
		// re-posts itself every 50 ms until it is measured.
		mLeftCurtainImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mLeftCurtainImageView.getWidth() > 0) {
					// Integer arithmetic: a 401 px image at 50% gives 20050/100 = 200 px. The left
					// half moves by the negative amount and the right half by the positive one, so
					// the two halves part from the middle.
					int pX = (mLeftCurtainImageView.getWidth() * mCurtainService.getCurtainProgress()/100);
		        	// This is the only place mToatalLehgth is set, so the progress text in the
		        	// runnables is meaningful only after this first measured pass.
		        	mToatalLehgth = mLeftCurtainImageView.getWidth();
		        	mCurtainCurrentIndex = (float)mLeftCurtainImageView.getWidth() * mCurtainService.getCurtainProgress()/100;
		        	mCurtainFramgemnt.setCurtainSeekBarProgress(mCurtainService.getCurtainProgress());
		        	TranslateAnimation translateAnimation=new TranslateAnimation(0, -pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					// FillAfter keeps the image at the end offset; without it the view would jump
					// back to its layout position when the animation ends.
					translateAnimation.setFillAfter(true);
					mLeftCurtainImageView.startAnimation(translateAnimation);
				}else {
					mLeftCurtainImageView.postDelayed(this, 50);
				}
			}
		}, 50);
		mRightCurtainImageVie.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightCurtainImageVie.getWidth() > 0) {
					int pX = (mRightCurtainImageVie.getWidth() * mCurtainService.getCurtainProgress()/100);
					TranslateAnimation translateAnimation=new TranslateAnimation(0, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightCurtainImageVie.startAnimation(translateAnimation);
				}else {
					mRightCurtainImageVie.postDelayed(this, 50);
				}
			}
		}, 50);

		mLeftScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// The screen halves are sized from the curtain image widths, so the screen
				// positions assume both layers are the same width.
				if (mLeftCurtainImageView.getWidth() > 0) {
					int pX = (mLeftCurtainImageView.getWidth() * mCurtainService.getScreenProgress()/100);
		        	mScreenCurrentIndex = (float)mLeftCurtainImageView.getWidth() * mCurtainService.getScreenProgress()/100;
		        	mScreeningFragment.setScreeningProgress(mCurtainService.getScreenProgress());
		        	TranslateAnimation translateAnimation=new TranslateAnimation(0, -pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftScreeningImageView.startAnimation(translateAnimation);
				}else {
					mLeftScreeningImageView.postDelayed(this, 50);
				}
			}
		}, 50);
		mRightScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightCurtainImageVie.getWidth() > 0) {
					int pX = (mRightCurtainImageVie.getWidth() * mCurtainService.getScreenProgress()/100);
					TranslateAnimation translateAnimation=new TranslateAnimation(0, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightScreeningImageView.startAnimation(translateAnimation);
				}else {
					mRightScreeningImageView.postDelayed(this, 50);
				}
			}
		}, 50);
	}
	//获取数据库
	private void getContentData()
	{
		// Looks up the existing row for this JID; if there is none, one is inserted with only the
		// jid set, and the returned URI is used.
		Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?", new String[]{mDevice.getJid()}, null);
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
		}else {
			ContentValues values = new ContentValues();
			values.put("jid", mDevice.getJid());
			mCurtainUri = getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
		}
		// The cursor is closed on both paths; the URI has already been built from it.
		c.close();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing both runnables stops the 20 ms ticks that would otherwise keep re-posting and
		// animating views after destruction.
		getContentResolver().unregisterContentObserver(observer);
		mHandler.removeCallbacks(mCurtainRunnable);
		mHandler.removeCallbacks(mScreenRunnable);
	}
	private void upDateView()
	{
		// Runs at start and on every row change; if the row is missing, nothing is updated.
		Cursor c =  getContentResolver().query(mCurtainUri, null, null, null, null);
		if (c.moveToFirst()) {
			int curtainStatus = c.getInt(c.getColumnIndex("cSta"));
			int screenStatus = c.getInt(c.getColumnIndex("sSta"));
			int mScreeningProgress = c.getInt(c.getColumnIndex("sPro"));
			int mCurtainProgress = c.getInt(c.getColumnIndex("cPro"));
			mCurtainSpeed = c.getString(c.getColumnIndex("speed"));
			mScreenSpeed = c.getString(c.getColumnIndex("screenspeed"));
			
			
			// The text shows the raw stored values; clamping to 0–100 happens only after this, for
			// the animations, the service and the fragments.
			mCurtainProgressTetxView.setText(mCurtainProgress+"%");
			mScreeningProgressTextView.setText(mScreeningProgress+"%");
			if (mScreeningProgress>100) {
				mScreeningProgress=100;
			}else if (mScreeningProgress<0) {
				mScreeningProgress=0;
			}
			if (mCurtainProgress>100) {
				mCurtainProgress=100;
			}else if (mCurtainProgress<0){
				mCurtainProgress=0;
			}
			
			// Status 1 or 2 restarts the sliding loop with the new direction, status 0 snaps the
			// halves to the stored progress, and status 3 or more changes no animation.
			if (curtainStatus<3) {
				if (curtainStatus>0) {
					// The old loop is removed first so only one copy of the runnable ticks;
					// otherwise each change would add another 20 ms loop and speed up the slide.
					mHandler.removeCallbacks(mCurtainRunnable);
					curtainAnimation(curtainStatus);
					// A short vibration marks a move reported at a fully closed or fully open end,
					// after clamping; for example, a stored 120 becomes 100 and also vibrates.
					if (mCurtainProgress==0 || mCurtainProgress==100) {
						Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
						vib.vibrate(200);
					}
				}else {
					calibrationCurtain(mCurtainProgress);
					mHandler.removeCallbacks(mCurtainRunnable);
				}
			}
			if (screenStatus<3) {
				if (screenStatus>0) {
					mHandler.removeCallbacks(mScreenRunnable);
					screenAnination(screenStatus);
				}else {
					calibrationScreen(mScreeningProgress);
					mHandler.removeCallbacks(mScreenRunnable);
				}
			}
			// Stored after the dispatch, but the calibration runnables run 50 ms later and read
			// these values, not the ones held before this call.
			mCurtainService.setCurtainProgress(mCurtainProgress);
			mCurtainService.setScreenProgress(mScreeningProgress);
			// The fragments map any status above 2 to the pause button, so calibration shows as
			// paused.
			mCurtainFramgemnt.onCurtainStatusChange(curtainStatus, mCurtainProgress);
			mScreeningFragment.onScreenStatusChange(screenStatus, mScreeningProgress);
			
		}
		c.close();
	}
	
	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}
	/**
	 * Page 0 of the pager: open, close and pause buttons plus a 0–100 seek bar that sends a target
	 * position when the thumb is released.
	 */
	public static class CurtainFragment extends Fragment implements OnClickListener
	{
		private RadioGroup mCurtainStatusRadioGroup;
		/**
		 * Index order matches the status codes: 0 pause, 1 close, 2 open.
		 */
		private int[] mCurtainStatusIds = new int[]{
				R.id.twoCurtainPauseRadioButton,
				R.id.twoCurtainCloseRadioButton,
				R.id.twoCurtainOpenRadioButton,	
		};
		private NumberSeekBar mCurtainSeekBar;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View mCurtainLayout = inflater.inflate(R.layout.activity_curtain_two_window_curtain, null);
			mCurtainLayout.findViewById(R.id.twoCurtainOpenRadioButton);
			mCurtainStatusRadioGroup = (RadioGroup)mCurtainLayout.findViewById(R.id.twoCurtainStatusRadioGroup);
			// The initial check comes from the service's current status, with 3 or more shown as
			// pause, so the page is right even if it is built after upDateView has run.
			mCurtainStatusRadioGroup.check(mCurtainStatusIds[getCurtainService().getCurtainStatus()>2?0:getCurtainService().getCurtainStatus()]);
			mCurtainLayout.findViewById(R.id.twoCurtainOpenRadioButton).setOnClickListener(this);
			mCurtainLayout.findViewById(R.id.twoCurtainPauseRadioButton).setOnClickListener(this);
			mCurtainLayout.findViewById(R.id.twoCurtainCloseRadioButton).setOnClickListener(this);

			mCurtainSeekBar = (NumberSeekBar)mCurtainLayout.findViewById(R.id.twoCurtainSeekbar);
			mCurtainSeekBar.setTextSize(22);
			mCurtainSeekBar.setTextColor(Color.BLUE);
			mCurtainSeekBar.setTextPadding(-4, 5);
			mCurtainSeekBar.setMax(100);
			// Only the release sends a command; dragging sends nothing, so one gesture produces a
			// single setting update.
			mCurtainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (!getDevice().isOnline()){
						ToastUtil.showToast(R.string.new_device_offline, getActivity());
					} else {
						
						// A fresh service object carries each command, so the shared
						// mCurtainService keeps the stored values and is not changed by user
						// input.
						CurtainService curtainService = new CurtainService(getDevice().getJid(), getXMPPConnection());
						curtainService.setCurtainSettingPropgress(seekBar.getProgress());
						curtainService.update();
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

				}
			});
			
			return mCurtainLayout;
		}
		public void onCurtainStatusChange(int status, int progress)
		{
			// upDateView can run before the pager has created this page's view, so a missing group
			// is skipped; the view will pick up the status in onCreateView.
			if (mCurtainStatusRadioGroup != null) {
				mCurtainStatusRadioGroup.check(mCurtainStatusIds[status>2?0:status]);
			}
		}
		
		public void setCurtainSeekBarProgress(int progress)
		{
			mCurtainSeekBar.setProgress(progress);
		}
		@Override
		public void onClick(View v) {
			if (!getDevice().isOnline()) {
				ToastUtil.showToast(R.string.new_device_offline, getActivity());
			} else {
				CurtainService curtainService = new CurtainService(getDevice().getJid(), getXMPPConnection());
				// Close sends 1, pause sends 0 and open sends 2, the same codes upDateView reads
				// back from the row.
				switch (v.getId()) {
				case R.id.twoCurtainCloseRadioButton:
					curtainService.setCurtainStatus(1);
					curtainService.update();
					break;
				case R.id.twoCurtainPauseRadioButton:
					curtainService.setCurtainStatus(0);
					curtainService.update();
					break;
				case R.id.twoCurtainOpenRadioButton:
					curtainService.setCurtainStatus(2);
					curtainService.update();
					break;

					default:
						break;
				}
			}
			
		}
		
		private CurtainService getCurtainService()
		{
			// Works only while the fragment is attached to this activity; getActivity() is null
			// before attach and after detach.
			return ((CurtainCTN92Activity)getActivity()).getCurtainService();
		}
		private Device getDevice()
		{
			return ((CurtainCTN92Activity)getActivity()).getDevice();
		}
		private XMPPConnection getXMPPConnection()
		{
			return ((CurtainCTN92Activity)getActivity()).getXMPPConnection();
		}
		
	}
	/**
	 * Page 1 of the pager, the same as CurtainFragment but using the screen status and progress
	 * fields and the screen setting call.
	 */
	public static class ScreeningFragment extends Fragment implements OnClickListener
	{
		private RadioGroup mScrenningStatusRadioGroup;
		private int[] mScrenningStatusIds = new int[]{
				R.id.twoScreeningPauseRadioButton,
				R.id.twoScreeningCloseRadioButton,
				R.id.twoScreeningOpenRadioButton,	
		};
		private NumberSeekBar mScreeningSeekBar;
		@Override
		public View onCreateView(LayoutInflater inflater,
				@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
			 View mScreeningLayout = inflater.inflate(R.layout.activity_curtain_two_window_screening, null);
			 mScreeningSeekBar=(NumberSeekBar) mScreeningLayout.findViewById(R.id.twoScreeningSeekbar);
			 mScreeningLayout.findViewById(R.id.twoScreeningOpenRadioButton).setOnClickListener(this);
			 mScreeningLayout.findViewById(R.id.twoScreeningPauseRadioButton).setOnClickListener(this);
			 mScreeningLayout.findViewById(R.id.twoScreeningCloseRadioButton).setOnClickListener(this);
			 mScrenningStatusRadioGroup = (RadioGroup)mScreeningLayout.findViewById(R.id.twoScreeningStatusRadioGroup);
			 // Status 3 or more again shows as pause.
			 mScrenningStatusRadioGroup.check(mScrenningStatusIds[getCurtainService().getScreenStatus()>2?0:getCurtainService().getScreenStatus()]);
			 mScreeningSeekBar.setTextSize(22);
			 mScreeningSeekBar.setTextColor(Color.BLUE);
			 mScreeningSeekBar.setTextPadding(-4, 5);
			 mScreeningSeekBar.setMax(100);
			 mScreeningSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (!getDevice().isOnline()){
						ToastUtil.showToast(R.string.new_device_offline, getActivity());
					} else {
						
						CurtainService screeningService = new CurtainService(getDevice().getJid(), getXMPPConnection());
						screeningService.setScreenSettingProgress(seekBar.getProgress());
						screeningService.update();
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
				}
			});
			return mScreeningLayout;
		}
		
		
		public void onScreenStatusChange(int status, int progress)
		{
			// The same null guard as the curtain page, for a call that arrives before this page's
			// view exists.
			if (mScrenningStatusRadioGroup != null) {
				mScrenningStatusRadioGroup.check(mScrenningStatusIds[status>2?0:status]);
			}
		}
		
		public void setScreeningProgress(int progress)
		{
			mScreeningSeekBar.setProgress(progress);
		}


		@Override
		public void onClick(View v) {
			if (!getDevice().isOnline()) {
				ToastUtil.showToast(R.string.new_device_offline, getActivity());
			} else {
				CurtainService screeningService = new CurtainService(getDevice().getJid(), getXMPPConnection());
				switch (v.getId()) {
				// Codes match the curtain page: close 1, pause 0, open 2.
				case R.id.twoScreeningCloseRadioButton:
					screeningService.setScreenStatus(1);
					screeningService.update();
					break;
				case R.id.twoScreeningPauseRadioButton:
					screeningService.setScreenStatus(0);
					screeningService.update();
					break;
				case R.id.twoScreeningOpenRadioButton:
					screeningService.setScreenStatus(2);
					screeningService.update();
					break;

					default:
						break;
				}
			}
			
		}
		private CurtainService getCurtainService()
		{
			return ((CurtainCTN92Activity)getActivity()).getCurtainService();
		}
		private Device getDevice()
		{
			return ((CurtainCTN92Activity)getActivity()).getDevice();
		}
		private XMPPConnection getXMPPConnection()
		{
			return ((CurtainCTN92Activity)getActivity()).getXMPPConnection();
		}};
	public void windowCurtainOnClick(View view) 
	{
		// Page 0 is the curtain page and page 1 the screen page, the order in which initData
		// filled mListFragment.
		mCustomViewPager.setCurrentItem(0);
	}
	public void windowScreeningOnClick(View view) 
	{
		// Clears the curtain tab by hand when moving to the screen page.
		mCurtainRadioButton.setChecked(false);
		mCustomViewPager.setCurrentItem(1);
		
	}
	/**
	 * One animation step per run. In open mode the offset grows by mCSpeed until it reaches the
	 * width; in close mode it shrinks until it reaches 0. The bound is tested before stepping, so
	 * the last step can pass the end by less than one step, and the next tick then pins it to the
	 * end.
	 */
	private Runnable mCurtainRunnable=new Runnable() {
		public void run() {
			float endIndex = mCurtainCurrentIndex;
			if (mCurtainType == 2) {
				if (endIndex >= mCurtainFinalIndex) {
					endIndex = mCurtainFinalIndex;
					
				}else {
					endIndex = (mCurtainCurrentIndex+mCSpeed);
				}
			}else if (mCurtainType == 1){
				if (endIndex<=0) {
					endIndex = 0;
				}else {
					endIndex = (mCurtainCurrentIndex-mCSpeed);
				}
			}
			// Each step animates from the previous offset to the new one over 20 ms, matching the
			// repost delay, so the short segments join into one continuous slide.
			TranslateAnimation mLeftAnimation = new TranslateAnimation(-mCurtainCurrentIndex, -endIndex, 0, 0);
			//设置动画持续时间  
			mLeftAnimation.setDuration(20);  
			mLeftAnimation.setRepeatCount(0);  
			//动画的执行完成后，是否停在结束时的位置上  
			mLeftAnimation.setFillAfter(true);  
			
			
			TranslateAnimation mRightAnimation = new TranslateAnimation(mCurtainCurrentIndex, endIndex, 0, 0);
			//设置动画持续时间  
			mRightAnimation.setDuration(20);  
			mRightAnimation.setRepeatCount(0);  
			//动画的执行完成后，是否停在结束时的位置上  
			mRightAnimation.setFillAfter(true);  
			
			mLeftCurtainImageView.startAnimation(mLeftAnimation);
			mRightCurtainImageVie.startAnimation(mRightAnimation);
			
			// Saved after both animations are built, because they need the old value as their
			// start point.
			mCurtainCurrentIndex=endIndex;
			// Offset as a share of the measured width, truncated: 100 px of 400 px prints 25%.
			String current = Integer.toString((int)(mCurtainCurrentIndex*100/mToatalLehgth));
			mCurtainProgressTetxView.setText(current+"%");
		
			// The loop keeps going at the end point, re-animating in place every 20 ms; upDateView
			// and onDestroy stop it by removing the callback.
			if (mCurtainType != 0) {
				mHandler.postDelayed(this, 20);
			}else {
				mHandler.removeCallbacks(mCurtainRunnable);
			}
		}
	};
	/**
	 * The same stepping loop for the screen halves, driven by the mScreen fields and mSSpeed.
	 */
	private Runnable mScreenRunnable = new Runnable() {
		
		@Override
		public void run() {
			float endIndex = mScreenCurrentIndex;
			if (mScreenType == 2) {
				if (endIndex >= mScreenFinalIndex) {
					endIndex = mScreenFinalIndex;
				}else {
					endIndex = (mScreenCurrentIndex+mSSpeed);
				}
			}else if (mScreenType == 1){
				if (endIndex<=0) {
					endIndex = 0;
				}else {
					endIndex = (mScreenCurrentIndex-mSSpeed);
				}
			}
			TranslateAnimation mLeftAnimation = new TranslateAnimation(-mScreenCurrentIndex, -endIndex, 0, 0);
			//设置动画持续时间  
			mLeftAnimation.setDuration(20);  
			mLeftAnimation.setRepeatCount(0);  
			//动画的执行完成后，是否停在结束时的位置上  
			mLeftAnimation.setFillAfter(true);  
			
			
			TranslateAnimation mRightAnimation = new TranslateAnimation(mScreenCurrentIndex, endIndex, 0, 0);
			//设置动画持续时间  
			mRightAnimation.setDuration(20);  
			mRightAnimation.setRepeatCount(0);  
			//动画的执行完成后，是否停在结束时的位置上  
			mRightAnimation.setFillAfter(true);  
			
			mLeftScreeningImageView.startAnimation(mLeftAnimation);
			mRightScreeningImageView.startAnimation(mRightAnimation);
			
			mScreenCurrentIndex=endIndex;
			// Also divides by the curtain width captured in initCurtainData.
			String current = Integer.toString((int)(mScreenCurrentIndex*100/mToatalLehgth));
			mScreeningProgressTextView.setText(current+"%");
		
			
			if (mScreenType != 0) {
				mHandler.postDelayed(this, 20);
			}else {
				mHandler.removeCallbacks(mScreenRunnable);
			}
		}
	};
	private void curtainAnimation(int type)
	{
		// Without a speed no loop starts, so a moving status before any speed is known leaves the
		// halves where they are.
		if (mCurtainSpeed != null) {
			mCurtainType = type;
			// The speed string must parse as a number; Float.valueOf throws NumberFormatException
			// otherwise.
			mCurtainProgress = Float.valueOf(mCurtainSpeed); 
			// The speed is a percent of the width per tick: at speed 5 on a 400 px image, each 20
			// ms tick moves 20 px, so a full slide takes 20 ticks.
			mCSpeed = (float)(mLeftCurtainImageView.getWidth())*mCurtainProgress/100;
			// The end is re-read from the current width on each call, so a changed layout size is
			// picked up when the next movement starts.
			mCurtainFinalIndex = mLeftCurtainImageView.getWidth();
			mHandler.postDelayed(mCurtainRunnable, 20);
		}
	}
	private void screenAnination(int type)
	{
		if (mScreenSpeed != null) {
			mScreenType = type;
			mScreenProgress = Float.valueOf(mScreenSpeed);
			mSSpeed = (float)(mLeftScreeningImageView.getWidth())*mScreenProgress/100;
			mScreenFinalIndex = mLeftScreeningImageView.getWidth();
			mHandler.postDelayed(mScreenRunnable, 20);
		}
	}
	/**
	 * Supplies the two prepared fragments from mListFragment by position.
	 */
	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter
	{

		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mListFragment.get(position);
		}

		@Override
		public int getCount() {
			return mListFragment.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a state restore the manager can return re-created fragments instead of the
			// ones from getItem; storing whatever instance is returned keeps upDateView and
			// initCurtainData talking to the fragments that are actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mListFragment.set(position, fragment);
			if (position == 0) {
				mCurtainFramgemnt = (CurtainFragment) fragment;
			} else {
				mScreeningFragment = (ScreeningFragment) fragment;
			}
			return fragment;
		}
		
	}
	/**
	 * ========================================校准===================================================
	 */
	private void calibrationCurtain(final int progress)
	{
		
		// Snaps both curtain halves to the given percent with a 200 ms animation once the views
		// are measured, using the same 50 ms retry as initCurtainData.
		mLeftCurtainImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mLeftCurtainImageView.getWidth() > 0) {
					int pX = (mLeftCurtainImageView.getWidth() * progress/100);
		        	mCurtainCurrentIndex = (float)mLeftCurtainImageView.getWidth() * mCurtainService.getCurtainProgress()/100;
		        	// The start point comes from the service's progress at run time, and the end
		        	// comes from the progress passed in.
		        	TranslateAnimation translateAnimation=new TranslateAnimation(-mCurtainCurrentIndex, -pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftCurtainImageView.startAnimation(translateAnimation);
				}else {
					mLeftCurtainImageView.postDelayed(this, 50);
				}
			}
		}, 50);
		mRightCurtainImageVie.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightCurtainImageVie.getWidth() > 0) {
					int pX = (mRightCurtainImageVie.getWidth() * progress/100);
					TranslateAnimation translateAnimation=new TranslateAnimation(mCurtainCurrentIndex, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightCurtainImageVie.startAnimation(translateAnimation);
				}else {
					mRightCurtainImageVie.postDelayed(this, 50);
				}
			}
		}, 50);
	}
	/**
	 * The same snap for the screen halves, sized from the screen images' own widths.
	 */
	private void calibrationScreen(final int progress)
	{
		mLeftScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mLeftScreeningImageView.getWidth() > 0) {
					int pX = (mLeftScreeningImageView.getWidth() * progress/100);
		        	mScreenCurrentIndex = (float)mLeftScreeningImageView.getWidth() * mCurtainService.getScreenProgress()/100;
		        	// The left half again moves by a negative offset and the right half by a
		        	// positive one.
		        	TranslateAnimation translateAnimation=new TranslateAnimation(-mScreenCurrentIndex, -pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftScreeningImageView.startAnimation(translateAnimation);
				}else {
					mLeftScreeningImageView.postDelayed(this, 50);
				}
			}
		}, 50);
		mRightScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightScreeningImageView.getWidth() > 0) {
					int pX = (mRightScreeningImageView.getWidth() * progress/100);
					TranslateAnimation translateAnimation=new TranslateAnimation(mScreenCurrentIndex, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightScreeningImageView.startAnimation(translateAnimation);
				}else {
					mRightScreeningImageView.postDelayed(this, 50);
				}
			}
		}, 50);
	}
	
	/**
	 * Asks the server for the curtain speed and, on a JSON reply whose code field is 200, caches
	 * it and writes it to this device's row.
	 */
	private void getCurtainSpeed(String udid)
	{

		AsyncHttpClient client = new AsyncHttpClient();
		// The host comes from the xmpp_host string resource; the udid identifies the device and
		// model picks curtain or screen.
		String url = "http://" + getString(R.string.xmpp_host)+":9090/plugins/thirdparty/service/jdsmart/curtain/speed?udid="+udid+"&model=curtain";
		client.post(url, null, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// optInt returns 0 when the field is missing, so a reply without a code is
				// ignored.
				int code = response.optInt("code");
				if (code == 200) {
					mCurtainSpeed = response.optString("speed");
					ContentValues values = new ContentValues();
					values.put("speed", mCurtainSpeed);
					// Updates by jid rather than mCurtainUri; upDateView later reads the value
					// back from the speed column.
					getContentResolver().update(CurtainMetaData.CONTENT_URI, values, "jid=?", new String[]{mDevice.getJid()});
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			
		});
		
	}
	/**
	 * Identical to getCurtainSpeed except that it sends model=screen and stores the reply in the
	 * screenspeed column.
	 */
	private void getScreenSpeed(String udid)
	{

		AsyncHttpClient client = new AsyncHttpClient();
		String url = "http://" + getString(R.string.xmpp_host)+":9090/plugins/thirdparty/service/jdsmart/curtain/speed?udid="+udid+"&model=screen";
		client.post(url, null, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				int code = response.optInt("code");
				if (code == 200) {
					mScreenSpeed = response.optString("speed");
					ContentValues values = new ContentValues();
					values.put("screenspeed", mScreenSpeed);
					getContentResolver().update(CurtainMetaData.CONTENT_URI, values, "jid=?", new String[]{mDevice.getJid()});
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
			}
			
		});
		
	}

}
