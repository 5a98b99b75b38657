/*
 * Drives the door lock's Wi-Fi set-up over Bluetooth from start to finish under Robolectric, with
 * Lock acting as the lock itself. Lock takes over the app's GATT connection. Connection and
 * service-discovery events pass through to the app's own callback. Each characteristic write is
 * read as a header or a frame, and progress codes go back to the app as notifications. The test
 * advertises the lock in a scan result and walks the add sheet to the config screen. It sends a
 * wrong router password to get the error, then the right one, and follows the found lock to the
 * add screen.
 */
package com.dortevex.life.doorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.AddDeviceActivity;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Wi-Fi set-up of a door lock over Bluetooth, from the door-lock screen's add sheet to adding the lock. */
@RunWith(RobolectricTestRunner.class)
public class DoorLockBluetoothTest {

	/**
	 * A door lock waiting for Wi-Fi set-up, on Robolectric's Bluetooth shadows: GATT service 0x00FF with
	 * characteristic 0xFF01; takes "wifi:n" / "password:n" and n frames (0x02 index 0x03 payload), tells its
	 * progress as "wifi=code" and joins the router when it is told the router's password.
	 */
	static final class Lock extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
		/**
		 * Service 0x00FF in Bluetooth base UUID form, the same 16-bit UUID the test's scan record
		 * advertises.
		 */
		final BluetoothGattService service = new BluetoothGattService(UUID.fromString("000000ff-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		final BluetoothGattCharacteristic value = new BluetoothGattCharacteristic(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		/**
		 * The router name and password this lock accepts; any other pair ends in code 7.
		 */
		final String ssid, password;
		/**
		 * The app's own GATT callback, kept so events can still reach it after Lock takes its
		 * place.
		 */
		BluetoothGattCallback app;
		BluetoothGatt gatt;
		/**
		 * State of the current transfer: field is the header's name, told collects its frames'
		 * payloads, frames counts those still due, and router keeps the name from a finished wifi
		 * transfer for the password check.
		 */
		String field, told = "", router;
		int frames;

		Lock(String ssid, String password) {
			this.ssid = ssid;
			this.password = password;
			// 0x2902 is the standard client characteristic configuration descriptor; the app
			// writes it to turn on notifications, and that write makes the lock send code 0.
			value.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(value);
		}

		/**
		 * Puts this object in place of the app's callback so the app's writes arrive here. The
		 * connection event is posted to the main looper rather than sent at once, so it comes on a
		 * later turn, after this method has returned.
		 */
		@Override
		public void onNewGattConnection(final BluetoothGatt gatt) {
			this.gatt = gatt;
			app = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(this);
			shadowOf(gatt).addDiscoverableService(service);
			shadowOf(gatt).allowCharacteristicNotification(value);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
				}
			});
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			app.onConnectionStateChange(gatt, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			app.onServicesDiscovered(gatt, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			tell(0);
		}

		/**
		 * Example: header "wifi:2" sets field to wifi and frames to 2, and empties told. Frame
		 * bytes 2,'0',3,'L','o' are scanned up to the 0x03 and append "Lo", leaving 1 frame. At 0
		 * frames a wifi transfer only stores the router name. A password transfer answers 1, then
		 * 2 if either value is empty, 7 on a mismatch, or 3, 4, 5 on success.
		 */
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			byte[] data = c.getValue();
			if (data[0] != 2) {
				String[] header = new String(data).split(":");
				field = header[0];
				frames = Integer.parseInt(header[1]);
				told = "";
			} else {
				int end = 1;
				while (data[end] != 3) {
					end++;
				}
				told += new String(Arrays.copyOfRange(data, end + 1, data.length));
				frames--;
			}
			if (frames > 0) {
				return;
			}
			if (field.equals("wifi")) {
				router = told;
				return;
			}
			tell(1);
			if (router.isEmpty() || told.isEmpty()) {
				tell(2);
			} else if (!router.equals(ssid) || !told.equals(password)) {
				tell(7);
			} else {
				tell(3);
				tell(4);
				tell(5);
			}
		}

		/**
		 * Delivers the code at once as a notification by calling the app's callback directly; code
		 * 7 arrives as the bytes of "wifi=7".
		 */
		void tell(int code) {
			value.setValue(("wifi=" + code).getBytes());
			app.onCharacteristicChanged(gatt, value);
		}
	}

	@Test
	public void lockIsPutOnTheWiFiOverBluetoothAndAdded() throws Exception {
		String user = Start.account("secret1");
		DoorlockListActivity screen = Dl.launch(user);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("24:0A:C4:00:00:61");
		shadowOf(device).setName("DoorLock");
		// The lock expects the Wi-Fi name Dl.launch set and "secret12", so the attempt with
		// "wrong123" below gets code 7.
		shadowOf(device).setGattConnectionInterceptor(new Lock(Dl.SSID, "secret12"));
		// Advertising bytes: a flags field (2,1,6), then a complete list of 16-bit service UUIDs
		// holding 0x00FF in little-endian order (3,3,0xFF,0).
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
				ScanRecord.parseFromBytes(new byte[] {2, 1, 6, 3, 3, (byte) 0xFF, 0}), -50, 0));

		Dl.right();
		Start.click(screen.getString(R.string.door_add_lock));
		Start.click(screen.getString(R.string.door_bluetooth_configuration));
		DoorLockBluetoothSearchActivity search = Start.await(DoorLockBluetoothSearchActivity.class);
		((ListView) search.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		final DoorLockBluetoothConfigActivity config = Start.await(DoorLockBluetoothConfigActivity.class);
		Dl.until(Dl.shows(config, R.id.infoTextView, config.getString(R.string.wifi_is_ready_to_connection_network)));
		// The Wi-Fi field is filled from the phone's current connection, which Dl.launch set to
		// Dl.SSID.
		assertEquals(Dl.SSID, ((TextView) config.findViewById(R.id.wifiEditText)).getText().toString());
		((TextView) config.findViewById(R.id.passwordEditText)).setText("wrong123");
		config.findViewById(R.id.nextButton).performClick();
		Dl.until(Dl.shows(config, R.id.infoTextView, config.getString(R.string.wifi_get_router_password_error)));
		// After the password error the button is enabled again, so the user can retry.
		assertTrue(config.findViewById(R.id.nextButton).isEnabled());
		((TextView) config.findViewById(R.id.passwordEditText)).setText("secret12");
		config.findViewById(R.id.nextButton).performClick();

		// With the right password the lock answers 3, 4, 5. The app then moves on to the lock
		// search and finishes the set-up screen.
		final DoorLockSearchActivity found = Start.await(DoorLockSearchActivity.class);
		final ListView list = (ListView) found.findViewById(R.id.listView);
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		assertTrue(config.isFinishing());
		list.performItemClick(null, 0, 0);
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		// The found lock's jid and model reach the add screen as intent extras.
		assertEquals("dllj0062@localhost", add.getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
		assertEquals("jd-dlrj45", add.getIntent().getStringExtra("com.dortevex.EXTRA_MODEL"));
	}
}
