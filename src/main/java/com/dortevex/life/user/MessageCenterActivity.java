/*
 * Message center screen that only sets its layout on creation; it has no data loading or other
 * behaviour.
 */
package com.dortevex.life.user;

import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

/**
 * 信息中心
 */
public class MessageCenterActivity extends NavigationBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
    }
}
