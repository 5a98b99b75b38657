/*
 * Collects the Wi-Fi network and password that a device should join and passes them on. onResume
 * reads the phone's current Wi-Fi info: without it, a dialog closes the screen; with it, the
 * network name comes from ssid() and the password from the one last saved in User. onNextStepClick
 * checks both values, saves the password and forwards the launching intent with SSID, BSSID and
 * password. It goes to ConfigDeviceActivity when the intent carries a device access point name and
 * to DeviceSearchActivity otherwise. Tapping the tip area shows a help page in a WebView dialog.
 */
package com.dortevex.life.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceSearchActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;

public class ConfigWiFiActivity extends NavigationBarActivity {
	/**
	 * Refreshed on every onResume, and its BSSID is sent on to the next screen.
	 */
	private WifiInfo mWifiInfo;
	
	private TextView mWiFiText;
	private TextView mPasswordText;
	private User mUser;
	private LinearLayout mAddTipLinearLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_wifi);

		// Holds the saved password, and in the access-point case also the network name that ssid()
		// reads.
		mUser = User.get(this);
		mWiFiText = (TextView) findViewById(R.id.wifiEditText);
        mPasswordText = (TextView) findViewById(R.id.passwordEditText);
        mAddTipLinearLayout = (LinearLayout) findViewById(R.id.addTipLinearLayout);
        mAddTipLinearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTip();
			}
		});
}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reading in onResume means every return to this screen re-reads the current connection
		// and the saved values.
		mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
		if(mWifiInfo == null) {
			new AlertDialog.Builder(this).setMessage(R.string.config_wifi_name_error)
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog,int which) { 
				           // With no current Wi-Fi there is nothing to configure, so OK closes the
				           // screen.
				           finish();
				        }
	        		})
	        		.show();
		} else {
			mWiFiText.setText(ssid());
			mPasswordText.setText(mUser.getString("com.dortevex.EXTRA_PASSWORD"));
		}
	}

	public void onNextStepClick(View v) {
		String password = mPasswordText.getText().toString();
		// An empty password blocks the next step with a hint toast.
		if(password == null || password.equalsIgnoreCase("")) {
			Toast.makeText(getApplication(), R.string.wifi_password_hint, Toast.LENGTH_SHORT).show();
			return;
		}
		// Guards against a missing network name from either source used by ssid().
		if (ssid() == null) {
			Toast.makeText(getApplication(), R.string.config_wifi_name_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		mUser.setString("com.dortevex.EXTRA_PASSWORD", password);
		Intent i = getIntent();
		// Reusing the intent keeps the access point extra for ConfigDeviceActivity. The presence
		// of that extra also decides which screen comes next.
		i.setClass(this, i.hasExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID") ? ConfigDeviceActivity.class : DeviceSearchActivity.class);
		i.putExtra("com.dortevex.EXTRA_SSID", ssid());
		// The BSSID always comes from the phone's current connection, even when the SSID was taken
		// from User.
		i.putExtra("com.dortevex.EXTRA_BSSID", mWifiInfo.getBSSID());
		i.putExtra("com.dortevex.EXTRA_PASSWORD", password);
		startActivity(i);
		finish();
	}
	
	// On the device's access point (from ConfigConnectDeviceActivity) the Wi-Fi to give it is the one it saved
	private String ssid() {
		// In that case the phone's current SSID would name the device's own access point, not the
		// network to hand over.
		return getIntent().hasExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID") ? mUser.getString("com.dortevex.EXTRA_SSID") : WiFiUtil.getWifiSSID(mWifiInfo);
	}

	private void showTip() {
		View tipView = LayoutInflater.from(this).inflate(R.layout.layout_add_tip, null);
		WebView tipWebView = (WebView) tipView.findViewById(R.id.webview);
		// Session cookies and the WebView cache are cleared before loading, so the help page is
		// fetched fresh each time the tip opens.
		CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(this);
		cookieSyncMngr.startSync();
		CookieManager cookieManager=CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		tipWebView.clearCache(true);
		// JavaScript is turned on for the help page.
		tipWebView.getSettings().setJavaScriptEnabled(true);
		tipWebView.loadUrl("http://help.example/bluetooth/wifitip");
		new AlertDialog.Builder(this).setTitle(R.string.bluetooth_add_tip).setView(tipView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}
}
