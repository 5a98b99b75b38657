// Stand-in for Hikvision's DeviceDiscoveryListener: devices seen or gone during Wi-Fi configuration.
package com.hikvision.wifi.configuration;

public interface DeviceDiscoveryListener {
	void onDeviceFound(DeviceInfo info);

	void onDeviceLost(DeviceInfo info);
}
