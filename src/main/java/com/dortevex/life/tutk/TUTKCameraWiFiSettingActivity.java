/*
 * Collects the Wi-Fi network name and password to give to the camera during setup. Fields are
 * filled from values saved for the user, with the name falling back to the phone's current
 * network. When the user continues, the values are saved and, if the phone is joined to the
 * device's access point, the setup screen opens. mFieldsLoaded and the two loaded fields decide
 * when onResume may overwrite what the user typed.
 */
package com.dortevex.life.tutk;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.config.WiFiListActivity;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;

public class TUTKCameraWiFiSettingActivity extends NavigationBarActivity {
	private User mUser;
	private TextView mWiFiText;
	private TextView mPasswordText;
	private boolean mFieldsLoaded;
	private String mLoadedSsid;
	private String mLoadedPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_wifi);
		mUser = User.get(this);
		
		mWiFiText = (TextView) findViewById(R.id.wifiEditText);
		mPasswordText = (TextView) findViewById(R.id.passwordEditText);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String ssid = mUser.getString("com.dortevex.EXTRA_SSID");
		// Fields are filled on the first resume and again only when the stored value has changed,
		// so text typed in the meantime is kept.
		if(!mFieldsLoaded || !TextUtils.equals(ssid, mLoadedSsid)) {
			// This records the stored value, not the fallback that is shown, so the next resume
			// compares against storage.
			mLoadedSsid = ssid;
			// With nothing stored, the phone's current network is shown. It is left blank when it
			// matches the device's own access point, ignoring case.
			if(ssid == null) {
				ssid = WiFiUtil.getCurrentWiFiSSID(this);
				if(ssid != null && ssid.equalsIgnoreCase(getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID"))) {
					ssid = null;
				}
			}
			mWiFiText.setText(ssid);
		}
		String password = mUser.getString("com.dortevex.EXTRA_PASSWORD");
		if(!mFieldsLoaded || !TextUtils.equals(password, mLoadedPassword)) {
			mLoadedPassword = password;
			mPasswordText.setText(password);
		}
		mFieldsLoaded = true;
	}

	public void onNextStepClick(View view) {
		String ssid = mWiFiText.getText().toString();
		// An empty name stops here with an error dialog and nothing is saved.
		if(TextUtils.isEmpty(ssid)) {
			new AlertDialog.Builder(this).setMessage(R.string.config_wifi_name_error)
				.setPositiveButton(android.R.string.ok, null).show();
		} else {
			String password = mPasswordText.getText().toString();
			mUser.setString("com.dortevex.EXTRA_SSID", ssid);
			mUser.setString("com.dortevex.EXTRA_PASSWORD", password);
			// The step continues only while the phone is joined to the device's access point. The
			// incoming intent is reused so its extras, including that access point name, reach
			// TUTKConfigDeviceActivity, and finish removes this screen from the back stack.
			if(WiFiUtil.isCurrentConnectWiFi(this, getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID"))) {
				Intent intent = getIntent();
				intent.setClass(this, TUTKConfigDeviceActivity.class);
				intent.putExtra("com.dortevex.EXTRA_SSID", ssid);
				intent.putExtra("com.dortevex.EXTRA_PASSWORD", password);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(this, R.string.config_device_ap_not_connect, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public void wifiSelectedOnClick(View view) {
		// The network picked in the list is shown on return, even when it equals the stored one.
		mLoadedSsid = null;
		Intent intent = new Intent(this, WiFiListActivity.class);
		startActivity(intent);
	}

}
