/*
 * Reads the SSID of the current Wi-Fi connection, asking the system on each call rather than using
 * the info cached at construction.
 */
package com.rallaria.linkbell.sdk.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

@SuppressWarnings("deprecation")
public class WifiHelper {

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
    }

    public String getSsid() {
        String ssid = null;

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null) {
            // Android may return the SSID wrapped in double quotes.
            ssid = connectionInfo.getSSID();
        }

        return ssid;
    }
}
