/*
 * Displays the complaint form with a navigation-bar button labelled by a hard-coded string.
 * Pressing it only closes the screen, after the base class has handled the click.
 */
package com.dortevex.life.property;

import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class ComplaintActivity extends NavigationBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_complaint);
        setRightButtonText("投诉");
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        finish();
    }
}
