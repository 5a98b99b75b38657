package com.dortevex.life.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class WiFiUtil {

	private static WifiManager wifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** The Wi-Fi connection, or null when the phone is not connected over Wi-Fi. */
	public static WifiInfo getCurrentWiFiInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
			return null;
		}
		return wifiManager(context).getConnectionInfo();
	}

	/** The SSID without quotes, or null when there is none. */
	public static String getWifiSSID(WifiInfo info) {
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || ssid.length() == 0 || ssid.equals(WifiManager.UNKNOWN_SSID)) {
			return null;
		}
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static String getCurrentWiFiSSID(Context context) {
		return getWifiSSID(getCurrentWiFiInfo(context));
	}

	/** Connected over Wi-Fi to ssid. */
	public static boolean isCurrentConnectWiFi(Context context, String ssid) {
		return ssid != null && ssid.equals(getCurrentWiFiSSID(context));
	}

	/** ssid is the network the Wi-Fi is on or joining, connected or not. */
	public static boolean isCurrentWiFi(Context context, String ssid) {
		return ssid != null && ssid.equals(getWifiSSID(wifiManager(context).getConnectionInfo()));
	}

	/** ssid is in the scan results; a new scan is asked for each call. */
	public static boolean hasWiFi(Context context, String ssid) {
		WifiManager wm = wifiManager(context);
		wm.startScan();
		List<ScanResult> results = wm.getScanResults();
		if (results != null) {
			for (ScanResult r : results) {
				if (r.SSID != null && r.SSID.equals(ssid)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isWifiEnabled(Context context) {
		return wifiManager(context).isWifiEnabled();
	}

	/**
	 * A WPA-PSK configuration for ssid, or an open one when pwd is null or empty. It carries the
	 * id of a saved network of that name, so updateNetwork can replace it.
	 */
	public static WifiConfiguration getConfig(Context context, String ssid, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		List<WifiConfiguration> saved = wifiManager(context).getConfiguredNetworks();
		if (saved != null) {
			for (WifiConfiguration c : saved) {
				if (config.SSID.equals(c.SSID)) {
					config.networkId = c.networkId;
					break;
				}
			}
		}
		if (pwd == null || pwd.length() == 0) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
