// Stand-in for the BLE library's OADManager (com.ble.ble.oad). The stand-in has no firmware to send
// to the modules, so it offers no update (null), as for a service without an update image.
package com.ble.ble.oad;

import com.ble.ble.BleService;

public class OADManager {
	public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
		return null;
	}
}
