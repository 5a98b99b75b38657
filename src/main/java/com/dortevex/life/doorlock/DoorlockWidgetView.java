/*
 * Shows a door lock device tile. On each updateView it looks up its views, shows the inherited
 * device name when it is non-empty, and sets the icon that DeviceUtil picks from the inherited
 * model and online state.
 */
package com.dortevex.life.doorlock;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class DoorlockWidgetView extends DeviceWidgetView {

    private TextView titleTextView;

    public DoorlockWidgetView(Context context) {
        super(context);
    }

    public DoorlockWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoorlockWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DoorlockWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The title view is looked up at the start of each updateView rather than in the constructors,
     * so its children must already be inflated when updateView runs.
     */
    private void initView() {
        titleTextView = (TextView) findViewById(R.id.name);
    }

    @Override
    public void updateView() {
        initView();

        // An empty or null name leaves the title's existing text unchanged.
        if (!TextUtils.isEmpty(name))
            titleTextView.setText(name);
        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        // The icon resource depends on both the model and whether the device is online, so it is
        // reset on every update.
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
        if (online) {
        }

    }
}
