/*
 * Edits the duress alarm message. The caller's "message" extra prefills the field, and OK returns
 * the edited text under the same key.
 */
package com.dortevex.life.doorlock;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;

public class DoorlockIntimidationAlarmMessageActivity extends DeviceActivity {

    private TextView mMessageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimidation_alarm_message);
        setRightButtonText(android.R.string.ok);
        mMessageTextView = (TextView) findViewById(R.id.messageEditText);
        String message = getIntent().getStringExtra("message");
        mMessageTextView.setText(message);
    }

    @Override
    protected void onRightButtonClick(View v) {
        // An empty message sets no result, so the caller receives RESULT_CANCELED and keeps its
        // previous text; there is no way to clear the message from here.
        if (!TextUtils.isEmpty(mMessageTextView.getText())) {
            Intent intent = new Intent();
            intent.putExtra("message", mMessageTextView.getText());
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
