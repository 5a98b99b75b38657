/*
 * Draws a gas detector's widget with its name, an icon chosen by model and online state, and a
 * status mark.
 */
package com.dortevex.life.gasdetector;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.device.DeviceWidgetView;

public class GasWidgetView extends DeviceWidgetView {
    private ImageView statusCheckBox;
    private TextView titleTextView;

    public GasWidgetView(Context context) {
        super(context);
    }

    public GasWidgetView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public GasWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GasWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.name);
        statusCheckBox = (ImageView) findViewById(R.id.statusCheckBox);
    }

    @Override
    public void updateView() {
        // The child views are looked up on each update, not in a constructor, so none of the four
        // constructors has to find them.
        initView();
        titleTextView.setText(name);

        ImageView imageView = (ImageView) findViewById(R.id.iconImageView);
        imageView.setImageResource(DeviceUtil.getDeviceIcon(model, online));
        Cursor c = getContext().getContentResolver().query(GasMedaData.CONTENT_URI, null, GasMedaData.JID + "=?", new String[]{jid}, null);
        // The mark is selected only when the device is online and its row has alarm 1; with no row
        // for this jid the mark keeps its previous selection.
        if (c.moveToFirst()) {
            boolean alarm = c.getInt(c.getColumnIndex(GasMedaData.ALARM)) == 1;
            statusCheckBox.setSelected(online && alarm ? true : false);
        }
        c.close();
    }

}
