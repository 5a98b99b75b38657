/*
 * Shows the repair screen with a navigation-bar button labelled by a hard-coded string. Pressing
 * it opens EditRepairActivity to fill in a new request and leaves this screen on the back stack.
 */
package com.dortevex.life.property;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class RepairActivity extends NavigationBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_repair);
        setRightButtonText("报修");
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        Intent it = new Intent(RepairActivity.this,EditRepairActivity.class);
        startActivity(it);
    }
}
