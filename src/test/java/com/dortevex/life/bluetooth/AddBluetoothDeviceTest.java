package com.dortevex.life.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.ble.ble.ParkingLockPeripheral;
import com.dortevex.life.R;
import com.dortevex.life.Start;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Adding a parking lock and a phone holder from the device list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phoneholder.Server.class)
public class AddBluetoothDeviceTest {

	@After
	public void tearDown() {
		Ble.reset();
	}

	private static AddBluetoothDeviceActivity add(String type, String name) throws Exception {
		Ble.tile(type);
		Ble.right();
		AddBluetoothDeviceActivity add = Start.await(AddBluetoothDeviceActivity.class);
		((EditText) add.findViewById(R.id.name)).setText(name);
		return add;
	}

	/** The lock's QR label fills in MAC and password; the lock authenticates them; the row is stored and the lock bound on the cloud. */
	@Test
	public void addsLockFromItsQrLabel() throws Exception {
		String me = Ble.start();
		ParkingLockPeripheral lock = Ble.lock("A4:C1:38:00:00:06", "314159");
		AddBluetoothDeviceActivity add = add("parkinglock", "Garage");
		add.onScanMacClick(null);
		Ble.scan("MAC:DSA4C138000006,PWD:314159");
		Start.await(AddBluetoothDeviceActivity.class).onAddClick(null);
		Start.await(BluetoothDeviceListActivity.class);
		assertEquals("Garage", Ble.column("A4:C1:38:00:00:06", "name"));
		assertEquals("314159", Ble.column("A4:C1:38:00:00:06", "connection_pwd"));
		Ble.until("A4:C1:38:00:00:06", "online", "1");
		JSONObject bound = Ble.cloud("mix/list/" + me).getJSONArray("records").getJSONObject(0);
		assertEquals("A4C138000006 Garage", bound.getString("mac") + " " + bound.getString("name"));
		assertEquals("mac:A4C138000006", lock.written.get(0));
	}

	/** The phone advertises the typed holder, which authenticates, learns its user and makes it its owner; the cloud records the owner. */
	@Test
	public void addsHolderWhichTakesTheUserAsOwner() throws Exception {
		String me = Ble.start(), mac = "C8:FD:1A:" + (10 + new java.util.Random().nextInt(89)) + ":00:01";
		Phoneholder holder = new Phoneholder(mac, "123456", "00:11:22:33:44:66");
		AddBluetoothDeviceActivity add = add("phoneholder", "Car");
		((EditText) add.findViewById(R.id.mac)).setText("MJ" + mac.replace(":", ""));
		((EditText) add.findViewById(R.id.password)).setText("123456");
		add.onAddClick(null);
		holder.connect();
		Start.await(BluetoothDeviceListActivity.class);
		holder.await("conection:add");
		assertEquals(Arrays.asList(me), holder.users);
		JSONObject rel = Ble.cloud("relationship/load/" + Ble.column(mac, "rsid")).getJSONObject("record");
		assertEquals(me + " master", rel.getString("username") + " " + rel.getString("role"));
		Ble.shows("Car\n" + Start.text(R.string.my_online));
	}

	/** A hand-typed MAC shorter than 12 characters is refused with a message; the add screen stays. */
	@Test
	public void shortTypedMacIsRefused() throws Exception {
		Ble.start();
		AddBluetoothDeviceActivity add = add("parkinglock", "Garage");
		((EditText) add.findViewById(R.id.mac)).setText("1234AB");
		((EditText) add.findViewById(R.id.password)).setText("314159");
		add.onAddClick(null);
		Start.run(100);
		assertEquals(Start.text(R.string.bluetooth_add_mac_error), ShadowToast.getTextOfLatestToast());
		assertSame(add, Start.top());
	}
}
