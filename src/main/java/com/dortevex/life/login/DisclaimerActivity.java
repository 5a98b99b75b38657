/*
 * Shows the disclaimer screen and, when the user accepts it, hands off to phone registration in
 * register mode and closes itself.
 */
package com.dortevex.life.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

public class DisclaimerActivity extends NavigationBarActivity {

    private boolean mRigester;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.login_disclaimer);
        setContentView(R.layout.activity_disclaimer);
        Intent intent = this.getIntent();
        // The extra defaults to true when the caller did not set it; the value is kept but
        // onOKClick does not read it.
        mRigester = intent.getBooleanExtra("com.dortevex.EXTRA_ACTION_REGISTER", true);
    }

    public void onOKClick(View v) {
        Intent intent = new Intent(this, RegisterPhoneActivity.class);
        // Always forwards register mode, whatever flag this screen received.
        intent.putExtra("com.dortevex.EXTRA_ACTION_REGISTER", true);
        startActivity(intent);
        // Finishing here means Back from the registration screen skips the disclaimer.
        finish();
    }
}
