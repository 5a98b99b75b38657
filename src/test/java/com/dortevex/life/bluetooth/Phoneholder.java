package com.dortevex.life.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseData;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.dortevex.life.Start;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * A car phone holder for the tests: the GATT client of the phone's server (the phone advertises the
 * holder's MAC and serves 0x1000), speaking the holder's ASCII protocol through Robolectric's GATT
 * server shadow. Its first user becomes its owner; it keeps its users and the parking locks it was
 * given, answers the phone's notifications and sends a heartbeat while linked. Tests that use it run
 * with {@code @Config(shadows = Phoneholder.Server.class)}.
 */
public final class Phoneholder {
	private static final UUID SERVICE = UUID.fromString(BluetoothServiceConnection.SERVICE_UUID);
	private static final Map<String, Phoneholder> HOLDERS = Collections.synchronizedMap(new HashMap<String, Phoneholder>());
	private static BluetoothGattServer latest;

	/** A GATT server that hands what the phone notifies to the holder linked to it. */
	@Implements(BluetoothGattServer.class)
	public static class Server extends ShadowBluetoothGattServer {
		@RealObject
		private BluetoothGattServer server;

		@Implementation
		protected boolean addService(BluetoothGattService service) {
			latest = server;
			return super.addService(service);
		}

		@Implementation
		protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic c, boolean confirm) {
			Phoneholder holder = HOLDERS.get(device.getAddress());
			if (holder != null && holder.server == server) {
				holder.notified(new String(c.getValue()));
			}
			return true;
		}
	}

	public final String mac;
	private final String password;
	/** The holder's radio as the phone sees it. */
	public final BluetoothDevice device;
	/** What the phone notified, oldest first. */
	public final List<String> notified = Collections.synchronizedList(new ArrayList<String>());
	/** Its users, the owner first. */
	public final List<String> users = new ArrayList<String>();
	/** Parking locks it was given (MAC12 -> password). */
	public final Map<String, String> locks = new HashMap<String, String>();
	public int rssi = 40;
	private BluetoothGattServer server;
	private String last, lock;
	private int request;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable heartbeat = new Runnable() {
		public void run() {
			write("rssi:" + rssi);
			handler.postDelayed(this, 2000);
		}
	};

	public Phoneholder(String mac, String password, String radio) {
		this.mac = mac;
		this.password = password;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(radio);
	}

	/** What the phone advertises now, or null. */
	public static AdvertiseData advertised() {
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
	}

	/** Waits for the phone to advertise this holder, links to its server and starts the handshake. */
	public void connect() throws Exception {
		final byte[] me = mac.replace(":", "").getBytes();
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				AdvertiseData data = advertised();
				return data != null && latest != null && !((Server) Shadow.extract(latest)).isClosed()
						&& java.util.Arrays.equals(me, data.getServiceData().get(new ParcelUuid(SERVICE)));
			}
		});
		server = latest;
		last = null;
		HOLDERS.put(device.getAddress(), this);
		((Server) Shadow.extract(server)).notifyConnection(device);
		write("mac:" + mac.replace(":", ""));
	}

	/** Stops the heartbeat (the holder is switched off). */
	public void silence() {
		handler.removeCallbacks(heartbeat);
	}

	/** The link ends (out of range). */
	public void leave() {
		handler.removeCallbacks(heartbeat);
		HOLDERS.remove(device.getAddress());
		((Server) Shadow.extract(server)).notifyDisconnection(device);
	}

	/** Writes a command to the phone's characteristic 0x1001. */
	public void write(String text) {
		BluetoothGattCharacteristic c = server.getService(SERVICE).getCharacteristic(UUID.fromString(BluetoothServiceConnection.CHAR_1_UUID));
		((Server) Shadow.extract(server)).notifyOnCharacteristicWriteRequest(device, ++request, c, false, true, 0, text.getBytes());
	}

	/** Runs the app until the phone notified that text. */
	public void await(final String text) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return notified.contains(text);
			}
		});
	}

	private void notified(final String text) {
		notified.add(text);
		// the phone repeats a reply until it is answered: one answer each
		if (!text.equals(last)) {
			last = text;
			handler.post(new Runnable() {
				public void run() {
					answer(text);
				}
			});
		}
	}

	private void answer(String text) {
		String[] kv = text.split(":", 2);
		switch (kv[0]) {
			case "code":
				if (kv[1].equals("400")) {
					write("pwd:" + password);
				}
				break;
			case "conection":
				write(text);
				break;
			case "user":
				if (!users.contains(kv[1])) {
					users.add(kv[1]);
				}
				write("ower:" + users.get(0).equals(kv[1]));
				heartbeat.run();
				break;
			case "ma1":
			case "add":
				if (!kv[1].equals("null")) {
					lock = kv[1];
					write(text);
				}
				break;
			case "pw1":
			case "pwd":
				locks.put(lock, kv[1]);
				break;
			case "del":
				locks.remove(kv[1]);
				break;
			case "relation":
				// the users besides its owner
				for (String user : users.subList(1, users.size())) {
					write("rel:" + user);
				}
				break;
			case "clear":
				users.remove(kv[1]);
				break;
			case "list":
				users.clear();
				locks.clear();
				break;
			case "discon":
				handler.removeCallbacks(heartbeat);
				break;
		}
	}
}
