/*
 * Renders a water tap tile: it sets the name and an icon chosen from model and online state. It
 * then looks up the tap's row by JID and selects the status image only when the device is both
 * online and on.
 */
package com.dortevex.life.watertap;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class WatertapWidgetView extends DeviceWidgetView {
	private TextView titleTextView;
	private ImageView statusCheckBox;
	
	public WatertapWidgetView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public WatertapWidgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WatertapWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WatertapWidgetView(Context context) {
		super(context);
	}
	
	private void initView() {
		titleTextView = (TextView) findViewById(R.id.name);
		statusCheckBox = (ImageView) findViewById(R.id.statusCheckBox);
	}

	@Override
	public void updateView() {
		// Views are looked up again on every update, not in the constructors.
		initView();
		
		titleTextView.setText(name);
		
		ImageView iconImageView = (ImageView) findViewById(R.id.iconImageView);
		iconImageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
		
		Cursor c = getContext().getContentResolver().query(WatertapMedaData.CONTENT_URI, null, WatertapMedaData.JID + "=?"
				, new String[] {jid}, null);
		// With no row for this JID, the status image keeps its previous selected state.
		if (c.moveToFirst()) {
			// Only a stored 1 counts as on; any other value reads as off.
			boolean on = c.getInt(c.getColumnIndex(WatertapMedaData.ON)) == 1 ? true : false;
			statusCheckBox.setSelected(online && on ? true : false);
		}
		c.close();
	}
}
