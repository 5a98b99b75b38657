/*
 * Moves the phone onto the device's access point, named by the SSID in the launch intent, before
 * Wi-Fi setup. Three paths lead to startWiFiSetting: onResume when the phone is already on that
 * SSID, the connect button, and the receiver once the supplicant reaches COMPLETED on it.
 * startWiFiSetting then forwards the same intent, with all its extras, to ConfigWiFiActivity and
 * finishes. mFlag makes sure only the first of these paths launches it.
 */
package com.dortevex.life.config;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.util.WiFiUtil;

public class ConfigConnectDeviceActivity extends NavigationBarActivity {

    private String mSSID;
    protected WifiManager mWifiManager;
    private boolean mFlag;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_connect);

        // The SSID extra must be present; equalsIgnoreCase on a null mSSID throws.
        mSSID = getIntent().getStringExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID");
        String ssid = WiFiUtil.getCurrentWiFiSSID(this);
        // When the phone is on some other network, that network's SSID is saved in the user
        // settings before the phone switches to the device AP.
        if (!mSSID.equalsIgnoreCase(ssid)) {
            User.get(this).setString("com.dortevex.EXTRA_SSID", ssid);
        }

        TextView nameTextView = (TextView) findViewById(R.id.nameTextView);
        nameTextView.setText(getIntent().getStringExtra("com.dortevex.EXTRA_NAME"));
        TextView apNameTextView = (TextView) findViewById(R.id.apNameTextView);
        apNameTextView.setText(mSSID);

        mWifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mWiFiReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers coming back from system settings already joined to the AP.
        if (WiFiUtil.isCurrentConnectWiFi(this, mSSID)) {
            startWiFiSetting();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWiFiReceiver);
    }

    public void connectDeviceAP(View view) {
        if (WiFiUtil.isCurrentConnectWiFi(this, mSSID)) {
            startWiFiSetting();
        } else {
            // Shown before the connection attempt and dismissed by the receiver once the link
            // completes.
            mProgressDialog = ProgressDialog.show(this, null, null, true);

            // Builds a configuration for the AP with a fixed passphrase and adds it; addNetwork
            // gives a network id for enableNetwork.
            WifiConfiguration config = WiFiUtil.getConfig(this, mSSID, "12345678");
            int netId = mWifiManager.addNetwork(config);
            boolean isConnectResult = mWifiManager.enableNetwork(netId, true);
            // If enabling the new id fails, the same config is applied with updateNetwork, enabled
            // again and followed by reassociate. Neither later result is checked, so the outcome
            // is seen only through the receiver.
            if(!isConnectResult){
                netId = mWifiManager.updateNetwork(config);
                mWifiManager.enableNetwork(netId, true);
                mWifiManager.reassociate();

            }
        }
    }

    public void startWiFiList(View view) {
        // Above API 10 (GINGERBREAD_MR1) it opens the general settings screen; API 10 and below
        // open the wireless settings screen.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
            startActivity(new Intent(Settings.ACTION_SETTINGS));
        }else{
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    public void startWiFiSetting() {
        if (!mFlag) {
            Intent intent = getIntent();
            // Reuses the launch intent so its extras reach ConfigWiFiActivity.
            intent.setClass(this, ConfigWiFiActivity.class);
            startActivity(intent);
            finish();
            // Set after the launch, so later calls from onResume or the receiver do nothing.
            mFlag = true;
        }
    }

    private BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The current SSID must be non-null here, because equals is called on it; unlike
            // onCreate, this match is case-sensitive.
            String ssid = WiFiUtil.getCurrentWiFiSSID(ConfigConnectDeviceActivity.this);
            if (ssid.equals(mSSID)) {
                WifiInfo info = mWifiManager.getConnectionInfo();
                // Only COMPLETED acts; other supplicant states on this SSID are ignored until a
                // later broadcast.
                switch (info.getSupplicantState()) {
                    case COMPLETED:
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        startWiFiSetting();
                        break;
                }
            }
        }
    };

}
