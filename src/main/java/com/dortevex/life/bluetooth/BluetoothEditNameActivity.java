/*
 * Lets the user rename one Bluetooth device: the base activity supplies mDevice, onCreate fills
 * the text field with its current name, and the action bar's right button checks the new name,
 * writes it through the content resolver and goes back.
 */
package com.dortevex.life.bluetooth;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceMetaData;

/**
 * Renames the Bluetooth device row given by EXTRA_ID. The name is kept in the app's table only.
 */
public class BluetoothEditNameActivity extends BluetoothDeviceActivity {

    private EditText mNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no device the screen sets no layout, so mNameEditText stays null.
        if (mDevice == null) {
            return;
        }
        setContentView(R.layout.activity_edit_name);
        setRightButtonText(R.string.action_done);
        mNameEditText = (EditText) findViewById(R.id.name);
        mNameEditText.setText(mDevice.getName());
    }

    @Override
    protected void onRightButtonClick(View v) {
        String name = mNameEditText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this, R.string.add_device_name_null, Toast.LENGTH_LONG).show();
            return;
        }
        // An unchanged name skips the write, so no update reaches the provider and the screen just
        // closes.
        if (!name.equals(mDevice.getName())) {
            ContentValues values = new ContentValues();
            values.put(DeviceMetaData.NAME, name);
            // The row Uri carries the device id, so no selection or arguments are passed.
            getContentResolver().update(ContentUris.withAppendedId(DeviceMetaData.CONTENT_BLUETOOTH_URI, mDevice.getId()), values, null, null);
        }
        onBackPressed();
    }
}
