// Stand-in for the BLE library's BleCallBack (com.ble.ble): the events BleService reports for each
// peripheral address. Every method is a no-op until overridden.
package com.ble.ble;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleCallBack {
	public void onConnected(String address) {}
	public void onConnectTimeout(String address) {}
	public void onConnectionError(String address, int error, int newState) {}
	public void onDisconnected(String address) {}
	public void onServicesDiscovered(String address) {}
	public void onServicesUndiscovered(String address, int status) {}
	public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {}
	public void onCharacteristicRead(String address, BluetoothGattCharacteristic characteristic, int status) {}
	public void onRegRead(String address, String result, int regFlag, int status) {}
	public void onCharacteristicWrite(String address, BluetoothGattCharacteristic characteristic, int status) {}
	public void onReadRemoteRssi(String address, int rssi, int status) {}
}
