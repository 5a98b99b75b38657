/*
 * Runs the EZVIZ Wi-Fi configuration flow for a camera. onNextStepClick starts sending the network
 * name and password and a background mDNS search. It then swaps to a progress layout and arms the
 * timeout. onDeviceFound moves on once the camera reports it is on the platform. The timeout, that
 * success and onDestroy all end in stopConfig, and a non-null mSmartConfig marks a running
 * configuration.
 */
package com.dortevex.life.videogo;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.tutk.TUTKCameraSearchActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;

/**
 * Puts an EZVIZ camera in configuration mode on the phone's Wi-Fi: the network name and password
 * are sent by one-step configuration until the camera announces by mDNS that it is on the
 * platform, then the camera is added. The right button searches for TUTK cameras instead.
 */
public class VideogoWiFiConfigActivity extends NavigationBarActivity implements DeviceDiscoveryListener {
	/**
	 * 60 * 1000 = 60,000 ms.
	 */
	private static final long TIMEOUT = 60 * 1000;

	private User mUser;
	private TextView mWiFiText;
	private TextView mPasswordText;
	private TextView mMsgTextView;
	/**
	 * Non-null only while configuration runs; stopConfig clears it so late discovery callbacks are
	 * ignored.
	 */
	private VideogoSmartConfig mSmartConfig;
	private final Handler mHandler = new Handler();
	/**
	 * Fires only if no success arrives in time; it uses mMsgTextView, which exists once
	 * onNextStepClick has switched layouts.
	 */
	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			stopConfig();
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			mMsgTextView.setText(R.string.config_fail);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config_wifi);
		setRightButtonText(R.string.action_search);
		mUser = User.get(this);
		mWiFiText = (TextView) findViewById(R.id.wifiEditText);
		mPasswordText = (TextView) findViewById(R.id.passwordEditText);
		// A previously saved network name is preferred over the one the phone is on now.
		String ssid = mUser.getString("com.dortevex.EXTRA_SSID");
		mWiFiText.setText(ssid != null ? ssid : WiFiUtil.getCurrentWiFiSSID(this));
		mPasswordText.setText(mUser.getString("com.dortevex.EXTRA_PASSWORD"));
	}

	@Override
	protected void onRightButtonClick(View v) {
		startActivity(new Intent(this, TUTKCameraSearchActivity.class));
	}

	public void onNextStepClick(View view) {
		String ssid = mWiFiText.getText().toString();
		String password = mPasswordText.getText().toString();
		DhcpInfo dhcpInfo = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getDhcpInfo();
		mSmartConfig = new VideogoSmartConfig(this, dhcpInfo == null ? null : Formatter.formatIpAddress(dhcpInfo.netmask));
		// A nonzero result means configuration did not start; the field is cleared so stopConfig
		// and onDeviceFound see nothing running.
		if (mSmartConfig.startConfig(ssid, password) != 0) {
			mSmartConfig = null;
			new AlertDialog.Builder(this).setMessage(R.string.config_wifi_name_error)
					.setPositiveButton(android.R.string.ok, null).show();
			return;
		}
		// Saved only once configuration has started, so the form is prefilled next time.
		mUser.setString("com.dortevex.EXTRA_SSID", ssid);
		mUser.setString("com.dortevex.EXTRA_PASSWORD", password);
		mSmartConfig.setDeviceDiscoveryListener(this);
		// A local copy, because stopConfig may clear the field before the background task runs.
		final VideogoSmartConfig smartConfig = mSmartConfig;
		runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				smartConfig.startBonjour();
			}
		});
		// Replaces the form; mMsgTextView is looked up after this because the old views are gone.
		setContentView(R.layout.activity_config_device);
		mMsgTextView = (TextView) findViewById(R.id.message);
		mMsgTextView.setText(R.string.config_device_connect_wifi);
		mHandler.postDelayed(mTimeoutRunnable, TIMEOUT);
	}

	@Override
	public void onDeviceFound(final DeviceInfo info) {
		// The discovery callback may arrive on another thread, so the view work is posted to the
		// UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignores callbacks after stopConfig, and ones without a serial number.
				if (mSmartConfig == null || info.getSerialNo() == null) {
					return;
				}
				// WIFI state only updates the message; PLAT state stops everything and hands the
				// serial, model, a name and the caller's group to the add-device screen.
				if (info.getState() == DeviceInfo.DevceState.WIFI) {
					mMsgTextView.setText(R.string.config_device_connected_wifi);
				} else if (info.getState() == DeviceInfo.DevceState.PLAT) {
					stopConfig();
					Intent intent = new Intent(VideogoWiFiConfigActivity.this, VideogoAddDeviceActivity.class);
					intent.putExtra("com.dortevex.EXTRA_SERIAL_NO", info.getSerialNo());
					intent.putExtra("com.dortevex.EXTRA_MODEL", info.getType());
					intent.putExtra("com.dortevex.EXTRA_NAME", DeviceUtil.getDeviceName(info.getType()));
					intent.putExtra("com.dortevex.EXTRA_GROUP", getIntent().getStringExtra("com.dortevex.EXTRA_GROUP"));
					startActivity(intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onDeviceLost(DeviceInfo info) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timeout and stops configuration if the user leaves partway through; does
		// nothing more when already stopped.
		stopConfig();
	}

	/**
	 * Can run more than once: after the first call the field is null and only the timeout removal
	 * repeats.
	 */
	private void stopConfig() {
		mHandler.removeCallbacks(mTimeoutRunnable);
		final VideogoSmartConfig smartConfig = mSmartConfig;
		// Cleared before stopping, so onDeviceFound callbacks already queued see no running
		// configuration.
		mSmartConfig = null;
		if (smartConfig != null) {
			smartConfig.stopConfig();
			runOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					// stopBonjour runs off the UI thread, as startBonjour did.
					smartConfig.stopBonjour();
				}
			});
		}
	}
}
