// Stand-in for the maker's firmware-update (OTA) client library (com.norvevia.ota), whose source and
// server protocol are not available. Written from its caller (DoorBellInfoActivity). It speaks this
// protocol to the OTA server stand-in:
//   GET http://<host>:<port>/otaversion?suffix=<s>&devtype=<t>&uid=<u>
//   -> HTTP status = state (200 = a firmware is known), body JSON {"version":..,"md5":..,"size":..}
// The firmware itself is fetched by the device from https://<host>/downloadbinfile?<code>, where
// <code> is what getDownloadBinFileCode returns.
package com.norvevia.ota;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class OTAContext {
	private boolean debug;

	public void debugMessage(boolean enabled) {
		debug = enabled;
	}

	/**
	 * Null when the server cannot be reached or answers something unreadable.
	 */
	public VersionInfo getVersionInfo(String host, int port, String suffix, String devType, String uid) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL("http://" + host + ":" + port + "/otaversion?" + query(suffix, devType, uid, null));
			if (debug) {
				Log.d("OTAContext", "GET " + url);
			}
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			VersionInfo info = new VersionInfo();
			info.state = connection.getResponseCode();
			if (info.state == 200) {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0; ) {
					body.write(buf, 0, n);
				}
				in.close();
				JSONObject json = new JSONObject(body.toString("UTF-8"));
				info.version = json.getString("version");
				info.md5 = json.getString("md5");
				info.size = json.getString("size");
			}
			return info;
		} catch (Exception e) {
			if (debug) {
				Log.e("OTAContext", "version request fail: " + e);
			}
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The query of the firmware download address; null when an argument is missing.
	 */
	public String getDownloadBinFileCode(String suffix, String devType, String uid, String newVersion) {
		if (suffix == null || devType == null || uid == null || newVersion == null) {
			return null;
		}
		try {
			return query(suffix, devType, uid, newVersion);
		} catch (Exception e) {
			return null;
		}
	}

	private static String query(String suffix, String devType, String uid, String version) throws Exception {
		String q = "suffix=" + URLEncoder.encode(suffix, "UTF-8") + "&devtype=" + URLEncoder.encode(devType, "UTF-8")
				+ "&uid=" + URLEncoder.encode(uid, "UTF-8");
		return version == null ? q : q + "&version=" + URLEncoder.encode(version, "UTF-8");
	}

	public static class VersionInfo {
		private int state;
		private String version;
		private String md5;
		private String size;

		public int getState() {
			return state;
		}

		public String getVersion() {
			return version;
		}

		public String getMD5() {
			return md5;
		}

		public String getSize() {
			return size;
		}

		@Override
		public String toString() {
			return "state=" + state + ", version=" + version + ", md5=" + md5 + ", size=" + size;
		}
	}
}
