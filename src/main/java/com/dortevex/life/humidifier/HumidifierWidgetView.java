/*
 * Renders a humidifier entry as a device widget: updateView refreshes the title from name and
 * picks the icon from model and online state. initView looks up the title view again on each
 * update, so updateView works even if initView was never called directly.
 */
package com.dortevex.life.humidifier;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class HumidifierWidgetView extends DeviceWidgetView {

    private TextView titleTextView;

    public HumidifierWidgetView(Context context) {
        super(context);
    }

    public HumidifierWidgetView(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public HumidifierWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HumidifierWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initView() {
        titleTextView = (TextView) findViewById(R.id.name);
    }

    @Override
    public void updateView() {
        initView();
        // An empty or null name leaves whatever text the title view already shows.
        if (!TextUtils.isEmpty(name)) {
            titleTextView.setText(name);
        }

        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
    }
}
