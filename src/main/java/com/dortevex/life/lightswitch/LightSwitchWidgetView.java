/*
 * Dashboard tile for a light-switch device, showing name, icon, online state and three switches.
 * updateView reads the cached row for the jid only while the device is online, and it enables the
 * switches only in that state. Taps send the new state to the device through LightSwitchService
 * and leave the row untouched. As in the activity, the first box is tied to switch_2 and the
 * second to switch_1.
 */
package com.dortevex.life.lightswitch;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class LightSwitchWidgetView extends DeviceWidgetView {
	private TextView titleTextView;
	private CheckBox statusCheckBox;
	private CheckBox mSwitch1;
	private CheckBox mSwitch2;
	private CheckBox mSwitch3;

	public LightSwitchWidgetView(Context context) {
		super(context);
	}

	public LightSwitchWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public LightSwitchWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LightSwitchWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/**
	 * Looks up the child views and attaches the click listeners. updateView calls this on every
	 * refresh, so each listener is replaced rather than added.
	 */
	public void initView() {
		titleTextView = (TextView) this.findViewById(R.id.name);
		statusCheckBox = (CheckBox) this.findViewById(R.id.statusCheckBox);
		mSwitch1 = (CheckBox) this.findViewById(R.id.switch_1);
		mSwitch2 = (CheckBox) this.findViewById(R.id.switch_2);
		mSwitch3 = (CheckBox) this.findViewById(R.id.switch_3);
		mSwitch1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				upDateLightSwitch("switch_2", mSwitch1.isChecked());
			}
		});
		mSwitch2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				upDateLightSwitch("switch_1", mSwitch2.isChecked());
			}
		});

		mSwitch3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				upDateLightSwitch("switch_3", mSwitch3.isChecked());
			}
		});
	}

	
	@Override
	public void updateView() {
		initView();
		// An empty name leaves the previous title in place.
		if (!TextUtils.isEmpty(name)) {
			titleTextView.setText(name);
		}

		ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
		imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));

		// When offline, the boxes keep their last checked states and are disabled below.
		if (online) {
			Cursor c = getContext().getContentResolver().query(LightSwitchMedaData.CONTENT_URI, null,
					LightSwitchMedaData.JID + "=?", new String[] { jid }, null);
			if (c.moveToFirst()) {
				boolean switch1 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_1)) == 1;
				boolean switch2 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_2)) == 1;
				boolean switch3 = c.getInt(c.getColumnIndex(LightSwitchMedaData.SWITCH_3)) == 1;

				mSwitch1.setChecked(switch2);
				mSwitch2.setChecked(switch1);
				mSwitch3.setChecked(switch3);
			}
			c.close();
		}
		statusCheckBox.setChecked(online);
		mSwitch1.setEnabled(online);
		mSwitch2.setEnabled(online);
		mSwitch3.setEnabled(online);
	}
	
	/**
	 * Builds a new service for this jid and records one key before update. The key should be one
	 * of "switch_1" to "switch_3", the keys LightSwitchService reads.
	 */
	private void upDateLightSwitch(String lightswitch, boolean status) {
		LightSwitchService service = new LightSwitchService(jid);
		service.putBoolean(lightswitch, status);
		service.update();
	}
}
