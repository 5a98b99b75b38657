/*
 * Shows one humidifier's state from its row in a local content provider and sends the user's
 * control changes to the device. onCreate finds or inserts the row keyed by the device jid, draws
 * it, registers a ContentObserver on that row, then asks the device for its current state; the
 * load callback writes that state into the row, which fires the observer and redraws the screen.
 * mHumidifier mirrors the last drawn row, and the click handlers read it to preset their dialogs
 * and to decide whether to refuse a request. Each command builds a fresh HumidifierService for the
 * jid and connection, sets only the changed field, and calls update.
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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.MainDeviceActivity;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.util.Util;

/**
 * onCreate reads mDevice right after super.onCreate, so the parent activity must have set it by
 * then or setTitle throws.
 */
public class HumidifierActivity extends MainDeviceActivity {

	/**
	 * Item URI of this device's row, set once in onCreate by lookup or insert; re-queried by
	 * updateHumidifierView, watched by mContentObserver and written by loadHumidifer.
	 */
	private Uri mHumidifierUri;

	/**
	 * Local mirror of the last drawn row, never sent to the device; updateHumidifierView fills it
	 * field by field, and the click handlers read it to preset pickers and to gate actions.
	 */
	private HumidifierService mHumidifier = new HumidifierService();

	private TextView mHumidityTextView;

	private ImageView mLevelImageView;

	private TextView mTempTextView;

	private TextView mHumiditySetTextView;

	private ImageView mWorkingImageView;

	private TextView mTimeTextView;

	private TextView mHumidityWorkTextView;

	private CheckBox mHuidifierSwitch;

	/**
	 * Checked only when the row's mode is 3; onBabyClick forces it checked.
	 */
	private CheckBox mBabyButton;

	private ImageView mHumiditySetButton;

	private CheckBox mBacklightButton;

	private ImageView mHeatUVButton;

	private CheckBox mAnionButton;

	private ImageView mTimingButton;

	private ImageView mHumLevelButton;

	private ImageView mModeButton;

	private ImageView mBacklightStateImageView;

	private ImageView mWaterlackImageView;

	private ImageView mModeStateImageView;

	private ImageView mUVStateImageView;

	private ImageView mHeatStateImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(mDevice.getName());
		setContentView(R.layout.activity_humidifier);
		setRightButtonText(R.string.action_menu);

		// Must run before updateHumidifierView below, which writes to every view field found here.
		initView();

		// Looks up the cached row for this device by jid.
		Cursor cursor = getContentResolver().query(
				HumidifierMetaData.CONTENT_URI, null, "jid=?",
				new String[] { mDevice.getJid() }, null);

		// With a null projection, column 0 of the first match is taken as the row id for the item
		// URI; if several rows share the jid, only the first is used.
		if (cursor.moveToFirst()) {
			mHumidifierUri = ContentUris.withAppendedId(
					HumidifierMetaData.CONTENT_URI, cursor.getLong(0));
		} else {

			// not exists. insert new
			ContentValues values = new ContentValues();
			// Only jid is stored; the other columns stay unfilled until loadHumidifer's callback
			// writes the device state.
			values.put("jid", mDevice.getJid());
			mHumidifierUri = getContentResolver().insert(
					HumidifierMetaData.CONTENT_URI, values);
		}
		cursor.close();

		// Draws the cached values at once, before the device answers.
		updateHumidifierView();

		// With notifyForDescendants false, only notifications for this exact URI or its ancestors
		// reach the observer.
		getContentResolver().registerContentObserver(mHumidifierUri, false,
				mContentObserver);

		// Runs after the observer is registered, so the row update in the load callback triggers a
		// redraw.
		loadHumidifer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate; the anonymous observer holds a reference to
		// this activity.
		getContentResolver().unregisterContentObserver(mContentObserver);
	}

	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);

		startActivity(new Intent(this, DeviceInfoActivity.class));
	}

	private void initView() {
		mHumidityTextView = (TextView) findViewById(R.id.humidityTextView);
		mTempTextView = (TextView) findViewById(R.id.tempTextView);
		mHumiditySetTextView = (TextView) findViewById(R.id.humiditySetTextView);
		mWorkingImageView = (ImageView) findViewById(R.id.workingImageView);
		mTimeTextView = (TextView) findViewById(R.id.timeTextView);
		mLevelImageView = (ImageView) findViewById(R.id.levelImageView);
		mHumidityWorkTextView = (TextView) findViewById(R.id.humidityWorkTextView);
		mModeButton = (ImageView) findViewById(R.id.imgv_fragment_main_model_selected);
		mBabyButton = (CheckBox) findViewById(R.id.imgv_fragment_main_baby);
		mHumiditySetButton = (ImageView) findViewById(R.id.imgv_fragment_main_humidity);
		mBacklightButton = (CheckBox) findViewById(R.id.imgv_fragment_main_light);
		mHeatUVButton = (ImageView) findViewById(R.id.imgv_fragment_main_feature);
		mAnionButton = (CheckBox) findViewById(R.id.imgv_fragment_main_ion);
		mTimingButton = (ImageView) findViewById(R.id.imgv_fragment_main_timing);
		mHumLevelButton = (ImageView) findViewById(R.id.imgv_fragment_main_level);
		mHuidifierSwitch = (CheckBox) findViewById(R.id.imgv_fragment_mian_on_off);
		mWaterlackImageView = (ImageView) findViewById(R.id.waterlackImageView);
		mModeStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_state);
		mUVStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_uv);
		mHeatStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_heating);
		mBacklightStateImageView = (ImageView) findViewById(R.id.imgv_fragment_state_light);
	}

	/**
	 * Called after the checkbox has already toggled, so isChecked is the state the user asked for.
	 * When offline, the box is reset to the mirrored power state.
	 */
	public void onHumidifierSwitchClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			mHuidifierSwitch.setChecked(mHumidifier.isOn());
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Turning on while the tank is empty is refused and the box is unchecked; turning off is
		// always sent.
		if (mHuidifierSwitch.isChecked() && mHumidifier.isLackWater()) {
			Toast.makeText(this, R.string.toast_water_depletion,
					Toast.LENGTH_SHORT).show();
			mHuidifierSwitch.setChecked(false);
		} else {
			// The checkbox is not reverted here; the next row change redraws it from the device
			// state.
			playDing();

			HumidifierService humidifier = new HumidifierService(
					mDevice.getJid(), LifeKit.getConnection());
			humidifier.setOn(mHuidifierSwitch.isChecked());
			humidifier.update();
		}
	}

	/**
	 * Builds a dialog with a transparent background, 0.5 dim and cancel on outside touch, and
	 * returns it without showing it.
	 */
	private AlertDialog createAlertDialog() {
		AlertDialog mDialog = new AlertDialog.Builder(this).create();
		Window mWindow = mDialog.getWindow();
		mWindow.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams attributes = mWindow.getAttributes();
		mDialog.setCanceledOnTouchOutside(true);

		attributes.dimAmount = 0.5f;
		// Clearing these two flags lets the dialog window take focus and show the input method,
		// together with SOFT_INPUT_STATE_VISIBLE below.
		mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The dimAmount change only takes effect once the attributes are written back here.
		mWindow.setAttributes(attributes);
		return mDialog;
	}

	public void onModeClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		View contentView = getLayoutInflater().inflate(
				R.layout.toast_humidifier_model_selected, null);
		final RadioGroup modeRadioGroup = (RadioGroup) contentView
				.findViewById(R.id.modeRadioGroup);

		// Only auto, health and night have buttons; for any other current mode no button is
		// preselected.
		switch (mHumidifier.getMode()) {
		case HumidifierService.WORK_MODE_AUTO:
			modeRadioGroup.check(R.id.imgv_toast_model_selected_auto);
			break;
		case HumidifierService.WORK_MODE_HEALTH:
			modeRadioGroup.check(R.id.imgv_toast_model_selected_health);
			break;
		case HumidifierService.WORK_MODE_NIGHT:
			modeRadioGroup.check(R.id.imgv_toast_model_selected_sleep);
			break;
		}
		new AlertDialog.Builder(this).setView(contentView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						playDing();

						HumidifierService humidifier = new HumidifierService(
								mDevice.getJid(), LifeKit.getConnection());
						// If no button is checked, no mode is set before update is called.
						switch (modeRadioGroup.getCheckedRadioButtonId()) {
						case R.id.imgv_toast_model_selected_health:
							humidifier.setMode(HumidifierService.WORK_MODE_HEALTH);
							break;
						case R.id.imgv_toast_model_selected_auto:
							humidifier.setMode(HumidifierService.WORK_MODE_AUTO);
							break;
						case R.id.imgv_toast_model_selected_sleep:
							humidifier.setMode(HumidifierService.WORK_MODE_NIGHT);
							break;
						}
						humidifier.update();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onBabyClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		playDing();
		// Forces the box checked even if the tap unchecked it, so baby mode cannot be turned off
		// here.
		mBabyButton.setChecked(true);
		HumidifierService humidifier = new HumidifierService(mDevice.getJid(),
				LifeKit.getConnection());
		humidifier.setMode(HumidifierService.WORK_MODE_BABY);
		humidifier.update();
	}

	public void onHumSettingClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Index 0 stands for the "CO" entry and sends auto mode; indices 1 to 11 are 25% to 75% in
		// steps of 5.
		final int[] degress = { 0, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75 };
		String[] values = new String[degress.length];
		for (int i = 0; i < degress.length; i++) {
			if (i == 0)
				values[i] = "CO";
			else
				values[i] = degress[i] + "%";
		}

		int humSetting = mHumidifier.getSetting();
		// A non-zero setting is clamped to 25..75 before lookup, e.g. 80 becomes 75 (index 11) and
		// 10 becomes 25 (index 1); 0 stays 0 and selects "CO".
		if (humSetting != 0) {
			if (humSetting > 75) {
				humSetting = 75;
			} else if (humSetting < 25) {
				humSetting = 25;
			}
		}

		// A setting that is not a multiple of 5, such as 42, matches no entry, so the picker opens
		// on index 0.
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
		new AlertDialog.Builder(this).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						playDing();

						HumidifierService humidifier = new HumidifierService(
								mDevice.getJid(), LifeKit.getConnection());
						// Choosing "CO" switches to auto mode instead of sending a setting;
						// otherwise, e.g., index 3 sends a setting of 35.
						if (degress[picker.getValue()] == 0)
							humidifier.setMode(HumidifierService.WORK_MODE_AUTO);
						else
							humidifier.setSetting(degress[picker.getValue()]);
						humidifier.update();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onBacklightClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The tap has already toggled the checkbox; this puts it back to the mirrored backlight
		// state, since the real change comes from the dialog.
		if (mHumidifier.getBacklight() > 0) {
			mBacklightButton.setChecked(true);
		} else {
			mBacklightButton.setChecked(false);
		}
		createAlertDialog();
		View contentView = getLayoutInflater().inflate(
				R.layout.toast_humidifier_light, null);
		final RadioGroup lightRadioGroup = (RadioGroup) contentView
				.findViewById(R.id.lightRadioGroup);

		// A backlight value is the index into this array, 0 for off through 4; a value outside
		// 0..4 leaves no button preselected.
		final int[] ids = { R.id.radiobtn_toast_light_close,
				R.id.radiobtn_toast_light_white,
				R.id.radiobtn_toast_light_bule,
				R.id.radiobtn_toast_light_green,
				R.id.radiobtn_toast_light_gbw };
		for (int i = 0; i < ids.length; i++) {
			if (i == mHumidifier.getBacklight()) {
				lightRadioGroup.check(ids[i]);
				break;
			}
		}

		new AlertDialog.Builder(this).setView(contentView).setPositiveButton(
				android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						playDing();

						// getCheckedRadioButtonId returns -1 when nothing is checked, which
						// matches no id, so light stays 0 and off is sent.
						int light = 0;
						for (int i = 0; i < ids.length; i++) {
							if (ids[i] == lightRadioGroup.getCheckedRadioButtonId()) {
								light = i;
								break;
							}
						}

						HumidifierService humidifier = new HumidifierService(
								mDevice.getJid(), LifeKit.getConnection());
						humidifier.setBacklight(light);
						humidifier.update();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onHeatUVClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// In homoiothermy mode with the setting below measured humidity only a toast appears;
		// health and baby modes return without feedback; every other mode opens the dialog.
		if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HOMOIOTHERMY
				&& mHumidifier.getSetting() < mHumidifier.getHumidity()) {
			Toast.makeText(this, R.string.toast_homoiothermy,
					Toast.LENGTH_SHORT).show();
		} else if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HEALTH
				|| mHumidifier.getMode() == HumidifierService.WORK_MODE_BABY) {
			return;
		} else {
			View contentView = getLayoutInflater().inflate(
					R.layout.toast_humidifier_feature, null);
			final CheckBox heatCheckBox = (CheckBox) contentView
					.findViewById(R.id.imgv_btn_toast_feature_heating);
			final CheckBox uvCheckBox = (CheckBox) contentView
					.findViewById(R.id.imgv_btn_toast_feature_uv);

			// heatUV encodes heating as 1, UV as 2 and both as 3; 0 or any other value leaves both
			// boxes unchecked.
			switch (mHumidifier.getHeatUV()) {
			case 1:
				// only heating
				heatCheckBox.setChecked(true);
				break;
			case 2:
				// only uv
				uvCheckBox.setChecked(true);
				break;
			case 3:
				// uv + heating
				heatCheckBox.setChecked(true);
				uvCheckBox.setChecked(true);
				break;
			default:
				break;
			}
			new AlertDialog.Builder(this).setView(contentView)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											playDing();

											HumidifierService humidifier = new HumidifierService(
													mDevice.getJid(),
													LifeKit.getConnection());
											// Rebuilds the same encoding from the boxes, e.g. only
											// UV checked sends 2.
											if ((heatCheckBox.isChecked())
													&& (uvCheckBox.isChecked())) {
												humidifier
														.setHeatUV(3);
											} else if ((heatCheckBox.isChecked())
													&& (!uvCheckBox.isChecked())) {
												humidifier
														.setHeatUV(1);
											} else if ((!heatCheckBox.isChecked())
													&& (uvCheckBox.isChecked())) {
												humidifier
														.setHeatUV(2);
											} else {
												humidifier
														.setHeatUV(0);
											}
											humidifier.update();
										}
									}).setNegativeButton(android.R.string.cancel, null).show();

		}
	}

	public void onAnionClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Same blocking rule as onHeatUVClick; since the tap already toggled the box, it is
		// flipped back here.
		if (mHumidifier.getMode() == HumidifierService.WORK_MODE_HOMOIOTHERMY
				&& mHumidifier.getSetting() < mHumidifier.getHumidity()) {
			Toast.makeText(this, R.string.toast_homoiothermy,
					Toast.LENGTH_SHORT).show();

			// refresh the checkbox status..
			mAnionButton.setChecked(!mAnionButton.isChecked());
		} else {
			playDing();

			HumidifierService humidifier = new HumidifierService(
					mDevice.getJid(), LifeKit.getConnection());
			// The toggled checkbox state is what gets sent.
			humidifier.setAnion(mAnionButton.isChecked());
			humidifier.update();
		}
	}

	public void onTimingClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		final NumberPicker picker = new NumberPicker(this);
		Util.setEditable(picker, false);
		// Thirteen entries, "0H" to "12H"; the picker index is sent as the hour count, e.g. index
		// 5 sends 5.
		String[] values = new String[13];
		for (int i = 0; i < values.length; i++) {
			values[i] = i + "H";
		}
		picker.setDisplayedValues(values);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		// Preselects the mirrored timer hours, which are expected to lie in 0..12.
		picker.setValue(mHumidifier.getTime());
		new AlertDialog.Builder(this).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						playDing();

						HumidifierService humidifier = new HumidifierService(
								mDevice.getJid(), LifeKit.getConnection());
						humidifier.setTime(picker.getValue());
						humidifier.update();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void onHumidityLevelClick(View view) {
		if (mDevice == null || !mDevice.isOnline()) {
			Toast.makeText(getApplication(), R.string.device_offline,
					Toast.LENGTH_SHORT).show();
			return;
		}

		final NumberPicker picker = new NumberPicker(this);
		Util.setEditable(picker, false);
		// The labels come from a resource array, and the chosen index is sent as the level, so the
		// device level values must match positions in that array.
		String[] values = getResources().getStringArray(
				R.array.humidifier_levels);
		picker.setDisplayedValues(values);
		picker.setMinValue(0);
		picker.setMaxValue(values.length - 1);
		picker.setValue(mHumidifier.getLevel());
		new AlertDialog.Builder(this).setView(picker)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						playDing();

						HumidifierService humidifier = new HumidifierService(
								mDevice.getJid(), LifeKit.getConnection());
						humidifier.setLevel(picker.getValue());
						humidifier.update();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * The Handler is created on the thread that constructs the activity, the main thread, so
	 * onChange runs there and may touch views.
	 */
	private ContentObserver mContentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateHumidifierView();
		}
	};

	private void updateHumidifierView() {

		Log.e("hum", "updateHumidifierView");

		// Reads only this device's row; an empty cursor leaves the screen and mirror unchanged.
		Cursor cursor = getContentResolver().query(mHumidifierUri, null, null,
				null, null);
		if (cursor.moveToFirst()) {

			int humidity = cursor.getInt(cursor
					.getColumnIndex("humidity"));
			mHumidityTextView.setText(humidity + "%");
			mHumidifier.setHumidity(humidity);

			int temp = cursor.getInt(cursor
					.getColumnIndex("temperature"));
			mTempTextView.setText(temp + "℃");
			mHumidifier.setTemperature(temp);

			int setting = cursor.getInt(cursor
					.getColumnIndex("setting"));
			mHumiditySetTextView.setText(setting + "%");
			// Cleared on every draw; the homoiothermy case below selects it again.
			mHumiditySetButton.setSelected(false);
			mHumidifier.setSetting(setting);

			boolean on = cursor.getInt(cursor
					.getColumnIndex("_on")) == 1;
			mHuidifierSwitch.setChecked(on);
			mHumidityWorkTextView
					.setText(on ? R.string.humidifier_working
							: R.string.humidifier_power_off);
			Log.e("hum++1", "temp=" + temp + ",setting=" + setting);

			// Compares the previous mirrored power state with the new one before setOn below, so
			// the rotation starts or stops only on a change; moving setOn above this check would
			// stop both. E.g. mirror off and row on sets the power-on image and starts the
			// animation.
			if (mHumidifier.isOn() != on) {
				if (on) {
					mWorkingImageView
							.setImageResource(R.drawable.ic_humidifier_status_power_on_bg);
					startWorkingView();
				} else {
					stopWorkingView();
				}
			}

			// The off image is set on every draw while off, not only on a change.
			if(!on){
				mWorkingImageView.setImageResource(R.drawable.ic_humidifier_status_power_off_bg);
			}

			mHumidifier.setOn(on);

			int light = cursor.getInt(cursor
					.getColumnIndex("light"));
			mBacklightButton.setChecked(light > 0);
			mBacklightButton.setEnabled(on);

			mHumidifier.setBacklight(light);
			// The state icon level is the backlight index only when powered and lit, otherwise 0.
			mBacklightStateImageView
					.setImageLevel(on && light > 0 ? mHumidifier.getBacklight()
							: 0);

			int mode = cursor.getInt(cursor
					.getColumnIndex("mode"));

			// Mode value 3 checks the baby button and deselects the mode button; every other mode
			// does the reverse.
			if (mode == 3) {
				mBabyButton.setChecked(true);
				mModeButton.setSelected(false);
			} else {
				mBabyButton.setChecked(false);
				mModeButton.setSelected(true);
			}
			mBabyButton.setEnabled(on);
			mModeButton.setEnabled(on);
			mHumidifier.setMode(mode);

			// Mode 4 with measured humidity above the setting shows standby instead of the working
			// text set above; an empty tank below overrides this again.
			if (on && mode == 4
					&& humidity > setting) {
				mHumidityWorkTextView.setText(R.string.humidifier_standby);
			}

			int time = cursor.getInt(cursor
					.getColumnIndex("time"));
			mHumidifier.setTime(time);

			mTimingButton.setSelected(time > 0);
			mTimingButton.setEnabled(on);
			// A timer of 0 hides the hours text.
			if (time > 0) {

				mTimeTextView.setText(time + "H");
				mTimeTextView.setEnabled(true);
			} else {

				mTimeTextView.setText("");
				mTimeTextView.setEnabled(false);
			}
			int level = cursor.getInt(cursor
					.getColumnIndex("level"));
			mHumidifier.setLevel(level);

			mHumLevelButton.setSelected(false);
			mHumLevelButton.setEnabled(on);

			// Level image defaults to 3; only the manual-mode case below shows the actual level.
			mLevelImageView.setImageLevel(3);

			boolean ion = cursor.getInt(cursor
					.getColumnIndex("anion")) == 1;
			mHumidifier.setAnion(ion);
			mAnionButton.setChecked(ion);
			mAnionButton.setEnabled(on);

			int heatUV = cursor.getInt(cursor
					.getColumnIndex("heatUV"));
			mHeatUVButton.setSelected(heatUV > 0);
			mHeatUVButton.setEnabled(on);
			mHumidifier.setHeatUV(heatUV);

			// Control enable states so far follow power; an empty tank while on disables most of
			// them again below.
			mHumiditySetButton.setEnabled(on);
			mWaterlackImageView.setEnabled(on);
			boolean lackwater = cursor.getInt(cursor
					.getColumnIndex("lack")) == 1;
			mHumidifier.setLackWater(lackwater);
			mWaterlackImageView.setSelected(lackwater);

			// Three states: on with an empty tank disables the controls, on with water draws
			// heat/UV and mode icons, off clears the state icons.
			if (on) {
				if (lackwater) {
					mHumidityWorkTextView
							.setText(R.string.toast_water_depletion);

					mModeButton.setEnabled(false);
					mModeStateImageView
							.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);

					mBabyButton.setEnabled(false);
					mHumiditySetButton.setEnabled(false);
					mHeatUVButton.setEnabled(false);
					mUVStateImageView.setEnabled(false);
					mHeatStateImageView.setEnabled(false);
					mAnionButton.setEnabled(false);
					mTimeTextView.setText("");
					mTimeTextView.setEnabled(false);
					mTimingButton.setEnabled(false);
					mHumLevelButton.setEnabled(false);
					mLevelImageView.setImageLevel(3);
				} else {

					Log.e("hum", "heatUV=" + heatUV);

					// A heatUV value above 3 leaves both icons with their previous enabled state.
					switch (heatUV) {
					case 0:
						mUVStateImageView.setEnabled(false);
						mHeatStateImageView.setEnabled(false);
						break;
					case 1:
						mUVStateImageView.setEnabled(false);
						mHeatStateImageView.setEnabled(true);
						break;
					case 2:
						mUVStateImageView.setEnabled(true);
						mHeatStateImageView.setEnabled(false);
						break;
					case 3:
						mUVStateImageView.setEnabled(true);
						mHeatStateImageView.setEnabled(true);
						break;
					}

					switch (mode) {

					case HumidifierService.WORK_MODE_AUTO:
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_auto_selected);
						break;
					case HumidifierService.WORK_MODE_HEALTH:
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_health);
						break;
					case HumidifierService.WORK_MODE_NIGHT:
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_sleep);
						break;
					case HumidifierService.WORK_MODE_BABY:
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_baby);
						break;
					// Homoiothermy highlights the humidity-set button instead of the mode button.
					case HumidifierService.WORK_MODE_HOMOIOTHERMY:
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_humidity_set);
						mModeButton.setSelected(false);
						mHumiditySetButton.setSelected(true);
						break;
					// Manual mode highlights the level button and replaces the default level image
					// with the real level.
					case HumidifierService.WORK_MODE_MANUAL:
						mHumLevelButton.setSelected(true);
						mLevelImageView.setImageLevel(level);
						mModeButton.setSelected(false);
						mModeStateImageView
								.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
						break;
					}
				}
			} else {
				mUVStateImageView.setEnabled(false);
				mHeatStateImageView.setEnabled(false);
				mBacklightStateImageView.setImageLevel(0);

				mModeStateImageView
						.setBackgroundResource(R.drawable.ic_humidifier_status_auto_disabled);
			}

		}
		// Reached whether or not a row was found.
		cursor.close();
	}

	private void stopWorkingView() {
		mWorkingImageView.clearAnimation();
	}

	private void playDing() {
		// create returns null if the sound cannot be prepared; each call gets its own player,
		// released when playback ends.
		MediaPlayer player = MediaPlayer.create(this, R.raw.ding);
		if (player == null)
			return;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	private void startWorkingView() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.humidifier_rotate);
		// Linear interpolation gives the rotation a constant speed; stopWorkingView ends it with
		// clearAnimation.
		animation.setInterpolator(new LinearInterpolator());
		mWorkingImageView.startAnimation(animation);
	}

	/**
	 * Maps humidity to an angle from 119.5, using 2.4 per point below 40 and at exactly 75, else
	 * 2.421. E.g. 30 gives 47.5, 50 gives 119.5 - 121.05 = -1.55, and 75 gives -60.5 rather than
	 * -62.075.
	 */
	public static final float humidityToDegress(int humidity) {
		float startDegress = 119.5f;
		float degress;
		if (humidity < 40)
			degress = (float) (startDegress - humidity * 2.4);
		else if (humidity == 75)
			degress = (float) (startDegress - humidity * 2.4);
		else
			degress = (float) (startDegress - humidity * 2.421);
		return degress;
	}

	private void loadHumidifer() {

		HumidifierService humidifier = new HumidifierService(mDevice.getJid(),
				LifeKit.getConnection());
		// Failures are ignored, so the screen keeps the cached row until the next successful load.
		humidifier.load(new IoTService.Callback() {

			@Override
			public void exception(Exception exception) {
			}

			@Override
			public void complete(IoTService service) {
				// Wraps the loaded service to read its fields, which are copied into the row.
				HumidifierService humidifier = new HumidifierService(service);
				ContentValues values = new ContentValues();
				// updateHumidifierView reads _on, anion and lack as integers equal to 1 for true.
				values.put("_on", humidifier.isOn());
				values.put("mode", humidifier.getMode());
				values.put("heatUV", humidifier.getHeatUV());
				values.put("anion", humidifier.isAnion());
				values.put("light", humidifier.getBacklight());
				values.put("setting", humidifier.getSetting());
				values.put("level", humidifier.getLevel());
				values.put("humidity", humidifier.getHumidity());
				values.put("temperature",
						humidifier.getTemperature());

				values.put("lack", humidifier.isLackWater());
				values.put("time", humidifier.getTime());
				values.put("timestamp",
						humidifier.getTimestamp());

				// heat, fog, hyg and humSet are stored but not read by updateHumidifierView.
				values.put("heat", humidifier.isHeat());
				values.put("fog", humidifier.getFog());
				values.put("hyg", humidifier.isHyg());
				values.put("humSet", humidifier.getHumSet());

				// Writing the row notifies mContentObserver, which redraws the screen.
				getContentResolver().update(mHumidifierUri, values, null, null);
			}
		});
	}
}
