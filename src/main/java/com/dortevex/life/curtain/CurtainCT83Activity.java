/*
 * Shows and drives one lifting curtain's halyard motor, keeping the screen in step with a
 * content-provider row for that device. The row is looked up by the device jid and created if it
 * is absent. A ContentObserver re-reads the row on each change, and upDateView() then moves the
 * halyard image and updates the status buttons and percentage. Buttons and the seek bar write
 * wanted values into CurtainService and call update(), but only while the device is online.
 * onCreate must run initView(), initData() and upDateView() in that order, because each step uses
 * the fields the step before it set.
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
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.util.ToastUtil;

import java.util.Date;

/**
 * 
 * 类说明： 升降窗帘设备视图
 *
 */
public class CurtainCT83Activity extends MainDeviceActivity {

	/**
	 * The image moved up and down by TranslateAnimation to show how far the halyard has travelled.
	 */
	private ImageView mHalyardImageView;
	private TextView mTextViewProgress;
	private RadioGroup mStatusRadioGroup;
	private NumberSeekBar mSeekBarProgress;
	/**
	 * These are indexed by the hSta column: 0 is pause, 1 is up and 2 is down, the same codes the
	 * click handlers send. A stored status outside 0..2 would index past the array.
	 */
	private int[] mStatusIds = new int[] { R.id.haylardPauseRadiobutton,
			R.id.haylardUpRadiobutton, R.id.haylardDowmRadiobutton };
	/**
	 * The URI of this device's single row, set by getContentData(). The observer registration and
	 * every upDateView() query depend on it.
	 */
	private Uri mCurtainUri;
	/**
	 * Holds the last progress drawn on screen. upDateView() compares it with the stored row to
	 * decide whether to animate.
	 */
	private CurtainService mCurtainService;
	private LinearLayout mLinearLayoutBackgroud;

	/**
	 * 监听数据库数据的改变来更新UI
	 */
	private ContentObserver observer = new ContentObserver(new Handler()) {

		// The Handler is created on the thread that builds the activity, so onChange and the view
		// updates run on that thread.
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			upDateView();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_curtain_ct83);
		initView();
		initData();
		upDateView();
	}

	@Override
	protected void onRightButtonClick(View v) {
		Intent intent = new Intent(this, DeviceInfoActivity.class);
		startActivity(intent);
	}

	@Override
	public void onAttachedToWindow() {

		super.onAttachedToWindow();

	}

	private void initView() {
		mSeekBarProgress = (NumberSeekBar) findViewById(R.id.upAndDowmCurtainProgressSeekBar);
		mTextViewProgress = (TextView) findViewById(R.id.upAndDowmCurtainProgressTextView);
		mHalyardImageView = (ImageView) findViewById(R.id.upAndDowmCurtainLeftImageView);
		mLinearLayoutBackgroud = (LinearLayout) findViewById(R.id.upAndDowmCurtainlinearlayout);
		mStatusRadioGroup = (RadioGroup) findViewById(R.id.upAndDowmStatusRadioGroup);
	}

	/**
	 * mCurtainUri must be resolved before the observer is registered on it.
	 */
	private void initData() {
		// 设置Title的文字
		setTitle(R.string.curtain_three_title);
		// 设置ToolBar右侧的图片
		setRightButtonResource(R.drawable.ic_curtain_list);
		// 获取实例
		mCurtainService = new CurtainService(mDevice.getJid(), LifeKit.getConnection());
		// 获取关连的数据库的数据
		getContentData();
		// 监听数据库
		getContentResolver().registerContentObserver(mCurtainUri, false, observer);
		initSeekBarData();
		initCurtainData();
		backgroud();
	}

	/**
	 * 切换背景样式
	 */
	private void backgroud() {
		// The hour comes from the device's local time, read once when the screen is created.
		Date date = new Date();
		int mHours = date.getHours();// 获取当前的小时单位
		// Hours 0 to 5 and 18 to 23 use the night background, and hours 6 to 17 use the daytime
		// one.
		if (mHours < 6) {// 0--5
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		} else if (mHours < 18) {// 6--17
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgroud_daytime);
		} else if (mHours < 24) {// 18--23
			mLinearLayoutBackgroud.setBackgroundResource(R.drawable.ic_curtain_one_backgruod);
		}
	}

	private void initCurtainData() {
		// getHeight() is 0 until the view has been laid out, so the task retries every 50 ms until
		// a real height exists.
		mHalyardImageView.postDelayed(new Runnable() {
			public void run() {
				if (mHalyardImageView.getHeight() > 0) {
					// The offset is measured from the top. With a height of 400 and progress 25,
					// pX = 400 - 400*25/100 = 300. Multiplying before dividing keeps integer
					// precision.
					int pX = mHalyardImageView.getHeight() - mHalyardImageView.getHeight()
							* mCurtainService.getHalyardProgress() / 100;
					mSeekBarProgress.setProgress(mCurtainService.getHalyardProgress());
					// The start and end values are the same, so this places the image at the
					// stored position instead of sliding it there.
					TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, pX, pX);
					translateAnimation.setDuration(200);
					translateAnimation.setRepeatCount(0);
					translateAnimation.setFillAfter(true);
					mHalyardImageView.startAnimation(translateAnimation);
				} else {
					// 视图尚未测量完成，稍后重试
					mHalyardImageView.postDelayed(this, 50);
				}
			}
		}, 50);
	}

	/**
	 * 开起seekBar数据编辑栏
	 */
	private void initSeekBarData() {
		mSeekBarProgress.setTextSize(22);
		mSeekBarProgress.setTextColor(Color.BLUE);
		mSeekBarProgress.setTextPadding(-4, 5);
		// Progress is a percentage, so the bar runs from 0 to 100, the same range as the hPro
		// column.
		mSeekBarProgress.setMax(100);
		mSeekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// A command is sent only when the drag ends, not at each intermediate value.
			public void onStopTrackingTouch(SeekBar seekBar) {
				setUpAnDowmProgress(seekBar.getProgress());
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
	}

	/**
	 * Finds the row whose jid matches this device. If none exists it inserts one holding only the
	 * jid, so mCurtainUri is always set afterwards.
	 */
	private void getContentData() {
		Cursor c = getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mDevice.getJid() }, null);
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

	@Override
	public void onDeviceInfoChange(Device device) {
		// 设置标题为设备名称
		setTitle(device.getName());

	}

	/**
	 * 注销数据库监听
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this call the observer would keep a reference to the destroyed activity and keep
		// touching its views.
		getContentResolver().unregisterContentObserver(observer);
	}

	/**
	 * A change is animated only when the stored progress differs from the last one drawn. Because
	 * of that, repeated notifications with the same value do not restart the animation or vibrate
	 * again.
	 */
	private void upDateView() {
		Cursor c = getContentResolver().query(mCurtainUri, null, null, null, null);
		if (c.moveToFirst()) {
			int mHalyardStatus = c.getInt(c.getColumnIndex("hSta"));// 获取升降电机状态
			mStatusRadioGroup.check(mStatusIds[mHalyardStatus]);// 更新升降电机组按钮
			int mHalyarProgress = c.getInt(c.getColumnIndex("hPro"));// 获取升降电机进度
			mTextViewProgress.setText(mHalyarProgress + "%");// 更新进度显示
			// 不相等
			if (mCurtainService.getHalyardProgress() != mHalyarProgress) {
				int pX = mHalyardImageView.getHeight() - mHalyardImageView.getHeight()
						* mCurtainService.getHalyardProgress() / 100;
				// The target offset uses the same formula as the start offset. Going from 25 to 75
				// with a height of 400 slides the image from 300 to 100.
				int dX = mHalyardImageView.getHeight() - mHalyardImageView.getHeight() * mHalyarProgress / 100;
				TranslateAnimation mLeftAnimation = new TranslateAnimation(0, 0, pX, dX);
				mLeftAnimation.setDuration(400);
				mLeftAnimation.setRepeatCount(0);
				mLeftAnimation.setFillAfter(true);
				mHalyardImageView.startAnimation(mLeftAnimation);
				// Recording the new value here makes it the start point of the next animation.
				mCurtainService.setHalyardProgress(mHalyarProgress);// 记录当前进度
				// The device vibrates only when the curtain reaches a fully closed or fully open
				// end.
				if ((mHalyarProgress == 0) || (mHalyarProgress == 100)) {
					Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
					vibrator.vibrate(200);
				}
			}
		}
		c.close();
	}

	/**
	 * 编辑升降电机进度,发送xmpp
	 */
	private void setUpAnDowmProgress(int progress) {
		// When the device is offline, only a toast is shown and nothing is sent.
		if (mDevice.isOnline() == false) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			mCurtainService.setHalyardSettingProgress(progress);
			mCurtainService.update();
		}
	}

	public void onUpAndDowmUpClick(View view) {
		if (mDevice.isOnline() == false) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			// Status codes are 1 for up, 0 for pause and 2 for down, matching the mStatusIds
			// order.
			mCurtainService.setHalyardStatus(1);
			mCurtainService.update();
		}
	}

	public void onUpAndDowmPauseClick(View view) {
		if (mDevice.isOnline() == false) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			mCurtainService.setHalyardStatus(0);
			mCurtainService.update();
		}
	}

	public void onUpAndDowmDowmClick(View view) {
		if (mDevice.isOnline() == false) {
			ToastUtil.showToast(R.string.new_device_offline, this);
		} else {
			mCurtainService.setHalyardStatus(2);
			mCurtainService.update();
		}
	}
}
