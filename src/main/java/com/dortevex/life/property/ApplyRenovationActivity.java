/*
 * Shows the renovation application form with a done button in the navigation bar. Tapping that
 * button closes the screen and returns to whichever screen started it.
 */
package com.dortevex.life.property;

import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class ApplyRenovationActivity extends NavigationBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonText(R.string.action_done);
        setContentView(R.layout.activity_apply_renovation);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        finish();
    }
}
