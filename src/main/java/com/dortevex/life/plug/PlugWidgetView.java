/*
 * Draws one plug in a device widget: its name, an icon for model and online state, and a checkbox
 * for on/off read from the plug table by jid. Tapping the checkbox sends an on or off command
 * through PlugService on the widget's connection.
 */
package com.dortevex.life.plug;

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

/**
 * PlugWidgetView
 */
public class PlugWidgetView extends DeviceWidgetView {

    private TextView titleTextView;
    private CheckBox statusCheckBox;

    public PlugWidgetView(Context context) {
        super(context);
    }

    public PlugWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public PlugWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PlugWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Called from every updateView, so the views are looked up and the click listener is set
        // again on each refresh.
        titleTextView = ((TextView) findViewById(R.id.name));
        statusCheckBox = (CheckBox) findViewById(R.id.statusCheckBox);
        statusCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //设置插座状态  打开或关闭
                setPlugOn(statusCheckBox.isChecked());
            }
        });
    }

    /**
     * 更新widget显示
     */
    @Override
    public void updateView() {
        initView();
        if (!TextUtils.isEmpty(name)) {
            //当设备名不为空时，更新设备名称显示
            titleTextView.setText(name);
        }
        // 设备在线状态
        statusCheckBox.setEnabled(online);
        //设备图标
        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
        if (!online) {
            // 设备离线时checkBox item状态关闭
            statusCheckBox.setChecked(online);
        } else {
            // Update plug status
            Cursor c = getContext().getContentResolver().query(PlugMetaData.CONTENT_URI, null,
                    PlugMetaData.JID + "=?", new String[]{jid}, null);
            // If no row exists for the jid yet, the checkbox keeps its current state.
            if (c.moveToFirst()) {
                boolean on = c.getInt(c.getColumnIndex(PlugMetaData.ON)) == 1;
                statusCheckBox.setChecked(on);
            }
            c.close();
        }
    }

    /**
     * 设置或者更新插座开关状态，并发送给IoT Server端
     * @param on
     */
    private void setPlugOn(boolean on) {
        // Only sends the command; the stored row and the checkbox follow when the device reports
        // its new status.
        PlugService plugService = new PlugService(jid, connection);
        plugService.setOn(on);
        plugService.update();
    }

}
