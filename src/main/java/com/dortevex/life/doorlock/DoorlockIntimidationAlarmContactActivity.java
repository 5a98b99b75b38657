/*
 * Asks for one phone number and returns it to the caller under "phone" with a "+86-" prefix; for
 * example, input 12345 returns "+86-12345". An empty field finishes without setting a result, so
 * the caller receives RESULT_CANCELED and adds nothing.
 */
package com.dortevex.life.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

public class DoorlockIntimidationAlarmContactActivity extends DeviceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimidation_alarm_contact);
        setRightButtonText(android.R.string.ok);
    }

    @Override
    protected void onRightButtonClick(View v) {
        TextView textView = (TextView) findViewById(R.id.phoneEditText);
        if (!TextUtils.isEmpty(textView.getText())) {
            Intent intent = new Intent();
            intent.putExtra("phone", "+86-" + textView.getText());
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
