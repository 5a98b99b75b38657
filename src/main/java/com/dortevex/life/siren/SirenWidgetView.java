/*
 * Widget for one siren that shows its name and a model-and-online icon. It also marks its status
 * image as selected only when the device is online and its stored row has alarm=1.
 */
package com.dortevex.life.siren;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class SirenWidgetView extends DeviceWidgetView {

    private TextView titleTextView;
    private ImageView statusCheckBox;

    public SirenWidgetView(Context context) {
        super(context);
    }

    public SirenWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public SirenWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SirenWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        // Views are looked up again on every updateView call, not once at construction.
        titleTextView = (TextView) findViewById(R.id.name);
        statusCheckBox = (ImageView) findViewById(R.id.statusCheckBox);
    }

    @Override
    public void updateView() {
        initView();
        titleTextView.setText(this.name);

        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(this.model, this.online));

        // If no row exists for this jid, the status image keeps its previous selected state.
        Cursor c = getContext().getContentResolver().query(SirenMedaData.CONTENT_URI, null, "jid=?", new String[]{this.jid}, null);
        if (c.moveToFirst()) {
            boolean alarm = c.getInt(c.getColumnIndex("alarm")) == 1 ? true : false;
            // An offline device is never shown as alarming, whatever its stored flag is.
            statusCheckBox.setSelected(this.online && alarm ? true : false);
        }
        c.close();
    }


}
