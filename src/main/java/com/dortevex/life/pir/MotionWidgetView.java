/*
 * Device tile for one motion sensor: updateView binds the views, shows the name and the model's
 * online or offline icon, then reads the sensor's Motion row by jid and selects the status image
 * only when the sensor is online and fire is 1.
 */
package com.dortevex.life.pir;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class MotionWidgetView extends DeviceWidgetView {

	private TextView titleTextView;
	private ImageView statusCheckBox;

	public MotionWidgetView(Context context) {
		super(context);
	}

	public MotionWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MotionWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MotionWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void initView(){
		this.titleTextView = (TextView)this.findViewById(R.id.name);
		this.statusCheckBox = (ImageView)this.findViewById(R.id.statusCheckBox);
	}

	@Override
	public void updateView() {
		// Views are looked up on every update, so updateView works only once the layout holding
		// these ids is inside this view.
		this.initView();
		this.titleTextView.setText(this.name);
		ImageView imageView = (ImageView)this.findViewById(R.id.iconImageView);
		imageView.setImageResource(DeviceUtil.getDeviceIcon(model, this.online));
		Cursor c = this.getContext().getContentResolver().query(MotionMedaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);
		// With no row for the jid, the status image keeps its previous selection.
		if(c.moveToFirst()){
			boolean fire = c.getInt(c.getColumnIndex("fire"))==1;
			this.statusCheckBox.setSelected(online && fire);
		}
		c.close();
	}
}
