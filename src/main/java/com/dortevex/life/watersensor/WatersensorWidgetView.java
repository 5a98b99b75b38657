/*
 * Device widget view for a water sensor. Each updateView call looks up its child views, shows the
 * device name, and picks the model's icon for its online state. It then reads the device's
 * watersensor row by JID and selects the status indicator only when the device is online and ALARM
 * is 1. When no row exists the indicator keeps its previous selection. The name, model, online and
 * jid fields come from the parent class.
 */
package com.dortevex.life.watersensor;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class WatersensorWidgetView extends DeviceWidgetView {

	
	 private TextView titleTextView;
	 private ImageView statusCheckBox;

    public WatersensorWidgetView(Context context) {
        super(context);
    }

    public WatersensorWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WatersensorWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WatersensorWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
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
    	Cursor c = getContext().getContentResolver().query(WatersensorMedaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
    	if (c.moveToFirst()) {
    		boolean alarm = c.getInt(c.getColumnIndex(WatersensorMedaData.ALARM)) == 1;
    		statusCheckBox.setSelected(online && alarm);
    	}
    	c.close();
    }

}
