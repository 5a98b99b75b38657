/*
 * Collects the Wi-Fi network and password the device should join, then hands them to
 * AddDeviceStep2_2Activity. onResume fills the SSID field from the phone's current Wi-Fi
 * connection. If that SSID matches the one stored in the SAVED_WIFI_INFO preferences, it also
 * fills the stored password. The connect button rejects an empty SSID and the device's own hotspot
 * names, saves the pair to those preferences and starts the next step with FROM 0 and the
 * credentials. The skip button starts it with FROM 1 and only the UID, which onCreate reads from
 * the launching intent.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.DeviceDatabase;

public class AddDeviceStep2_1Activity extends BaseActivity {

    private Toolbar toolbar;
    private EditText ssidInput, passwordInput;
    private CheckBox hidePasswordCheck;
    private Button skipButton, connectButton;

    /**
     * Read from the UID extra in onCreate; the connect path expects it to contain '@'.
     */
    private String uid;
    private DeviceDatabase connectionHelper;

    /**
     * Asks ConnectivityManager for the TYPE_WIFI network info and returns true only when that
     * network reports itself connected.
     */
    public boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo.isConnected();
    }

    private View.OnClickListener connectClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == connectButton) {
                // An empty field means onResume found no connected Wi-Fi and the user typed no
                // name.
                if (ssidInput.getText().length() == 0) {
                    Toast.makeText(AddDeviceStep2_1Activity.this,
                            getString(R.string.add_device_step2_no_wifi_connected_alert),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The part before the first '@' names the device's own hotspot. Example:
                    // "ABC123@host" gives "ABC123", so the rejected names include "JDBell_ABC123"
                    // and "JDCamera_ABC123".
                    String p2pUid = uid.substring(0, uid.indexOf('@'));
                    String defaultSSID = GlobalConfig.APP_NAME + "_" + p2pUid;
                    String jdBellDefaultSSID = "JDBell_" + p2pUid;
                    String jdCameraDefaultSSID = "JDCamera_" + p2pUid;
                    // The SSID is trimmed before comparing and saving, unlike the password below.
                    String ssid = ssidInput.getText().toString().trim();
                    // An SSID equal to any of the three hotspot names means the phone is joined to
                    // the device rather than a router, so the user is warned and nothing is saved
                    // or started.
                    if (defaultSSID.equals(ssid) || jdBellDefaultSSID.equals(ssid) || jdCameraDefaultSSID.equals(ssid)) {
                        Toast.makeText(AddDeviceStep2_1Activity.this,
                                getString(R.string.add_device_step2_connect_to_router_alert),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The password is kept exactly as typed, so leading and trailing spaces are
                    // preserved when saving and sending.
                    String pwd = passwordInput.getText().toString();

                    // Save WIFI SSID and password
					SharedPreferences wifiSharedPerferences = AddDeviceStep2_1Activity.this
							.getSharedPreferences("SAVED_WIFI_INFO", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = wifiSharedPerferences.edit();
					editor.putString("SSID", ssid);
					editor.putString("PASSWORD", pwd);
					// commit writes synchronously, so the pair is stored before the next screen
					// starts and onResume finds it when the user comes back.
					editor.commit();

					Intent intent = new Intent(AddDeviceStep2_1Activity.this,
							AddDeviceStep2_2Activity.class);
					// FROM 0 marks the path that carries Wi-Fi credentials; the username and
					// password extras are the fixed value admin.
					intent.putExtra("FROM", 0);
					intent.putExtra("UID", uid);
					intent.putExtra("WIFI_SSID", ssid);
					intent.putExtra("WIFI_PWD", pwd);
					intent.putExtra("USERNAME", "admin");
					intent.putExtra("PASSWORD", "admin");
					startActivity(intent);
                }
            } else if (v == skipButton) {
                // Skipping the Wi-Fi set-up goes on as the scan's skip does: password only.
                Intent intent = new Intent(AddDeviceStep2_1Activity.this, AddDeviceStep2_2Activity.class);
                intent.putExtra("FROM", 1);
                intent.putExtra("UID", uid);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_device_step2_1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ssidInput = (EditText) findViewById(R.id.et_wifi_ssid);
        passwordInput = (EditText) findViewById(R.id.et_wifi_password);
        hidePasswordCheck = (CheckBox) findViewById(R.id.cb_hide_wifi_password);
        skipButton = (Button) findViewById(R.id.btn_add_device_step2_skip);
        connectButton = (Button) findViewById(R.id.btn_add_device_step2_connect_to_wifi);

        toolbar.setTitle(R.string.add_device_step2_title);
        setSupportActionBar(toolbar);
        // Display back
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        skipButton.setOnClickListener(connectClickListener);
        connectButton.setOnClickListener(connectClickListener);

        // Set in onCreate, before any click can reach the listener that reads it.
        uid = getIntent().getStringExtra("UID");

        connectionHelper = new DeviceDatabase(AddDeviceStep2_1Activity.this);

        // The listener runs on each change of the checkbox, so the password field looks as set in
        // the layout until the box is first toggled.
        hidePasswordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked hides the password. Unchecked sets the visible-password variation
                // together with TYPE_CLASS_TEXT.
                if (isChecked) {
                    // setInputType replaces the whole type, so the text class is passed together
                    // with each variation.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database helper is closed here and the reference dropped once the screen is
        // destroyed.
        if (connectionHelper != null) {
            connectionHelper.close();
            connectionHelper = null;
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, so the fields follow the Wi-Fi network the phone is
        // joined to now.
        super.onResume();

        // Retrieve connected WIFI SSID
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = null;
        // The SSID is read only when Wi-Fi is enabled and connected; otherwise the field is
        // cleared, so the connect check rejects it.
        if (wifiInfo != null && wifiManager.isWifiEnabled() && isWifiConnected(this)) {
            // Android reports the SSID wrapped in double quotes; removing them gives the plain
            // name that the hotspot and saved-SSID comparisons use. Example: "\"Home\"" becomes
            // Home.
            ssid = wifiInfo.getSSID().replace("\"", "");
            if (ssid != null) {
                ssidInput.setText(ssid);
            } else {
                ssidInput.setText("");
            }
        } else {
            ssidInput.setText("");
            ssid = null;
        }

        // Retrieve the password of the specified wifi
		SharedPreferences wifiSharedPerferences = getSharedPreferences("SAVED_WIFI_INFO",
				Context.MODE_PRIVATE);
		String savedWifiSsid = wifiSharedPerferences.getString("SSID", "");
		String savedWifiPassword = wifiSharedPerferences.getString("PASSWORD", "");
		// The saved password is filled in only for the same network; for a different network or
		// none, the password field keeps its current text.
		if (ssid != null && ssid.equals(savedWifiSsid)) {
			if (savedWifiPassword != null) {
				passwordInput.setText(savedWifiPassword);
			}
		}

        // Warns when no SSID could be filled in.
        if (ssidInput.getText().length() == 0) {
            Toast.makeText(this, getString(R.string.add_device_step2_no_wifi_connected_alert),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
