/*
 * Second add-device step: the user switches the phone onto the device's own access point, and the
 * screen checks that this happened. onCreate reads the home network's SSID, BSSID and password
 * from step 01. On Next it reads the current connection again. It accepts the connection only when
 * the SSID text before the first underscore starts with "JD", then starts step 03 with the
 * home-network values and the access point's SSID. A tip panel opens a dialog that shows a help
 * web page.
 */
package com.dortevex.life.device;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dortevex.life.R;
import com.dortevex.life.activity.MyApplication;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.util.WiFiUtil;

public class AddDeviceStep02Activity extends NavigationBarActivity implements View.OnClickListener {

    private LinearLayout mWifiLinearLayout;
    private LinearLayout mAddTipLinearLayout;
    private Button mNextButton;

    private String mSSID;
    private String mBssid;
    private String mPassword;
    private WifiInfo mWifiInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device_step02);
        // Joins the same shared activity list that step 01 fills and clears.
        MyApplication.mListActivity.add(this);

        mWifiLinearLayout = (LinearLayout) findViewById(R.id.open_wifi_setting);
        mNextButton = (Button) findViewById(R.id.btn_add_device_next);

        mAddTipLinearLayout = (LinearLayout) findViewById(R.id.addTipLinearLayout);

        mWifiLinearLayout.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        mSSID = getIntent().getStringExtra("com.dortevex.EXTRA_SSID");
        mBssid = getIntent().getStringExtra("com.dortevex.EXTRA_BSSID");
        // These three values describe the home network chosen in step 01, not the network the
        // phone will be on when Next is pressed.
        mPassword = getIntent().getStringExtra("com.dortevex.EXTRA_PASSWORD");

        mAddTipLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTip();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Next handler reads the connection again itself, so this cached value does not decide
        // whether the step can go on.
        mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyApplication.mListActivity.remove(AddDeviceStep02Activity.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_wifi_setting: {
                // Opens the system Wi-Fi settings by action string; the user joins the device's
                // access point there and returns to press Next.
                Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(intent);
                break;
            }
            case R.id.btn_add_device_next:
                // Read at click time so that a network switch made after onResume is seen.
                mWifiInfo = WiFiUtil.getCurrentWiFiInfo(this);
                if (mWifiInfo == null) {
                    Toast.makeText(getApplication(), R.string.add_device_connect_to_first, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                String apssid = WiFiUtil.getWifiSSID(mWifiInfo);
                // A null SSID is treated the same as having no connection.
                if (apssid == null) {
                    Toast.makeText(getApplication(), R.string.add_device_connect_to_first, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                //是否配置软件模块
                String[] apssids = apssid.split("_");
                // Only the part before the first underscore is checked. Example: "JD_A1B2" gives
                // "JD" and passes; "JDX", with no underscore, gives "JDX" and passes; "Home_5G"
                // gives "Home" and fails. All three failure cases show the same toast.
                if (!apssids[0].startsWith("JD")) {
                    Toast.makeText(
                            getApplication(),
                            R.string.add_device_connect_to_first,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // A fresh intent, unlike step 01, so only the extras put below reach step 03.
                Intent it = new Intent(this, AddDeviceStep03Activity.class);
                it.putExtra("com.dortevex.EXTRA_SSID", mSSID);
                it.putExtra("com.dortevex.EXTRA_BSSID", mBssid);
                it.putExtra("com.dortevex.EXTRA_PASSWORD", mPassword);
                // The access point SSID is the phone's current network; EXTRA_SSID above is still
                // the home network from step 01.
                it.putExtra("com.dortevex.EXTRA_AP_SSID", apssid);
                it.putExtra("com.dortevex.EXTRA_MODEL", getIntent().getStringExtra("com.dortevex.EXTRA_MODEL"));
                it.putExtra("com.dortevex.EXTRA_TYPE", getIntent().getStringExtra("com.dortevex.EXTRA_TYPE"));

                startActivity(it);

                break;
        }
    }

    private void showTip() {
        // Inflated with no parent because the dialog's setView below hosts the view.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_add_tip, null);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        // The cookie sync manager is created before CookieManager is used. Session cookies are
        // removed and the cache is cleared, so the help page loads without earlier session state
        // or cached copies.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().removeSessionCookie();//移除
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://help.example/bluetooth/aptip");

        new AlertDialog.Builder(this)
                .setTitle(R.string.bluetooth_add_tip)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
