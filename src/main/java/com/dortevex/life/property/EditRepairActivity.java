/*
 * Shows the repair-request editing form. The navigation bar's right button, labelled from the done
 * string resource, closes the screen after the base class has handled the click.
 */
package com.dortevex.life.property;

import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class EditRepairActivity extends NavigationBarActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonText(R.string.action_done);
        setContentView(R.layout.activity_property_edit_repair);
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        finish();
    }
}
