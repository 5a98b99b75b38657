// Stand-in for Espressif's esptouch IEsptouchResult (com.espressif.iot.esptouch): one module that took the Wi-Fi
// settings, by its MAC and its address.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

public interface IEsptouchResult {
	String getBssid();

	InetAddress getInetAddress();
}
