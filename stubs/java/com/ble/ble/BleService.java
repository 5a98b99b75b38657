// Stand-in for the BLE library's BleService (com.ble.ble): a bound Service that is the GATT client of
// the library's modules (service 0x1000, writes to 0x1001, notifications on 0x1002, plain bytes: the
// stand-in has no payload cipher, which the app always switches off). An address with a simulated
// peripheral in PERIPHERALS (ParkingLockPeripheral) is served directly, with callbacks on the main
// thread; every other address goes through android.bluetooth (an adapter, or Robolectric's shadows).
package com.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ble.ble.constants.BleUUIDS;
import com.ble.ble.util.GattUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks each link in mStates from connect() until close(). That entry refuses a second connect to
 * the same address and decides which callbacks fire. close() cancels the pending timeout,
 * disconnects and closes any gatt, detaches the simulated peripheral, and reports whether an entry
 * existed. So the timeout, disconnect, drop and connection-error paths each report at most once
 * per link. A dropped link with auto-connect set is connected again. Events go to the single
 * BleCallBack from the latest LocalBinder.getService call, or to a no-op before that. The RSSI
 * poll stops itself once the address is not connected.
 */
public class BleService extends Service {
	/** Simulated peripherals by upper-case coloned address. */
	public static final Map<String, ParkingLockPeripheral> PERIPHERALS = Collections.synchronizedMap(new HashMap<String, ParkingLockPeripheral>());

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Map<String, Integer> mStates = Collections.synchronizedMap(new HashMap<String, Integer>());
	private final Map<String, BluetoothGatt> mGatts = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
	private final Map<String, Runnable> mTimeouts = Collections.synchronizedMap(new HashMap<String, Runnable>());
	private final Set<String> mAutoConnect = Collections.synchronizedSet(new HashSet<String>());
	private BleCallBack mCallBack = new BleCallBack() {};
	private int mConnectTimeout = 10000;

	public class LocalBinder extends Binder {
		public BleService getService(BleCallBack callBack) {
			mCallBack = callBack;
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public void onDestroy() {
		for (String address : new ArrayList<String>(mStates.keySet())) {
			close(address);
		}
		super.onDestroy();
	}

	/** The stand-in has no payload cipher; the app always passes false. */
	public void setDecode(boolean decode) {
	}

	public void setConnectTimeout(int ms) {
		mConnectTimeout = ms;
	}

	public boolean initialize() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/** false for an invalid address, one already connecting or connected, or no adapter. */
	public boolean connect(final String address, boolean autoConnect) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final ParkingLockPeripheral p = PERIPHERALS.get(address);
		if (!BluetoothAdapter.checkBluetoothAddress(address) || mStates.containsKey(address) || p == null && adapter == null) {
			return false;
		}
		mStates.put(address, BluetoothProfile.STATE_CONNECTING);
		setAutoConnect(address, autoConnect);
		Runnable timeout = () -> {
			if (close(address)) {
				mCallBack.onConnectTimeout(address);
			}
		};
		mTimeouts.put(address, timeout);
		mHandler.postDelayed(timeout, mConnectTimeout);
		if (p != null) {
			mHandler.post(() -> {
				if (mStates.containsKey(address) && p.attach(this)) {
					connected(address);
					mCallBack.onServicesDiscovered(address);
				}
			});
		} else {
			mGatts.put(address, adapter.getRemoteDevice(address).connectGatt(this, autoConnect, new Callback(address)));
		}
		return true;
	}

	public void setAutoConnect(String address, boolean autoConnect) {
		if (autoConnect) {
			mAutoConnect.add(address);
		} else {
			mAutoConnect.remove(address);
		}
	}

	public void disconnect(final String address) {
		if (close(address)) {
			mHandler.post(() -> mCallBack.onDisconnected(address));
		}
	}

	public BluetoothGatt getBluetoothGatt(String address) {
		return mGatts.get(address);
	}

	public List<BluetoothDevice> getConnectedDevices() {
		List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
		for (String address : new ArrayList<String>(mStates.keySet())) {
			if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
				list.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
			}
		}
		return list;
	}

	public int getConnectionState(String address) {
		Integer state = mStates.get(address);
		return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
	}

	public boolean send(String address, byte[] data, boolean encode) {
		final ParkingLockPeripheral p = PERIPHERALS.get(address);
		BluetoothGatt gatt = mGatts.get(address);
		if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED || gatt == null && p == null) {
			return false;
		}
		if (gatt == null) {
			final String text = new String(data);
			mHandler.post(() -> p.write(this, text));
			return true;
		}
		return send(gatt, GattUtil.getGattCharacteristic(gatt, BleUUIDS.PRIMARY_SERVICE, BleUUIDS.CHARACTERS[0]), data, encode);
	}

	public boolean send(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean encode) {
		if (gatt == null || characteristic == null) {
			return false;
		}
		characteristic.setValue(data);
		return gatt.writeCharacteristic(characteristic);
	}

	/** Simulated links notify whatever the peripheral sends, so they have no gatt here (false). */
	public boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (gatt == null || characteristic == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
			return false;
		}
		BluetoothGattDescriptor cccd = characteristic.getDescriptor(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG);
		if (cccd == null) {
			return true;
		}
		cccd.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		return gatt.writeDescriptor(cccd);
	}

	/** The module's register channel (0x1003-0x1005): the app never reads or sets registers. */
	public void readReg(String address, int regFlag) {
	}

	public void setReg(String address, int regFlag, int value) {
	}

	public boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		return gatt != null && characteristic != null && gatt.readCharacteristic(characteristic);
	}

	/** Reads the RSSI every intervalMs while the address stays connected. */
	public void startReadRssi(final String address, final int intervalMs) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				BluetoothGatt gatt = mGatts.get(address);
				ParkingLockPeripheral p = PERIPHERALS.get(address);
				if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
					return;
				}
				if (gatt != null) {
					gatt.readRemoteRssi();
				} else if (p != null) {
					mCallBack.onReadRemoteRssi(address, p.rssi, BluetoothGatt.GATT_SUCCESS);
				}
				mHandler.postDelayed(this, intervalMs);
			}
		}, intervalMs);
	}

	/** A notification of characteristic 0x1002 from a simulated peripheral. */
	void notifyValue(String address, String text) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BleUUIDS.CHARACTERS[1],
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.setValue(text.getBytes());
		mCallBack.onCharacteristicChanged(address, c);
	}

	/** Link lost: reported as a disconnection, then reconnected if auto-connect is set. */
	void dropped(String address) {
		if (close(address)) {
			mCallBack.onDisconnected(address);
			if (mAutoConnect.contains(address)) {
				connect(address, true);
			}
		}
	}

	private void connected(String address) {
		Runnable timeout = mTimeouts.remove(address);
		if (timeout != null) {
			mHandler.removeCallbacks(timeout);
		}
		mStates.put(address, BluetoothProfile.STATE_CONNECTED);
		mCallBack.onConnected(address);
	}

	/** Ends the link of the address; false when there was none. */
	private boolean close(String address) {
		Runnable timeout = mTimeouts.remove(address);
		if (timeout != null) {
			mHandler.removeCallbacks(timeout);
		}
		BluetoothGatt gatt = mGatts.remove(address);
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		ParkingLockPeripheral p = PERIPHERALS.get(address);
		if (p != null) {
			p.detach(this);
		}
		return mStates.remove(address) != null;
	}

	private class Callback extends BluetoothGattCallback {
		private final String mAddress;

		Callback(String address) {
			mAddress = address;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				if (mStates.containsKey(mAddress)) {
					connected(mAddress);
					gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS || getConnectionState(mAddress) == BluetoothProfile.STATE_CONNECTED) {
					dropped(mAddress);
				} else if (close(mAddress)) {
					mCallBack.onConnectionError(mAddress, status, newState);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mCallBack.onServicesDiscovered(mAddress);
			} else {
				mCallBack.onServicesUndiscovered(mAddress, status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			mCallBack.onCharacteristicChanged(mAddress, characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mCallBack.onCharacteristicRead(mAddress, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			mCallBack.onCharacteristicWrite(mAddress, characteristic, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			mCallBack.onReadRemoteRssi(mAddress, rssi, status);
		}
	}
}
