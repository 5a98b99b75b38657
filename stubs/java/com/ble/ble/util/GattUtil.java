// Stand-in for the BLE library's GattUtil (com.ble.ble.util): characteristic lookup on a GATT.
package com.ble.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class GattUtil {
	/** null when the gatt, the service or the characteristic is missing. */
	public static BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
		BluetoothGattService s = gatt == null ? null : gatt.getService(service);
		return s == null ? null : s.getCharacteristic(characteristic);
	}
}
