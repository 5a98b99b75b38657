/*
 * Shows and controls one curtain device as two image panels that slide apart. It finds or creates
 * the device's content-provider row by jid, watches that row, and redraws whenever it changes.
 * User actions (the three status buttons, releasing the seek bar, the calibrate menu item) each
 * build a new CurtainService bound to the device jid and connection and send it with update().
 * Panel animations, the percentage text and the radio state are driven only by the provider row.
 * The field mCurtain holds the last status, speed and progress read from that row; upDateView
 * compares against it to decide whether to animate, vibrate or toast, and the animation methods
 * use its progress as their starting offset.
 */
package com.dortevex.life.curtain;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.util.ToastUtil;
import com.dortevex.life.widget.ActionSheet;

import java.util.Date;

public class CurtainCT81Activity extends DeviceActivity {

	private TextView mTextViewProgress;
	private NumberSeekBar mSeekBarProgress;
	private ImageView mLeftView;
	private ImageView mRightView;
	private LinearLayout mLinearLayoutBackgroud;

	private RadioGroup mStatusRadioGroup;

	private CurtainService mCurtain;

	private Uri mCurtainUri;

	/**
	 * Indexed by status value: 0 pause, 1 switching, 2 open; upDateView only indexes it for status
	 * below 3.
	 */
	private int[] mStatusIds = { R.id.curtain_one_pause_radiobutton, R.id.curtain_one_switching_radiobutton,
			R.id.curtain_one_open_radiobutton };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curtain_ct81);
		// Views must be looked up before initData uses them, and initData must set mCurtainUri
		// before upDateView queries it.
		initView();
		initData();
		upDateView();
	}

	@Override
	protected void onRightButtonClick(View v) {
		new ActionSheet(this)
				.addMenuItem(R.string.calibrate_curtain, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!mDevice.isOnline()) {
							ToastUtil.showToast(R.string.new_device_offline, CurtainCT81Activity.this);
						} else {
							// This local shadows the field mCurtain, so sending status 3 leaves
							// the field's last-seen state untouched; upDateView shows the
							// calibrating toast once the row reports 3.
							CurtainService mCurtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
							mCurtain.setCurtainStatus(3);
							mCurtain.update();
						}
					}
				}).addMenuItem(R.string.device_info, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CurtainCT81Activity.this, DeviceInfoActivity.class);
						startActivity(intent);
					}
				}).show();
	}
	private void initView() {
		mSeekBarProgress = (NumberSeekBar) findViewById(R.id.curtain_one_progress_seekbar);
		mTextViewProgress = (TextView) findViewById(R.id.curtain_one_progress_textview);
		mLeftView = (ImageView) findViewById(R.id.curtain_one_leftview);
		mRightView = (ImageView) findViewById(R.id.curtain_one_rightview);
		mLinearLayoutBackgroud = (LinearLayout) findViewById(R.id.curtain_one_backgroud_linearlayout);
		mStatusRadioGroup = (RadioGroup) findViewById(R.id.statusRadioGroup);
	}

	private void initData() {
		setTitle(R.string.curtain_one_title);
		setRightButtonResource(R.drawable.ic_curtain_list);
		// Never sent with update() here; it only records the values upDateView last read.
		mCurtain = new CurtainService();
		// Must run before the observer is registered, since registration and every later query use
		// mCurtainUri.
		getContentData();
		getContentResolver().registerContentObserver(mCurtainUri, false, observer);
		initSeekBarData();
		initCurtainData();
		backgroud();
	}

	private void backgroud() {
		Date date = new Date();
		// getHours gives 0 to 23, so every hour lands in one branch: 6 to 17 uses the daytime
		// image, the rest the other one.
		int mHours = date.getHours();
		if (mHours < 6) {
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		} else if (mHours >= 6 && mHours < 18) {
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
		} else if (mHours >= 18 && mHours < 24) {
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		}
	}

	private void initCurtainData() {
		// Runs after onCreate has finished, so the progress read here is the one upDateView
		// already stored. Width is 0 until layout, so it retries every 50 ms until the panel has a
		// width.
		mLeftView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mLeftView.getWidth() > 0) {
					// The left panel shifts left by its width times progress percent, for example
					// width 300 at progress 40 gives 120 px; fill-after keeps it there.
					int pX = mLeftView.getWidth() * mCurtain.getCurtainProgress() / 100;
					// The seek bar is set here from cPro, while upDateView sets it from the cdPro
					// column.
					mSeekBarProgress.setProgress(mCurtain.getCurtainProgress());
					TranslateAnimation translateAnimation = new TranslateAnimation(
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -pX,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mLeftView.startAnimation(translateAnimation);
				} else {
					mLeftView.postDelayed(this, 50);
				}
			}
		}, 50);
		mRightView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRightView.getWidth() > 0) {
					// Mirror of the left panel: same distance, shifted right.
					int pX = mRightView.getWidth() * mCurtain.getCurtainProgress() / 100;
					TranslateAnimation translateAnimation = new TranslateAnimation(
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, pX,
							Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mRightView.startAnimation(translateAnimation);
				} else {
					mRightView.postDelayed(this, 50);
				}
			}
		}, 50);
	}

	private void initSeekBarData() {
		mSeekBarProgress.setTextSize(22);
		mSeekBarProgress.setTextColor(Color.BLUE);
		mSeekBarProgress.setTextPadding(-4, 5);
		// Range 0 to 100 matches the percentages sent and shown.
		mSeekBarProgress.setMax(100);
		mSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The target is sent only when the drag ends, so one drag sends one command.
				settingCurtainProgress(seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	private void getContentData() {
		Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mDevice.getJid() }, null);
		// Reuses the row for this jid if it exists; otherwise inserts one and keeps the Uri that
		// insert returns.
		if (c.moveToFirst()) {
			long id = c.getLong(c.getColumnIndex("_id"));
			mCurtainUri = ContentUris.withAppendedId(CurtainMetaData.CONTENT_URI, id);
		} else {
			ContentValues values = new ContentValues();
			values.put("jid", mDevice.getJid());
			mCurtainUri = getContentResolver().insert(CurtainMetaData.CONTENT_URI, values);
		}
		c.close();
	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so onChange
	 * runs there and may touch views.
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			upDateView();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering here stops the row's changes reaching this destroyed activity.
		getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public void onDeviceInfoChange(Device device) {
		setTitle(device.getName());
	}

	private void upDateView() {

		Cursor c = getContentResolver().query(mCurtainUri, null, null, null, null);
		if (c.moveToFirst()) {
			int curtainStatus = c.getInt(c.getColumnIndex("cSta"));
			// Status 3 has no radio button, so the previous check stays.
			if (curtainStatus < 3) {
				mStatusRadioGroup.check(mStatusIds[curtainStatus]);
			}
			int progress = c.getInt(c.getColumnIndex("cPro"));
			mSeekBarProgress.setProgress(c.getInt(c.getColumnIndex("cdPro")));
			mTextViewProgress.setText(progress + "%");
			float speed = c.getFloat(c.getColumnIndex("cSpeed"));
			// Status 0 moves the panels straight to the reported progress. For 1 or 2, an
			// animation starts only when the status changed, or when it is unchanged but the
			// stored speed was 0 and a positive speed has now arrived; otherwise the running
			// animation is left alone.
			if (curtainStatus == 0) {
				stopCurtainAnimation(progress);
			} else {
				if (mCurtain.getCurtainStatus() != curtainStatus) {
					switch (curtainStatus) {
					case 1:
						closeCurtainAnimation(speed);
						break;
					case 2:
						openCurtainAnimation(speed);
						break;
					}
				} else if (mCurtain.getCurtainSpeed() == 0 && speed > 0) {
					switch (curtainStatus) {
					case 1:
						closeCurtainAnimation(speed);
						break;
					case 2:
						openCurtainAnimation(speed);
						break;
					}
				}
			}
			
			// Vibrates only on the change into status 0: 200 ms when stopped at 0 or 100, 100 ms
			// elsewhere.
			if (mCurtain.getCurtainStatus() != curtainStatus && curtainStatus == 0) {
				Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (progress == 0 || progress == 100) {
					vib.vibrate(200);
				} else {
					vib.vibrate(100);
				}
			}
			if (mCurtain.getCurtainStatus() != curtainStatus && curtainStatus == 3) {
				Toast.makeText(this, R.string.calibrating_curtain, Toast.LENGTH_SHORT).show();
			}
			
			// These must be stored after the comparisons above, which depend on the previous
			// values.
			mCurtain.setCurtainSpeed(speed);
			mCurtain.setCurtainStatus(curtainStatus);
			mCurtain.setCurtainProgress(progress);
		}
		c.close();
	}
	

	
	private void settingCurtainProgress(int progress) {
		if (!mDevice.isOnline()) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			CurtainService curtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
			curtain.setCurtainSettingPropgress(progress);
			curtain.update();
		}
	}

	public void onCurtaionOpenClick(View v) {
		if (!mDevice.isOnline()) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			CurtainService curtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
			curtain.setCurtainStatus(2);
			curtain.update();
		}
	}

	public void onCurtaionOnePauseClick(View v) {
		if (!mDevice.isOnline()) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			CurtainService curtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
			curtain.setCurtainStatus(0);
			curtain.update();
		}
	}

	public void onCurtaionOneSwitchingClick(View v) {
		if (!mDevice.isOnline()) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {

			CurtainService curtain = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
			curtain.setCurtainStatus(1);
			curtain.update();

		}
	}

	public void stopCurtainAnimation(int progress) {
		
		// At 0 or 100, if the left panel's animation has already ended, the panels are left where
		// they are and no new animation starts.
		if (progress == 100 || progress == 0) {
			Animation mAnimation = mLeftView.getAnimation();
			if (mAnimation != null && mAnimation.hasEnded()) {
				return;
			}
		}
		// Moves from the stored progress to the new one: width 300, stored 40, new 70 gives 120 to
		// 210 px in 100 ms.
		int pX = mLeftView.getWidth() * mCurtain.getCurtainProgress() / 100;
		int dX = mLeftView.getWidth() * progress / 100;
		TranslateAnimation mLeftAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, -pX, Animation.ABSOLUTE, -dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mLeftAnimation.setDuration(100);
		mLeftAnimation.setRepeatCount(0);
		mLeftAnimation.setFillAfter(true);
		
		TranslateAnimation mRightAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, pX, Animation.ABSOLUTE, dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mRightAnimation.setDuration(100);
		mRightAnimation.setRepeatCount(0);
		mRightAnimation.setFillAfter(true);
		
		mLeftView.startAnimation(mLeftAnimation);
		mRightView.startAnimation(mRightAnimation);
	}

	public void closeCurtainAnimation(float speed) {
		// Speed is scaled by 0.96, and a zero result is replaced by 5 so the division below never
		// divides by zero.
		float s = speed * 0.96f;
		if (s == 0) {
			
			s = 5;
		}
		// Duration covers the distance back to 0: progress 50 and speed 10 give s 9.6 and 50000 /
		// 9.6, about 5208 ms.
		long t = (long) (mCurtain.getCurtainProgress() * 1000 / s);
		float pX = mLeftView.getWidth() * mCurtain.getCurtainProgress() / (float) 100;
		// Target offset 0, so both panels slide back to their resting position.
		float dX = (mLeftView.getWidth() * 0) / (float) 100;
		TranslateAnimation mLeftAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, -pX, Animation.ABSOLUTE, -dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mLeftAnimation.setDuration(t);
		mLeftAnimation.setRepeatCount(0);
		mLeftAnimation.setFillAfter(true);
		
		
		TranslateAnimation mRightAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, pX, Animation.ABSOLUTE, dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mRightAnimation.setDuration(t);
		mRightAnimation.setRepeatCount(0);
		mRightAnimation.setFillAfter(true);
		
		mLeftView.startAnimation(mLeftAnimation);
		mRightView.startAnimation(mRightAnimation);
	}

	public void openCurtainAnimation(float speed) {
		float s = speed * 0.96f;
		if (s == 0) {
			s = 5;
		}
		// Duration covers the remaining distance: progress 40 and speed 10 give 60000 / 9.6 = 6250
		// ms.
		long t = (long) ((100 - mCurtain.getCurtainProgress()) * 1000 / s);
		float pX = mLeftView.getWidth() * mCurtain.getCurtainProgress() / (float) 100;
		// Target is the full panel width, so each panel slides completely aside.
		float dX = (mLeftView.getWidth() * 100) / (float) 100;
		TranslateAnimation mLeftAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, -pX, Animation.ABSOLUTE, -dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mLeftAnimation.setDuration(t);
		mLeftAnimation.setRepeatCount(0);
		mLeftAnimation.setFillAfter(true);
		
		TranslateAnimation mRightAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, pX, Animation.ABSOLUTE, dX,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		mRightAnimation.setDuration(t);
		mRightAnimation.setRepeatCount(0);
		mRightAnimation.setFillAfter(true);
		mLeftView.startAnimation(mLeftAnimation);
		mRightView.startAnimation(mRightAnimation);
	}
}
