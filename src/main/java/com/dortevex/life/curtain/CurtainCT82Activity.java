/*
 * Shows and controls one device with two sliding layers, a curtain and a screening, picked by the
 * device's jid. On start it finds or creates the content-provider row for that jid and watches it.
 * On each change it reads the status and progress columns, animates the left and right panels from
 * the progress cached in mCurtainService to the new value, and passes each status to the two pager
 * fragments. Buttons, seek bars and the action sheet each build a fresh CurtainService, set one
 * field and call update on the shared XMPP connection. The screen then moves only when the
 * provider row changes.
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
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.CustomViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Relies on DeviceActivity for mDevice, the title bar's right button and device-info callbacks;
 * mDevice must be set before onCreate reaches initData.
 */
public class CurtainCT82Activity extends DeviceActivity {
	
	/**
	 * Index 0 holds the curtain page and index 1 the screening page; the adapter swaps in the
	 * instances the pager actually restores or creates.
	 */
	private List<Fragment> mListFragment = new ArrayList<Fragment>();
	/**
	 * Set only by getContentData; the observer registration and every upDateView query depend on
	 * it, so it must be set before either runs.
	 */
	private Uri mCurtainUri;
	private TextView mCurtainProgressTetxView;
	private TextView mScreeningProgressTextView;
	private ImageView mLeftCurtainImageView;
	private ImageView mRightCurtainImageVie;
	private ImageView mLeftScreeningImageView;
	private ImageView mRightScreeningImageView;
	private RelativeLayout mBackgroudRelativeLayout;
	private CustomViewPager mCustomViewPager;
	private CurtainFragment mCurtainFramgemnt;
	private ScreeningFragment mScreeningFragment;
	/**
	 * Acts as a cache of the last progress shown, which upDateView uses as each animation's start
	 * point; commands are sent through separate short-lived instances.
	 */
	private CurtainService mCurtainService;
	private RadioButton mCurtainRadioButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curtain_ct82);
		initView();
		initData();
		upDateView();
	}
	/**
	 * Private, but reachable from the nested static fragments through a cast of getActivity().
	 */
	private CurtainService getCurtainService() {
		return mCurtainService;
	}
	private Device getDevice() {
		return mDevice;
	}
	private XMPPConnection getXMPPConnection(){
		return LifeKit.getConnection();
	}
	@Override
	protected void onRightButtonClick(View v) {
		// Both calibrate items send status 3; the radio groups show any status above 2 as pause.
		new ActionSheet(this)
		.addMenuItem(R.string.calibrate_curtain, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!getDevice().isOnline()) {
					ToastUtil.showToast(R.string.new_device_offline,CurtainCT82Activity.this);
				} else {
					// A new instance carries only this command, so the cached progress in
					// mCurtainService is left as upDateView expects it.
					CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
					curtainService.setCurtainStatus(3);
					curtainService.update();
				}
			}
		}).addMenuItem(R.string.calibrate_screening,new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!getDevice().isOnline()) {
					ToastUtil.showToast(R.string.new_device_offline,CurtainCT82Activity.this);
				} else {
					CurtainService curtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
					curtainService.setScreenStatus(3);
					curtainService.update();
				}
			}
		}).addMenuItem(R.string.device_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens device info with no extras.
				Intent intent = new Intent(CurtainCT82Activity.this, DeviceInfoActivity.class);
				startActivity(intent);
			}
		}).show();
	}
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Views come from activity_curtain_ct82; every later method assumes these lookups succeeded.
	 */
	private void initView() {
		mCurtainProgressTetxView = (TextView) findViewById(R.id.CurtainProgressTextView);
		mScreeningProgressTextView = (TextView) findViewById(R.id.ScreeningProgressTextView);
		mLeftCurtainImageView = (ImageView) findViewById(R.id.leftCurtainImageView);
		mRightCurtainImageVie = (ImageView) findViewById(R.id.rightCurtainImageView);
		mLeftScreeningImageView = (ImageView) findViewById(R.id.leftScreeningImageView);
		mRightScreeningImageView = (ImageView) findViewById(R.id.ringhtScreeningImageView);
		mBackgroudRelativeLayout = (RelativeLayout) findViewById(R.id.backgroudRelativelayout);
		mCurtainRadioButton = (RadioButton) findViewById(R.id.curtainRadioButton);
		mCustomViewPager = (CustomViewPager) findViewById(R.id.customViewPager);
		
	}
	private void initData() {
		setTitle(R.string.curtain_two_title);
		setRightButtonResource(R.drawable.ic_curtain_list);
		// Built once from the device jid; its progress values start as whatever CurtainService
		// holds by default and are then kept in step by upDateView.
		mCurtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
		mCurtainFramgemnt = new CurtainFragment();
		mListFragment.add(mCurtainFramgemnt);
		mScreeningFragment = new ScreeningFragment();
		mListFragment.add(mScreeningFragment);
		
		mCustomViewPager.setPageTransformer(false, new DepthPageTransformer());
		mCustomViewPager.setAdapter(new MyFrageStatePagerAdapter(getSupportFragmentManager()));
		//注册ContentObserver 
		getContentData();
		// With notifyForDescendants false, only changes notified on this exact row URI reach the
		// observer.
		getContentResolver().registerContentObserver(mCurtainUri, false, observer);
		initCurtainData();
		initBackgroud();
	}
	/**
	 * Hours 0–5 and 18–23 get the night drawable and 6–17 the daytime one. For example, 18:30
	 * gives hour 18, which fails the second test and gets the night background. getHours uses the
	 * default time zone.
	 */
	private void initBackgroud() {
		Date date = new Date();
		int mHours = date.getHours();
		if (mHours < 6) {
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		} else if(mHours < 18) {
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
		} else if(mHours < 24) {
			mBackgroudRelativeLayout.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		}
	}
	/**
	 * Each runnable polls every 50 ms until its view has been laid out with a width above zero,
	 * then slides the panel once by the cached progress. For example, a width of 300 and progress
	 * 40 give pX = 120, so the left panel moves to -120 and the right to +120. setFillAfter keeps
	 * the panel there, although its layout position does not change.
	 */
	private void initCurtainData() {
		mLeftCurtainImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mLeftCurtainImageView.getWidth() > 0) {
					int pX = mLeftCurtainImageView.getWidth() * mCurtainService.getCurtainProgress() / 100;
					// Also starts the curtain seek bar at the cached progress, which needs the
					// fragment's view to exist by then.
					mCurtainFramgemnt.setCurtainSeekBarProgress(mCurtainService.getCurtainProgress());
					TranslateAnimation translateAnimation = new TranslateAnimation(0,-pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftCurtainImageView.startAnimation(translateAnimation);
				} else {
					mLeftCurtainImageView.postDelayed(this,50);
				}
			}
		},50);
		mRightCurtainImageVie.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightCurtainImageVie.getWidth() > 0) {
					int pX = mRightCurtainImageVie.getWidth() * mCurtainService.getCurtainProgress() / 100;
					TranslateAnimation translateAnimation = new TranslateAnimation(0, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightCurtainImageVie.startAnimation(translateAnimation);
				} else {
					mRightCurtainImageVie.postDelayed(this,50);
				}
			}
		},50);
		mLeftScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mLeftCurtainImageView.getWidth() > 0) {
					int pX = mLeftCurtainImageView.getWidth() * mCurtainService.getScreenProgress() / 100;
					// Starts the screening seek bar the same way the curtain one is started above.
					mScreeningFragment.setScreeningProgress(mCurtainService.getScreenProgress());
					TranslateAnimation translateAnimation = new TranslateAnimation(0,-pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftScreeningImageView.startAnimation(translateAnimation);
				} else {
					mLeftScreeningImageView.postDelayed(this,50);
				}
			}
		},50);
		mRightScreeningImageView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (mRightCurtainImageVie.getWidth() > 0) {
					int pX = mRightCurtainImageVie.getWidth() * mCurtainService.getScreenProgress() / 100;
					TranslateAnimation translateAnimation = new TranslateAnimation(0, pX, 0, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightScreeningImageView.startAnimation(translateAnimation);
				} else {
					mRightScreeningImageView.postDelayed(this,50);
				}
				
			}
		},50);
	}
	/**
	 * Takes the first row whose jid matches; if none exists, inserts a row holding only the jid
	 * and uses the returned URI. For example, a match with _id 7 gives CONTENT_URI/7.
	 */
	private void getContentData() {
		
		Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?",new String[]{mDevice.getJid()}, null);
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
		} else {
			ContentValues values = new ContentValues();
			values.put("jid", mDevice.getJid());
			mCurtainUri = getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
		}
		// Closed on both paths, after the id has been read or the insert done.
		c.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The observer is dropped here so provider changes stop driving views of a destroyed
		// activity.
		getContentResolver().unregisterContentObserver(observer);
	}
	/**
	 * The Handler is made while the activity is being constructed on the main thread, so onChange,
	 * and with it every view update, runs on the UI thread.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()){
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			upDateView();
		}
	};
	/**
	 * Reads the row and compares each progress with the cache. Only a changed value animates, over
	 * 400 ms, from the old offset to the new one, and the cache is then updated. For example, a
	 * width of 300, an old value of 20 and a new one of 60 move the left panel from -60 to -180
	 * and the right from 60 to 180. If the row is missing, nothing changes.
	 */
	private void upDateView() {
		Cursor c = getContentResolver().query(mCurtainUri, null, null, null, null);
		if (c.moveToFirst()) {
			int curtainStatus = c.getInt(c.getColumnIndex("cSta"));
			int screenStatus = c.getInt(c.getColumnIndex("sSta"));
			int mScreeningProgress = c.getInt(c.getColumnIndex("sPro"));
			int mCurtainProgress = c.getInt(c.getColumnIndex("cPro"));
			mCurtainProgressTetxView.setText(mCurtainProgress +"%");
			mScreeningProgressTextView.setText(mScreeningProgress +"%");
			if (mCurtainService.getCurtainProgress() != mCurtainProgress) {
				int pX = mLeftCurtainImageView.getWidth() * mCurtainService.getCurtainProgress() / 100;
				int dX = mLeftCurtainImageView.getWidth() * mCurtainProgress / 100;
				TranslateAnimation mLeftAnimation = new TranslateAnimation(-pX, -dX, 0, 0);
				mLeftAnimation.setDuration(400);
				mLeftAnimation.setRepeatCount(0);
				mLeftAnimation.setFillAfter(true);
				TranslateAnimation mRightAnimation = new TranslateAnimation(pX, dX, 0, 0);
				mRightAnimation.setDuration(400);
				mRightAnimation.setRepeatCount(0);
				mRightAnimation.setFillAfter(true);
				mLeftCurtainImageView.startAnimation(mLeftAnimation);
				mRightCurtainImageVie.startAnimation(mRightAnimation);
				mCurtainService.setCurtainProgress(mCurtainProgress);
				// Vibrates only when the curtain progress has just changed to fully 0 or 100, not
				// on every update that reports those values.
				if(mCurtainProgress == 0 || mCurtainProgress == 100){
					Vibrator vibrator=(Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(200);
				}
			}
			if (mCurtainService.getScreenProgress() != mScreeningProgress) {
				int pX = mLeftCurtainImageView.getWidth() * mCurtainService.getScreenProgress() / 100;
				int dX = mLeftCurtainImageView.getWidth() * mScreeningProgress / 100;
				TranslateAnimation mLeftAnimation = new TranslateAnimation(-pX, -dX, 0, 0);
				mLeftAnimation.setDuration(400);
				mLeftAnimation.setRepeatCount(0);
				mLeftAnimation.setFillAfter(true);
				TranslateAnimation mRightAnimation = new TranslateAnimation(pX, dX, 0, 0);
				mRightAnimation.setDuration(400);
				mRightAnimation.setRepeatCount(0);
				mRightAnimation.setFillAfter(true);
				mLeftScreeningImageView.startAnimation(mLeftAnimation);
				mRightScreeningImageView.startAnimation(mRightAnimation);
				
				mCurtainService.setScreenProgress(mScreeningProgress);
			}
			// The fragments are told on every change, even when neither progress moved, so a
			// status-only update still refreshes the radio groups.
			mCurtainFramgemnt.onCurtainStatusChange(curtainStatus,mCurtainProgress);
			mScreeningFragment.onScreenStatusChange(screenStatus,mScreeningProgress);
		} 
		c.close();		
	}
	
	@Override
	public void onDeviceInfoChange(Device device) {
		// Only the title follows device info changes; the jid-bound row and service stay as they
		// were.
		setTitle(device.getName());
	}
	
	
	/**
	 * Static, so it reaches the device, connection and cached service only through its host; it
	 * must be attached to a CurtainCT82Activity or the casts below fail.
	 */
	public static class CurtainFragment extends Fragment implements View.OnClickListener{
		/**
		 * The array index is the status code: 0 pause, 1 close, 2 open, the same codes onClick
		 * sends.
		 */
		private int[] mCurtainStatusIds = {R.id.twoCurtainPauseRadioButton,R.id.twoCurtainCloseRadioButton,R.id.twoCurtainOpenRadioButton};
		private NumberSeekBar mCurtainSeekBar;
		private RadioGroup mCurtainStatusRadioGroup;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View mCurtainLayout = inflater.inflate(R.layout.activity_curtain_two_window_curtain, null);//窗帘
			mCurtainLayout.findViewById(R.id.twoCurtainOpenRadioButton);
			mCurtainStatusRadioGroup = (RadioGroup) mCurtainLayout.findViewById(R.id.twoCurtainStatusRadioGroup);
			// Picks the first checked button from the cached status; a value above 2, such as
			// calibrate's 3, falls back to pause.
			mCurtainStatusRadioGroup.check(mCurtainStatusIds[getCurtainService().getCurtainStatus() > 2 ? 0 : getCurtainService().getCurtainStatus()]);
			mCurtainLayout.findViewById(R.id.twoCurtainOpenRadioButton).setOnClickListener(this);
			mCurtainLayout.findViewById(R.id.twoCurtainPauseRadioButton).setOnClickListener(this);
			mCurtainLayout.findViewById(R.id.twoCurtainCloseRadioButton).setOnClickListener(this);
			mCurtainSeekBar = (NumberSeekBar) mCurtainLayout.findViewById(R.id.twoCurtainSeekbar);
			mCurtainSeekBar.setTextSize(22);
			mCurtainSeekBar.setTextColor(Color.BLUE);
			mCurtainSeekBar.setTextPadding(-4,5);
			mCurtainSeekBar.setMax(100);
			mCurtainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (!getDevice().isOnline()) {
						ToastUtil.showToast(R.string.new_device_offline,getActivity());
					} else {
						CurtainService curtainService = new CurtainService(getDevice().getJid(),getXMPPConnection());
						curtainService.setCurtainSettingPropgress(seekBar.getProgress());
						curtainService.update();
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
					
				}
			});
			return mCurtainLayout;
		}
		public void onCurtainStatusChange(int status, int progress) {
			// The group is null until onCreateView has run, so early notifications from upDateView
			// are ignored.
			if (mCurtainStatusRadioGroup != null) {
				mCurtainStatusRadioGroup.check(mCurtainStatusIds[status > 2 ? 0 : status]);
			}
		}
		/**
		 * Needs onCreateView to have run, since the seek bar is bound there.
		 */
		public void setCurtainSeekBarProgress(int progress){
			mCurtainSeekBar.setProgress(progress);
		}
		@Override
		public void onClick(View v) {
			if (!getDevice().isOnline()) {
				ToastUtil.showToast(R.string.new_device_offline,getActivity());
			} else {
				CurtainService curtainService = new CurtainService(getDevice().getJid(), getXMPPConnection());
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
				}
			}
		}
		private CurtainService getCurtainService() {
			return ((CurtainCT82Activity)getActivity()).getCurtainService();
		}
		private Device getDevice() {
			return ((CurtainCT82Activity)getActivity()).getDevice();
		}
		private XMPPConnection getXMPPConnection(){
			return ((CurtainCT82Activity)getActivity()).getXMPPConnection();
		}
	}
	
	/**
	 * Mirrors CurtainFragment for the screening layer, using the screen status and screen setting
	 * progress fields instead.
	 */
	public static class ScreeningFragment extends Fragment implements View.OnClickListener{
		private NumberSeekBar mScreeningSeekBar;
		/**
		 * Same index-to-status mapping as the curtain array: 0 pause, 1 close, 2 open.
		 */
		private int[] mScrenningStatusIds = {R.id.twoScreeningPauseRadioButton,R.id.twoScreeningCloseRadioButton,R.id.twoScreeningOpenRadioButton};
		private RadioGroup mScrenningStatusRadioGroup;
		@Override
		public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
				@Nullable Bundle savedInstanceState) {
			View mScreeningLayout = inflater.inflate(R.layout.activity_curtain_two_window_screening, null);//纱窗
			mScreeningSeekBar = (NumberSeekBar) mScreeningLayout.findViewById(R.id.twoScreeningSeekbar);
			mScreeningLayout.findViewById(R.id.twoScreeningOpenRadioButton).setOnClickListener(this);
			mScreeningLayout.findViewById(R.id.twoScreeningPauseRadioButton).setOnClickListener(this);
			mScreeningLayout.findViewById(R.id.twoScreeningCloseRadioButton).setOnClickListener(this);
			mScrenningStatusRadioGroup = (RadioGroup) mScreeningLayout.findViewById(R.id.twoScreeningStatusRadioGroup);
			// Status values above 2 show as pause, as in the curtain page.
			mScrenningStatusRadioGroup.check(mScrenningStatusIds[getCurtainService().getScreenStatus() > 2 ? 0 : getCurtainService().getScreenStatus()]);
			mScreeningSeekBar.setTextSize(22);
			mScreeningSeekBar.setTextColor(Color.BLUE);
            mScreeningSeekBar.setTextPadding(-4,5);
            mScreeningSeekBar.setMax(100);
			mScreeningSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (!getDevice().isOnline()) {
						ToastUtil.showToast(R.string.new_device_offline,getActivity());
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
		public void onScreenStatusChange(int status, int progress) {
			// Skipped until the view exists, as in CurtainFragment.
			if (mScrenningStatusRadioGroup != null) {
				mScrenningStatusRadioGroup.check(mScrenningStatusIds[status > 2 ? 0 : status]);
			}
		}
		public void setScreeningProgress(int progress){
			mScreeningSeekBar.setProgress(progress);
		}
		@Override
		public void onClick(View v) {
			// Offline taps show a toast and send nothing.
			if (!getDevice().isOnline()) {
				ToastUtil.showToast(R.string.new_device_offline,getActivity());
			} else {
				CurtainService screeningService = new CurtainService(getDevice().getJid(), getXMPPConnection());
				switch (v.getId()) {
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
				}
			}
		}
		private CurtainService getCurtainService() {
			return ((CurtainCT82Activity)getActivity()).getCurtainService();
		}
		private Device getDevice() {
			return ((CurtainCT82Activity)getActivity()).getDevice();
		}
		private XMPPConnection getXMPPConnection(){
			return ((CurtainCT82Activity)getActivity()).getXMPPConnection();
		}
	}

	/**
	 * Hands out the two fragments built in initData, or the ones the pager restores after the
	 * activity is recreated. Position 0 is the curtain page and 1 the
	 * screening page, matching windowCurtainOnClick and windowScreeningOnClick.
	 */
	class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter{
		
		public MyFrageStatePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			
			return mListFragment.get(position);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns either a fragment the FragmentManager restored or one taken from
			// getItem; storing it here keeps mListFragment and both typed fields pointing at the
			// fragments on screen, so upDateView updates visible views.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mListFragment.set(position, fragment);
			// The casts depend on the fixed order in mListFragment: position 0 is always the
			// curtain fragment.
			if (position == 0) {
				mCurtainFramgemnt = (CurtainFragment) fragment;
			} else {
				mScreeningFragment = (ScreeningFragment) fragment;
			}
			return fragment;
		}
		@Override
		public int getCount() {
			// Always 2 once initData has filled the list.
			return mListFragment.size();
		}
		
	}
	/**
	 * Public with a single View argument, the signature an XML onClick attribute needs.
	 */
	public void windowCurtainOnClick(View view) {
		mCustomViewPager.setCurrentItem(0);
	}
	public void windowScreeningOnClick(View view) {
		// Clears the curtain tab button here; selecting the curtain page does not touch it.
		mCurtainRadioButton.setChecked(false);
		mCustomViewPager.setCurrentItem(1);
	}
}
