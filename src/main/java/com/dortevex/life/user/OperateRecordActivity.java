/*
 * Operation record screen that only sets its layout on creation; it has no data loading or other
 * behaviour.
 */
package com.dortevex.life.user;

import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

/**
 * 操作记录
 */
public class OperateRecordActivity extends NavigationBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_record);
    }
}
