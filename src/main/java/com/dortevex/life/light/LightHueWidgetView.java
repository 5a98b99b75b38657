/*
 * Compact device tile for a colour light showing its name, icon and on/off state, with a switch
 * plus red, green and warm colour buttons. updateView rebinds views and listeners each time, then
 * reads the light's row by JID to set the switch. Each button builds a LightService from the
 * inherited jid and connection and calls update(). All controls are disabled while the device is
 * offline.
 */
package com.dortevex.life.light;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class LightHueWidgetView extends DeviceWidgetView {
	private TextView titleTextView;
	private ImageView switchImageView;
	private ImageView greenImageView;
	private ImageView redImageView;
	private ImageView warmImageView;
	private CheckBox statusCheckBox;

	public LightHueWidgetView(Context context) {
		super(context);
	}

	public LightHueWidgetView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public LightHueWidgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LightHueWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Called from every updateView, so each call replaces the click listeners rather than adding
	 * more.
	 */
	public void initView(){
		titleTextView = (TextView) findViewById(R.id.name);
		switchImageView = (ImageView) findViewById(R.id.onSwitchImageView);
		greenImageView = (ImageView) findViewById(R.id.greenColorImageView);
		redImageView = (ImageView) findViewById(R.id.redColorImageView);
		warmImageView = (ImageView) findViewById(R.id.warmColorImageView);
		statusCheckBox = (CheckBox) findViewById(R.id.statusCheckBox);

		switchImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LightService lightService = new LightService(jid, connection);
				// Sends the opposite of the checkbox, which mirrors the stored on state, so one
				// tap toggles the light.
				lightService.setOn(!statusCheckBox.isChecked());
				lightService.update();
			}
		});
		
		redImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateLightColr(Color.RED);												
			}
		});
		
		greenImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateLightColr(Color.GREEN);				
			}
		});
		
		warmImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateLightColr(Color.YELLOW);
			}
		});
	}

	@Override
	public void updateView() {
		initView();
		if (!TextUtils.isEmpty(name)) {
			titleTextView.setText(name);
		}
		final ImageView imageView =  (ImageView)findViewById(R.id.iconImageView);
		imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
		// Offline tiles show the off icon and an unchecked box without reading the provider;
		// online tiles take the on state from the row and leave the switch as it was if no row
		// exists.
		if (!online) {
			switchImageView.setBackgroundResource(R.drawable.ic_off_normal);
			statusCheckBox.setChecked(online);
		}else{
			Cursor c = getContext().getContentResolver().query(LightMetaData.CONTENT_URI, null, LightMetaData.JID + "=?", new String[] { jid }, null);
			
			if (c.moveToFirst()) {
				boolean on = c.getInt(c.getColumnIndex(LightMetaData.ON)) == 1;
				statusCheckBox.setChecked( on );
			
				if(on){
					switchImageView.setBackgroundResource(R.drawable.ic_on_normal);
				}else{
					switchImageView.setBackgroundResource(R.drawable.ic_off_normal);
				}
			}
			c.close();	
		}
		
		// Controls are enabled exactly when the device is online.
		switchImageView.setEnabled(online);
		warmImageView.setEnabled(online);
		redImageView.setEnabled(online);
		greenImageView.setEnabled(online);
	}
	
	/**
	 * Sends MODE_HUE with the hue of a fixed colour: red gives 0, green 120 and yellow 60 degrees;
	 * zero and black send nothing.
	 */
	private void updateLightColr(int p) {
		if (0 != p && Color.BLACK != p) {
			float[] hsv = new float[3];
			Color.colorToHSV(p, hsv);
			float hue = hsv[0];
			Log.i("info","hue = "+hue);
			LightService lightService = new LightService(jid, connection);
			lightService.setMode(LightService.MODE_HUE);
			lightService.setHue(hue);
			lightService.update();
		}
	}

}
