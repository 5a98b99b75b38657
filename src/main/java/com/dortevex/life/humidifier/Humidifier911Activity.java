/*
 * Shows and controls one humidifier device, using a content-provider row as the link between the
 * device and the screen. onCreate finds or creates the row for the device's JID, draws the screen
 * from it, watches it with a ContentObserver, then asks the device for its state. loadHumidifer
 * writes that state back into the row, which fires the observer and redraws the screen. Each click
 * handler sends a command through a fresh HumidifierService and changes nothing locally. The
 * screen changes only when the row is later updated. The member mHumidifier holds the last state
 * drawn, and the click handlers use it for their checks and starting values.
 */
package com.dortevex.life.humidifier;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Util;

public class Humidifier911Activity extends MainDeviceActivity {

	//加湿器操作类
	private HumidifierService mHumidifier = new HumidifierService();
	
	//加湿器实体地址
	private Uri mHumidifierUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		//标题
		setTitle(mDevice.getName());

		//视图
		setContentView(R.layout.activity_humidifier_911);
		setRightButtonText(R.string.action_menu);

		// Runs after setContentView, because the lookups in initView need the inflated layout.
		initView();

		//加载声音
		mMediaPlayer = MediaPlayer.create(this, R.raw.ding);

		//加载实体地址
		Cursor c = getContentResolver().query(HumidifierMetaData.CONTENT_URI, null, HumidifierMetaData.JID + "=?", new String[] { mDevice.getJid() }, null);
		if (c.moveToFirst()) {
			mHumidifierUri = ContentUris.withAppendedId(HumidifierMetaData.CONTENT_URI, c.getLong(0));
		} else {
			ContentValues values = new ContentValues();
			values.put(HumidifierMetaData.JID, mDevice.getJid());
			mHumidifierUri = getContentResolver().insert(HumidifierMetaData.CONTENT_URI, values);
		}
		c.close();
		
		updateHumidifierView();

		// Registered before loadHumidifer, so the row update made by its callback reaches
		// mContentObserver and redraws the screen.
		getContentResolver().registerContentObserver(mHumidifierUri, false, mContentObserver);
		
		loadHumidifer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = null;
		// Stops redraws for the row once the activity is gone.
		getContentResolver().unregisterContentObserver(mContentObserver);
	}


	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		Intent intent = new Intent(this, DeviceInfoActivity.class);
		startActivity(intent);
	}

	// 加湿度
	private TextView mHumidityTextView;
	// 温度
	private TextView mTempTextView;
	// 湿度预设
	private TextView mHumiditySetTextView;
	// 加湿器工作状态图片
	private ImageView mWorkingImageView;
	// 加湿器预工作时间
	private TextView mTimeTextView;
	// 加湿器等级
	private ImageView mLevelImageView;
	// 加湿器工作状态文字
	private TextView mHumidityWorkTextView;
	// 加湿器自动和手动模式的按钮
	private ImageView mModeButton;
	// 加湿器湿度预设按钮
	private ImageView mHumiditySetButton;
	// 加湿器加热灭菌模式切换按钮
	private CheckBox mHeatUVButton;
	// 加湿器负离子开关按钮
	private CheckBox mAnionButton;
	// 加湿器定时按钮
	private ImageView mTimingButton;
	// 加湿器等级按钮
	private ImageView mHumLevelButton;
	// 加湿器的开关
	private CheckBox mHuidifierSwitch;
	// 加湿器的缺水的图标
	private ImageView mWaterlackImageView;
	// 加湿器自动和手动的状态图片
	private ImageView mModeStateImageView;
	// 加湿器的加热灭菌的状态图片
	private ImageView mHeatStateImageView;
	// 按键声音
	private MediaPlayer mMediaPlayer;

	/**
	 * Looks up the mode, humidity-set and heat controls inside the bottomone container. The other
	 * views come from the whole window.
	 */
	private void initView() {
		// 加湿度
		mHumidityTextView = (TextView) findViewById(R.id.humidityTextView);
		// 温度
		mTempTextView = (TextView) findViewById(R.id.tempTextView);
		// 湿度预设
		mHumiditySetTextView = (TextView) findViewById(R.id.humiditySetTextView);
		// 加湿器工作状态图片
		mWorkingImageView = (ImageView) findViewById(R.id.workingImageView);
		// 加湿器预工作时间
		mTimeTextView = (TextView) findViewById(R.id.timeTextView);
		// 加湿器等级
		mLevelImageView = (ImageView) findViewById(R.id.levelImageView);
		// 加湿器工作状态文字
		mHumidityWorkTextView = (TextView) findViewById(R.id.humidityWorkTextView);

		// 加湿器自动和手动模式的按钮
		mModeButton = (ImageView) findViewById(R.id.bottomone).findViewById(R.id.imgv_fragment_main_model_selected);
		// 加湿器湿度预设按钮
		mHumiditySetButton = (ImageView) findViewById(R.id.bottomone).findViewById(R.id.imgv_fragment_main_humidity);
		// 加湿器加热灭菌模式切换按钮
		mHeatUVButton = (CheckBox) findViewById(R.id.bottomone).findViewById(R.id.imgv_fragment_main_feature);
		// 加湿器负离子开关按钮
		mAnionButton = (CheckBox) findViewById(R.id.imgv_fragment_main_ion);
		// 加湿器定时按钮
		mTimingButton = (ImageView) findViewById(R.id.imgv_fragment_main_timing);
		// 加湿器等级按钮
		mHumLevelButton = (ImageView) findViewById(R.id.imgv_fragment_main_level);
		// 加湿器的开关
		mHuidifierSwitch = (CheckBox) findViewById(R.id.imgv_fragment_mian_on_off);
		// 加湿器的缺水的图标
		mWaterlackImageView = (ImageView) findViewById(R.id.waterlackImageView);
		// 加湿器自动和手动的状态图片
		mModeStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_state);
		// 加湿器的加热灭菌的状态图片
		mHeatStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_heating);
	}

	// 加湿器的开关按钮的点击方法
	public void onHumidifierSwitchClick(View view) {
		// While offline, the click has already toggled the CheckBox, so it is reset to the drawn state.
		if (mDevice != null && mDevice.isOnline()) {
			// Turning on while the stored state shows no water is refused, and the box the click
			// just checked is cleared again.
			if(mHuidifierSwitch.isChecked() && mHumidifier.isLackWater()){
				Toast.makeText(this, R.string.toast_water_depletion, Toast.LENGTH_SHORT).show();
				mHuidifierSwitch.setChecked(false);
				return;
			}
			// Starting and then seeking to 0 plays the ding from its start, even when an earlier
			// play moved the position.
			mMediaPlayer.start();
			mMediaPlayer.seekTo(0);
			HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
			humidifier.setOn(mHuidifierSwitch.isChecked());
			humidifier.update();
		} else {
			mHuidifierSwitch.setChecked(mHumidifier.isOn());
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	// 加湿设置的点击方法
	public void onHumSettingClick(View view) {
		if (mDevice != null && mDevice.isOnline()) {
			// Index 0 is shown as "CO" and sends 0. Indexes 1 to 8 send 40 to 75 in steps of 5.
			final int[] degress = { 0, 40, 45, 50, 55, 60, 65, 70, 75 };
			String[] values = new String[degress.length];
			for (int i = 0; i < degress.length; i++) {
				values[i] = (i == 0) ? 
						"CO" : degress[i] + "%";
			}

			// The setting comes from the HUMSET column. Non-zero values are clamped into 40 to 75
			// before the matching index is searched for. For example, 80 becomes 75 and selects
			// index 8, and 30 becomes 40 and selects index 1. A value between steps, such as 42,
			// matches nothing and leaves index 0.
			int humSetting = mHumidifier.getSetting();
			if (humSetting != 0)
				if (humSetting > 75) {
					humSetting = 75;
				} else if (humSetting < 40) {
					humSetting = 40;
				}
			int value = 0;
			for (int i = 0; i < degress.length; i++) {
				if (degress[i] == humSetting) {
					value = i;
					break;
				}
			}

			final NumberPicker picker = new NumberPicker(this);
			Util.setEditable(picker, false);
			picker.setDisplayedValues(values);
			picker.setMinValue(0);
			picker.setMaxValue(values.length - 1);
			picker.setValue(value);
			new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMediaPlayer.start();
					mMediaPlayer.seekTo(0);
					HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
					humidifier.setHumSet(degress[picker.getValue()]);
					humidifier.update();
					// Choosing index 0 also sends a second update that sets hyg to false.
					if (degress[picker.getValue()] == 0) {
						humidifier.setHyg(false);
						humidifier.update();
					}
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	// 加湿器加热灭菌的模式切换的点击事件
	public void onHeatUVClick(View view) {

		if (mDevice != null && mDevice.isOnline()) {
			mMediaPlayer.start();
			mMediaPlayer.seekTo(0);
			HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
			humidifier.setHeat(mHeatUVButton.isChecked());
			mHeatUVButton.setChecked(mHeatUVButton.isChecked());
			humidifier.update();
		} else {
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	// 加湿器的负离子开关的点击事件
	public void onAnionClick(View view) {
		if (mDevice != null && mDevice.isOnline()) {
			//恒温模式加湿度高于设置值时不能切换负离子
			if(mHumidifier.getMode() == HumidifierService.WORK_MODE_HOMOIOTHERMY && mHumidifier.getSetting() < mHumidifier.getHumidity()){
				Toast.makeText(this, R.string.toast_homoiothermy, Toast.LENGTH_SHORT).show();
				mAnionButton.setChecked(!mAnionButton.isChecked());
				return;
			}
			mMediaPlayer.start();
			mMediaPlayer.seekTo(0);
			HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
			humidifier.setAnion(mAnionButton.isChecked());
			humidifier.update();
		} else {
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	// 加湿器的定时按钮的点击事件
	public void onTimingClick(View view) {
		if (mDevice != null && mDevice.isOnline()) {
			final NumberPicker picker = new NumberPicker(this);
			Util.setEditable(picker, false);
			// The 13 entries read 0H to 12H, and the picker index is sent as the number of hours.
			String[] values = new String[13];
			for (int i = 0; i < values.length; i++) {
				values[i] = i + "H";
			}
			picker.setDisplayedValues(values);
			picker.setMinValue(0);
			picker.setMaxValue(values.length - 1);
			picker.setValue(mHumidifier.getTime());
			new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMediaPlayer.start();
					mMediaPlayer.seekTo(0);
					HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
					humidifier.setTime(picker.getValue());
					humidifier.update();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	// 加湿器的等级按钮的点击事件
	public void onHumidityLevelClick(View view) {
		if (mDevice != null && mDevice.isOnline()) {
			final NumberPicker picker = new NumberPicker(this);
			Util.setEditable(picker, false);
			// The picker index into the humidifier_levels_911 array is sent as the level, so the
			// array order must follow the device's level numbers.
			String[] values = getResources().getStringArray(R.array.humidifier_levels_911);
			picker.setDisplayedValues(values);
			picker.setMinValue(0);
			picker.setMaxValue(values.length - 1);
			picker.setValue(mHumidifier.getLevel());
			new AlertDialog.Builder(this).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMediaPlayer.start();
					mMediaPlayer.seekTo(0);
					HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());
					humidifier.setLevel(picker.getValue());
					humidifier.update();
				}
			}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			Toast.makeText(getApplication(), R.string.device_offline, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The Handler is created when the activity is built, so onChange runs on that thread's looper,
	 * which is needed for the view updates it makes.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			updateHumidifierView();
		}

	};

	// 更新UI的方法
	private void updateHumidifierView() {
		// Every block below both sets the widgets and copies the value into mHumidifier. Later
		// blocks override what earlier ones set: the status text goes from working or off, to
		// standby, to the water warning, and the enabled states are overridden by the lack-water
		// block.
		Log.e("hum", "updateHumidifierView");
		Cursor c = getContentResolver().query(mHumidifierUri, null, null, null, null);
		if (c.moveToFirst()) {

			int humidity = c.getInt(c.getColumnIndex(HumidifierMetaData.HUMIDITY));
			mHumidityTextView.setText(humidity + "%");
			mHumidifier.setHumidity(humidity);
			
			int temp = c.getInt(c.getColumnIndex(HumidifierMetaData.TEMPERATURE));
			mTempTextView.setText(temp + "\u2103");
			mHumidifier.setTemperature(temp);

			int setting = c.getInt(c.getColumnIndex(HumidifierMetaData.HUMSET));
			mHumiditySetTextView.setText(setting + "%");
			mHumidifier.setSetting(setting);

			boolean on = (c.getInt(c.getColumnIndex(HumidifierMetaData.ON)) == 1) ? true : false;
			mHuidifierSwitch.setChecked(on);
			mHumidityWorkTextView.setText(on ? R.string.humidifier_working : R.string.humidifier_power_off);
			if (mHumidifier.isOn() != on) {
				if (on) {
					mWorkingImageView.setImageResource(R.drawable.ic_humidifier_status_power_on_bg);
					startWorkingView();
				} else {
					stopWorkingView();
				}
			}
			if (!on) {
				mWorkingImageView.setImageResource(R.drawable.ic_humidifier_status_power_off_bg);
			}
			mHumidifier.setOn(on);

			int mode = c.getInt(c.getColumnIndex(HumidifierMetaData.MODE));
			// Mode 3 shows the mode button unselected. Any other value shows it selected.
			if (mode == 3) {
				mModeButton.setSelected(false);
			} else {
				mModeButton.setSelected(true);
			}
			mModeButton.setEnabled(on);
			mHumidifier.setMode(mode);
			//恒温模式加湿度高于设置值时变为standby状态
			if(on && mode == 4 && humidity > setting){
				mHumidityWorkTextView.setText(R.string.humidifier_standby);
			}

			int time = c.getInt(c.getColumnIndex(HumidifierMetaData.TIME));
			mHumidifier.setTime(time);
			// A time of 0 leaves the timing button unselected and clears the hours label.
			mTimingButton.setSelected(time > 0);
			mTimingButton.setEnabled(on);
			if (time > 0) {
				mTimeTextView.setText(time + "H");
				mTimeTextView.setEnabled(true);
			} else {
				mTimeTextView.setText("");
				mTimeTextView.setEnabled(false);
			}

			int level = c.getInt(c.getColumnIndex(HumidifierMetaData.LEVEL));
			mHumidifier.setLevel(level);
			mHumLevelButton.setSelected(false);
			mHumLevelButton.setEnabled(on);
			if (on)
				mLevelImageView.setImageLevel(level);
			else
				mLevelImageView.setImageLevel(4);

			boolean ion = (c.getInt(c.getColumnIndex(HumidifierMetaData.ANION)) == 1) ? true : false;
			mHumidifier.setAnion(ion);
			mAnionButton.setChecked(ion);
			mAnionButton.setEnabled(on);

			boolean heat = (c.getInt(c.getColumnIndex(HumidifierMetaData.HEAT)) == 1) ? true : false;
			mHumidifier.setHeat(heat);
			mHeatUVButton.setEnabled(on);
			mHeatStateImageView.setEnabled(heat);
			mHeatUVButton.setChecked(heat);

			boolean auto = (c.getInt(c.getColumnIndex(HumidifierMetaData.HYG)) == 1) ? true : false;
			mHumiditySetButton.setSelected(auto);
			mModeButton.setEnabled(on);
			// While on, auto (HYG) disables the level button and shows the auto-disabled picture.
			// Manual enables and selects it. While off, the mode button is made unclickable.
			if (on) {
				mModeButton.setSelected(!auto);
				if (auto) {
					mHumLevelButton.setEnabled(false);
					mHumLevelButton.setSelected(false);
					mModeStateImageView.setImageResource(R.drawable.ic_humidifier_status_auto_disabled);
				} else {
					mHumLevelButton.setEnabled(true);
					mHumLevelButton.setSelected(true);
					mModeStateImageView.setImageResource(R.drawable.ic_humidifier_status_auto_selected);
				}
			} else {
				mModeButton.setClickable(false);
				mModeStateImageView.setEnabled(false);
				mModeStateImageView.setImageResource(R.drawable.ic_humidifier_status_auto_disabled);
			}
			
			//自动模式加湿度高于设置值时变为standby状态
			if(on && auto && humidity > setting){
				mHumidityWorkTextView.setText(R.string.humidifier_standby);
			}

			mHumiditySetButton.setEnabled(on);
			mWaterlackImageView.setEnabled(on);

			boolean lackwater = (c.getInt(c.getColumnIndex(HumidifierMetaData.LACK_WATER)) == 1) ? true : false;
			mHumidifier.setLackWater(lackwater);
			mWaterlackImageView.setSelected(lackwater);
			// Runs last so that, while on, lacking water overrides the enabled states and texts
			// set above.
			if (on) {
				//缺水时屏蔽其他按键，显示缺水报警
				if (lackwater) {
					mHumidityWorkTextView.setText(R.string.toast_water_depletion);
					mModeButton.setEnabled(false);
					mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
					mHumiditySetButton.setEnabled(false);
					mHeatUVButton.setEnabled(false);
					mHeatStateImageView.setEnabled(false);
					mAnionButton.setEnabled(false);
					mTimeTextView.setText("");
					mTimeTextView.setEnabled(false);
					mTimingButton.setEnabled(false);
					mHumLevelButton.setEnabled(false);
					mLevelImageView.setImageLevel(4);
				}
			} else {
				mModeStateImageView.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
			}
		}
		c.close();
	}

	// 停止工作界面的动画
	private void stopWorkingView() {
		mWorkingImageView.clearAnimation();
	}

	// 加湿器工作界面的动画动作
	private void startWorkingView() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.humidifier_rotate);
		animation.setInterpolator(new LinearInterpolator());
		mWorkingImageView.startAnimation(animation);
	}

	// 通过传进来的湿度值换算出要旋转的角度的方法
	public static final float humidityToDegress(int humidity) {
		// Humidity below 40, or exactly 75, uses 2.4 degrees per percent. Other values use
		// 72.63/30 ≈ 2.421. For example, 30 gives 119.5 − 72 = 47.5, 75 gives −60.5, and 60 gives
		// 119.5 − 145.26 ≈ −25.76.
		float startDegress = 119.5f;
		float degress;
		if (humidity < 40) {
			degress = (float) (startDegress - humidity * 2.4);
		} else if (humidity == 75) {
			degress = (float) (startDegress - humidity * 2.4);
		} else {
			degress = (float) (startDegress - (72.63 / 30) * humidity);
		}
		return degress;
	}
	
	/**
	 * Asks the device for its full state, then copies every field into this device's row. The row
	 * update notifies mContentObserver, which redraws the screen.
	 */
	private void loadHumidifer(){
		HumidifierService humidifier = new HumidifierService(mDevice.getJid(), LifeKit.getConnection());

		humidifier.load(new IoTService.Callback() {
			
			@Override
			public void complete(IoTService service) {
				// Wraps the returned service so that the humidifier getters can read it.
				HumidifierService humidifier = new HumidifierService(service);
				
				ContentValues values = new ContentValues();
				values.put(HumidifierMetaData.ON, humidifier.isOn());
				values.put(HumidifierMetaData.MODE, humidifier.getMode());
				values.put(HumidifierMetaData.HEATUV, humidifier.getHeatUV());
				values.put(HumidifierMetaData.ANION, humidifier.isAnion());
				values.put(HumidifierMetaData.BACKLIGHT, humidifier.getBacklight());
				values.put(HumidifierMetaData.SETTING, humidifier.getSetting());
				values.put(HumidifierMetaData.LEVEL, humidifier.getLevel());
				values.put(HumidifierMetaData.HUMIDITY, humidifier.getHumidity());
				values.put(HumidifierMetaData.TEMPERATURE, humidifier.getTemperature());
				values.put(HumidifierMetaData.LACK_WATER, humidifier.isLackWater());
				values.put(HumidifierMetaData.TIME, humidifier.getTime());
				values.put(HumidifierMetaData.TIMESTAMP, humidifier.getTimestamp());
				values.put(HumidifierMetaData.HEAT, humidifier.isHeat());
				values.put(HumidifierMetaData.FOG, humidifier.getFog());
				values.put(HumidifierMetaData.HYG, humidifier.isHyg());
				// SETTING and HUMSET are both stored, but updateHumidifierView reads only HUMSET
				// for the setting shown and checked.
				values.put(HumidifierMetaData.HUMSET, humidifier.getHumSet());
				getContentResolver().update(mHumidifierUri, values, null, null);
			}
			
			@Override
			public void exception(Exception exception) {
				
			}
		});
	}
}
