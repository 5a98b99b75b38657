/*
 * Draws a plug device's tile: name, icon, an on/off checkbox, and power and voltage read from the
 * plug's stored row. updateView looks up the child views, then fills them from the name, online,
 * model and jid inherited from DeviceWidgetView. Checking or unchecking the box sends the new
 * state through a PlugService.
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

public class MplugWidgetView extends DeviceWidgetView {

    private TextView titleTextView;

    private CheckBox statusCheckBox;

    private TextView pTextView;

    private TextView vTextView;

    public MplugWidgetView(Context context) {
        super(context);
    }

    public MplugWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MplugWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MplugWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Runs on every updateView call, so the views are looked up again and the click listener is
     * replaced rather than added twice.
     */
    private void initView() {
        titleTextView = (TextView) findViewById(R.id.name);
        statusCheckBox = (CheckBox) findViewById(R.id.statusCheckBox);
        pTextView = (TextView) findViewById(R.id.PTextView);
        vTextView = (TextView) findViewById(R.id.VTextView);
        statusCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the state the checkbox has just switched to.
                setPlugOn(statusCheckBox.isChecked());
            }
        });
    }

    @Override
    public void updateView() {
        initView();
        if (!TextUtils.isEmpty(name)) {
            titleTextView.setText(name);
        }
        // An offline plug cannot be toggled, and it is shown as off.
        statusCheckBox.setEnabled(online);
        ImageView icon = (ImageView) findViewById(R.id.iconImageView);
        icon.setImageResource(DeviceUtil.getDeviceIcon(model, online));
        if (!online) {
            statusCheckBox.setChecked(online);
        } else {
            // Reads the plug's row matching this jid from the provider. If no row exists, the
            // checkbox and texts keep their previous values.
            Cursor c = getContext().getContentResolver().query(PlugMetaData.CONTENT_URI, null, "jid=?", new String[] {jid}, null);
            if (c.moveToFirst()) {
                boolean on = c.getInt(c.getColumnIndex("_on")) == 1;
                statusCheckBox.setChecked(on);
                int p, v;
                if (on) {
                    p = c.getInt(c.getColumnIndex("P"));
                    v = c.getInt(c.getColumnIndex("V"));
                    pTextView.setText("P : " + p + " W");
                    // V is stored in thousandths, so a stored 230000 shows as "230.0 V". P is
                    // shown as whole watts.
                    vTextView.setText("V : " + v / 1000f + " V");
                } else {
                    pTextView.setText("P : 0 W");
                    vTextView.setText("V : 0 V");
                }
            }
            // The cursor is closed whether or not a row was found.
            c.close();
        }
    }

    /**
     * Builds a new PlugService for each click from the jid and connection, sets the desired state,
     * then calls update.
     */
    private void setPlugOn(boolean on) {
        PlugService plugService = new PlugService(jid, connection);
        plugService.setOn(on);
        plugService.update();
    }

}
