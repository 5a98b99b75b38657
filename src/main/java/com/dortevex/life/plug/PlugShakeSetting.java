/*
 * Shows a checkbox bound to the user's boolean setting stored under SHAKE_OPEN and writes each
 * change back immediately.
 */
package com.dortevex.life.plug;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceActivity;
import com.dortevex.life.user.User;

/**
 * 摇一摇设置
 */
public class PlugShakeSetting extends DeviceActivity{

    /**
     * The key under which the shake setting is stored in the user's settings.
     */
    public static final String SHAKE_OPEN = "shake_open";

    User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plug_shake_setting);

        mUser = User.get(this);

        CheckBox switchShake = (CheckBox) findViewById(R.id.switchShake);
        // The checkbox starts from the stored value, so the screen reflects what was saved last
        // time.
        switchShake.setChecked(mUser.getBoolean(SHAKE_OPEN));
        switchShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves on every toggle; there is no separate save step.
                mUser.setBoolean(SHAKE_OPEN, isChecked);
            }
        });
    }
}
