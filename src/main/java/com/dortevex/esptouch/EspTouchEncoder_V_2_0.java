package com.dortevex.esptouch;

import java.net.InetAddress;
import java.nio.charset.Charset;

/**
 * Encodes the Wi-Fi settings as UDP packet lengths: a guide 1000..1003, then per payload byte an
 * index length (40 + index) and a value length (300 + byte). Payload: ssid length, password length,
 * hidden flag, the phone's IPv4 address, password, ssid, gateway BSSID (when given).
 */
public class EspTouchEncoder_V_2_0 {
	private final byte[] mPayload;

	public EspTouchEncoder_V_2_0(String ssid, String bssid, String pwd, boolean hidden, InetAddress local) {
		Charset utf8 = Charset.forName("UTF-8");
		byte[] ssidBytes = String.valueOf(ssid).getBytes(utf8);
		byte[] pwdBytes = String.valueOf(pwd).getBytes(utf8);
		String mac = bssid == null ? "" : bssid.replace(":", "");
		byte[] ip = local.getAddress();
		mPayload = new byte[3 + ip.length + pwdBytes.length + ssidBytes.length + mac.length() / 2];
		mPayload[0] = (byte) ssidBytes.length;
		mPayload[1] = (byte) pwdBytes.length;
		mPayload[2] = (byte) (hidden ? 1 : 0);
		System.arraycopy(ip, 0, mPayload, 3, ip.length);
		System.arraycopy(pwdBytes, 0, mPayload, 3 + ip.length, pwdBytes.length);
		System.arraycopy(ssidBytes, 0, mPayload, 3 + ip.length + pwdBytes.length, ssidBytes.length);
		for (int i = 0; i < mac.length() / 2; i++) {
			mPayload[mPayload.length - mac.length() / 2 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		}
	}

	public int[] getEncodedData() {
		int[] data = new int[4 + 2 * mPayload.length];
		for (int i = 0; i < 4; i++) {
			data[i] = 1000 + i;
		}
		for (int i = 0; i < mPayload.length; i++) {
			data[4 + 2 * i] = 40 + (i & 0xFF);
			data[5 + 2 * i] = 300 + (mPayload[i] & 0xFF);
		}
		return data;
	}
}
