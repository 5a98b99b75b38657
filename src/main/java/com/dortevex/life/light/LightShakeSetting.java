/*
 * Shows two shake options as checkboxes, keeps them mutually exclusive and stores each choice as a
 * boolean on the current user. Checking one box unchecks the other. A chameleon change made while
 * the device is offline shows a toast and is not stored.
 */
package com.dortevex.life.light;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.ToastUtil;

public class LightShakeSetting extends DeviceActivity {

	/**
	 * Keys under which the choices are stored through User.
	 */
	public final static String SHAKE_SWITH = "shake_switch";

	public final static String SHAKE_OPEN = "shake_open";

	public final static String SHAKE_CHAMELEON = "shake_chameleon";

	User mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_shake_setting);
		mUser = User.get(this);
		final CheckBox switchLight = (CheckBox) findViewById(R.id.switchLight);
		final CheckBox chameleon = (CheckBox) findViewById(R.id.chameleon);

		// Both boxes are set from stored values before the listeners are attached, so these calls
		// do not write anything back.
		switchLight.setChecked(mUser.getBoolean(SHAKE_SWITH));

		chameleon.setChecked(mUser.getBoolean(SHAKE_CHAMELEON));

		switchLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking chameleon fires its own listener, which stores nothing while the device
				// is offline, so false is stored for it here as well.
				if (isChecked) {
					chameleon.setChecked(false);
					mUser.setBoolean(SHAKE_CHAMELEON, false);
				}

				mUser.setBoolean(SHAKE_SWITH, isChecked);
			}
		});

		chameleon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!mDevice.isOnline()) {
					ToastUtil.showToast(R.string.new_device_offline, LightShakeSetting.this);
					return;
				}

				if (isChecked) {
					// Unchecking switchLight fires its listener, which stores false under
					// SHAKE_SWITH.
					switchLight.setChecked(false);
				}

				mUser.setBoolean(SHAKE_CHAMELEON, isChecked);
			}
		});

	}

}
