// Stand-in for the BLE library's BleUUIDS (com.ble.ble.constants): the module's GATT service 0x1000,
// its characteristics 0x1001 (write) to 0x1005 (0x1002 notifies), and the notification descriptor.
package com.ble.ble.constants;

import java.util.UUID;

public class BleUUIDS {
	private static UUID uuid(int n) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", n));
	}

	public static final UUID PRIMARY_SERVICE = uuid(0x1000);
	public static final UUID[] CHARACTERS = {uuid(0x1001), uuid(0x1002), uuid(0x1003), uuid(0x1004), uuid(0x1005)};
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid(0x2902);
}
