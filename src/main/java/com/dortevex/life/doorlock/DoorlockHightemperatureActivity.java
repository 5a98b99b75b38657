/*
 * Shows the high-temperature alarm layout with an add button in the navigation bar; pressing it
 * starts DoorlockHightemperatureAddActivity with a plain Intent that carries no extras.
 */
package com.dortevex.life.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

/**
 * High-temperature alarm screen of DoorlockSettingActivity; its add button opens
 * DoorlockHightemperatureAddActivity for the same lock.
 */
public class DoorlockHightemperatureActivity extends DeviceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hightemperature);
        // The right-hand bar button reads as add; its click lands in onRightButtonClick.
        setRightButtonText(R.string.action_add);
    }

    @Override
    protected void onRightButtonClick(View v) {
        startActivity(new Intent(this, DoorlockHightemperatureAddActivity.class));
    }
}
