/*
 * Keeps the device setup from MainDeviceActivity, then replaces its content with the about layout.
 */
package com.dortevex.life.tutk;

import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.device.MainDeviceActivity;

public class TUTKPlayerActivity extends MainDeviceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}

}
