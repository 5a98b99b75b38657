/*
 * Draws a smoke sensor's tile on each updateView call. It sets the name and an icon chosen by
 * model and online state. It marks the status image selected only when the device is online and
 * its stored row has alarm 1.
 */
package com.dortevex.life.smokesensor;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class SmokesensorWidgetView extends DeviceWidgetView {

	private TextView titleTextView;
	private ImageView statusCheckBox;

	public SmokesensorWidgetView(Context context) {
		super(context);
	}
	
	public SmokesensorWidgetView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public SmokesensorWidgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SmokesensorWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Views are looked up again on every updateView call, so this never depends on an earlier
	 * inflate step.
	 */
	private void initView() {
		titleTextView = (TextView) findViewById(R.id.name);
		statusCheckBox = (ImageView) findViewById(R.id.statusCheckBox);
	}

	@Override
	public void updateView() {
		initView();
		titleTextView.setText(name);
		ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
		imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));

		Cursor c = getContext().getContentResolver().query(
				SmokesensorMedaData.CONTENT_URI,
				null,
				"jid=?",
				new String[] { jid }, null);
		// With no row for this jid, the status image keeps whatever selection it already had.
		if (c.moveToFirst()) {
			boolean alarm = c.getInt(c
					.getColumnIndex("alarm")) == 1;
			// An offline sensor never shows as alarming, even when its stored row still has alarm
			// 1.
			statusCheckBox.setSelected(online && alarm);
		}
		c.close();
	}
}
