/*
 * Checks that the phone has joined the device's own Wi-Fi access point before the add-device flow
 * continues. onCreate reads the UID, Wi-Fi credentials and password from the intent and builds the
 * expected network name from the part of the UID before "@". The next button compares the
 * connected SSID with that name and two fixed-prefix variants. On a match it starts
 * AddDeviceStep2_4Activity with NET_CONFIG true; otherwise it shows an alert. A second clickable
 * row opens the system Wi-Fi settings so the user can switch networks and come back.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallaria.linkbell.sdk.BrandConfig;
import com.rallaria.linkbell.sdk.GlobalConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.AlertHelper;

public class AddDeviceStep2_3Activity extends BaseActivity {
    private Toolbar toolbar;
    private LinearLayout openWifiLayout;
    private Button nextButton;
    private ImageView demoImage;
    private TextView connectPrompt;
    private ImageView appIcon;

    private String uid;
    private String wifiSsid;
    private String wifiPwd;
    private String expectedSsid;
    private String password;

    /**
     * Shared by the next button and the Wi-Fi settings row; the identity of the clicked view
     * decides which action runs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == nextButton) {
                // The connection is read again on each press, so a network switch made in the
                // settings screen is seen on return.
                WifiManager wifiManager = (WifiManager) getSystemService(AddDeviceStep2_3Activity.this.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String currentSsid = null;
                if (wifiInfo != null) {
                    // The platform usually reports the SSID wrapped in double quote marks, so a
                    // network named Home_5 arrives with quotes around it; removing every quote
                    // character leaves Home_5 for the comparison.
                    currentSsid = wifiInfo.getSSID().replace("\"", "");
                }
                // Both alternative names use the same UID prefix as expectedSsid, so the UID must
                // contain "@", otherwise indexOf gives -1 and substring throws.
                String bellSsid = "JDBell_" + uid.substring(0, uid.indexOf("@"));
                String cameraSsid = "JDCamera_" + uid.substring(0, uid.indexOf("@"));
                // A match with any of the three names counts as connected, and each comparison is
                // exact and case-sensitive.
                if (currentSsid.equals(expectedSsid) || currentSsid.equals(bellSsid) || currentSsid.equals(cameraSsid)) {
                    Intent intent = new Intent(AddDeviceStep2_3Activity.this, AddDeviceStep2_4Activity.class);
                    intent.putExtra("UID", uid);
                    intent.putExtra("USERNAME", "admin");
                    intent.putExtra("PASSWORD", password);
                    intent.putExtra("WIFI_SSID", wifiSsid.trim());
                    intent.putExtra("WIFI_PWD", wifiPwd.trim());
                    // True here, while the password screen sends false on its direct path to the
                    // same step.
                    intent.putExtra("NET_CONFIG", true);
                    startActivity(intent);
                } else {
                    AlertHelper.showAlert(AddDeviceStep2_3Activity.this, String.format(getString(R.string.add_device_step2_connect_to_linkbell_alert), BrandConfig.displayName));
                }
            } else if (view == openWifiLayout) {
                // Opens the settings screen by its action string; this activity stays on the
                // stack, so back returns the user here to press next.
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step2_3);

        toolbar = findViewById(R.id.toolbar);
        openWifiLayout = findViewById(R.id.layout_add_device_step2_4_open_wifi_setting);
        nextButton = findViewById(R.id.btn_add_device_step2_3_next);
        demoImage = findViewById(R.id.iv_add_device_step2_3_ap_demo);
        connectPrompt = findViewById(R.id.tv_add_device_step2_connect_to_ap_promopt2);
        appIcon = findViewById(R.id.iv_add_device_step2_3_app_icon);

        // For the camera brand, the app icon is hidden and a different demo image is set below;
        // other brands keep the layout defaults.
        if (BrandConfig.brand.equals(BrandConfig.jdCameraBrand)) {
            appIcon.setVisibility(View.GONE);
        }

        connectPrompt.setText(String.format(getString(R.string.add_device_step2_connect_to_ap_promopt2), BrandConfig.displayName));
        toolbar.setTitle(String.format(getString(R.string.add_device_step2_connect_to_linkbell_title), BrandConfig.displayName));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (BrandConfig.brand.equals(BrandConfig.jdCameraBrand)) {
            demoImage.setImageResource(R.drawable.device_ap_demo_jd);
        }

        uid = getIntent().getStringExtra("UID");
        wifiSsid = getIntent().getStringExtra("WIFI_SSID");
        wifiPwd = getIntent().getStringExtra("WIFI_PWD");
        password = getIntent().getStringExtra("PASSWORD");
        // Example: for uid "A1B2@host" the text before "@" is "A1B2", so the expected SSID is the
        // app name constant followed by "_A1B2".
        expectedSsid = GlobalConfig.APP_NAME + "_" + uid.substring(0, uid.indexOf("@"));

        nextButton.setOnClickListener(clickListener);
        openWifiLayout.setOnClickListener(clickListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this step; the item is still passed to the superclass, whose
        // result is returned.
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
    protected void onResume() {
        super.onResume();
    }
}
