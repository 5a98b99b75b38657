/*
 * Lets the user set a delayed on or off action for a device's light. onResume loads the current
 * delay through DelayService and shows it. The click handlers edit the time in minutes and pick an
 * action, and the right button sends both back; the cancel handler sends a time of 0. The time is
 * held in seconds and shown in minutes.
 */
package com.dortevex.life.light;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.iot.IoTService;

public class DelayActivity extends DeviceActivity {
    private int mDelayTime;
    private String mDelayAction;

    // resources are only available once the activity is attached, so filled in onCreate
    private String[] actionLabels;

    /**
     * Parallel to actionLabels: index 0 turns the light on and index 1 turns it off. The dialog's
     * which index picks from both arrays.
     */
    private final String[] actionValues = new String[]{
            "o=1",
            "o=0"
    };

    private TextView mTimeTextView;
    private TextView mActionTextView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionLabels = new String[]{
                getString(R.string.timer_light_on),
                getString(R.string.timer_light_off)
        };
        setContentView(R.layout.activity_delay);
        setRightButtonText(R.string.done);

        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mActionTextView = (TextView) findViewById(R.id.actionTextView);
        // This default shows until the load completes or the user picks another action.
        mDelayAction = actionValues[0];
        mActionTextView.setText(actionLabels[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DelayService delayService = new DelayService(mDevice.getJid());
        delayService.load(new IoTService.Callback() {
            @Override
            public void complete(IoTService response) {
                DelayService delayService = new DelayService(response);
                mDelayTime = delayService.getTime();
                mDelayAction = delayService.getAction();
                // A time of 0 shows as "--". Otherwise seconds are divided down to whole minutes,
                // so 330 shows "5".
                if (mDelayTime == 0) {
                    mTimeTextView.setText("--");
                }else {
                    mTimeTextView.setText(mDelayTime / 60 + "");
                }
                // Shows the label whose value matches the loaded action. An unknown or null action
                // falls back to the first entry, and mDelayAction is reset to match it.
                for (int i = 0; i < actionValues.length; i++) {
                    if (actionValues[i].equals(mDelayAction)) {
                        mActionTextView.setText(actionLabels[i]);
                        return;
                    }
                }
                mDelayAction = actionValues[0];
                mActionTextView.setText(actionLabels[0]);
            }

            // Load failures are ignored, leaving the defaults set in onCreate.
            @Override
            public void exception(Exception ex) {
            }
        });
    }

    public void onEditDelayTimeClick(View view) {
        final EditText editText = new EditText(this);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        editText.setLines(1);
        editText.setMaxWidth(4);
        // The field starts at the current time in minutes; for example, 600 seconds gives "10".
        editText.setText(mDelayTime / 60 + "");
        new AlertDialog.Builder(this)
                .setTitle(R.string.delay_time_out)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int time;
                        try {
                            // Text that is not an integer closes the dialog with no change to the
                            // time.
                            time = Integer.valueOf(editText.getText().toString());
                        }catch (Exception e) {
                            return;
                        }
                        // Stored in seconds, so an entry of 15 minutes becomes 900.
                        mDelayTime = time * 60;
                        mTimeTextView.setText(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onEditDelayActionClick(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.delay_title)
                .setItems(actionLabels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActionTextView.setText(actionLabels[which]);
                        mDelayAction = actionValues[which];
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onRightButtonClick(View v) {
        DelayService delayService = new DelayService(mDevice.getJid());
        delayService.setTime(mDelayTime);
        delayService.setAction(mDelayAction);
        delayService.update();
        onBackPressed();
    }

    public void onCancelDelayTaskClick(View view) {
        // Sends only a time of 0, with no action value, and then leaves the screen.
        DelayService delayService = new DelayService(mDevice.getJid());
        delayService.setTime(0);
        delayService.update();
        onBackPressed();
    }
}
