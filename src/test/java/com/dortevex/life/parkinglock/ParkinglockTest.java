/*
 * Tests a parking lock owned by a fresh account. lock() creates that account, optionally a phone
 * holder, the cloud binding, the list row and the lock peripheral, then opens the lock list. Tests
 * act through the share, lock and map screens and check both the shown text with Ble.shows and the
 * cloud records with Ble.cloud queries. lock() hands the peripheral back through a one-element
 * array, so a test can check whether the lock is raised.
 */
package com.dortevex.life.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;

import com.ble.ble.ParkingLockPeripheral;
import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.bluetooth.Ble;
import com.dortevex.life.bluetooth.BluetoothDeviceListActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing an own parking lock, attaching it to a phone holder, and the lock's own screen. */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockTest {
	/**
	 * On the cloud the lock is bound by this address without colons, which the share record's mac
	 * field returns.
	 */
	private static final String MAC = "A4:C1:38:00:00:08";

	@After
	public void tearDown() {
		// Runs after every test, including failed ones.
		Ble.reset();
	}

	/** An own lock in range, bound on the cloud (and an own phone holder), and the lock list open. */
	private static String lock(ParkingLockPeripheral[] lock, boolean holder) throws Exception {
		String me = Ble.account();
		// The holder is added only when asked; lockIsAttachedToAPhoneHolder later attaches the
		// lock to it by its name, Car.
		if (holder) {
			Ble.holder("C8:FD:1B:00:00:01", "Car", "123456", me, "send_broadcast", 0);
		}
		Ble.cloud("bind/A4C138000008/" + me + "/Gate/-1/-1/Yard");
		Ble.row(MAC, "parkinglock", "Gate", "161803", "address", "Yard");
		// The peripheral gets the same code as the list row above.
		lock[0] = Ble.lock(MAC, "161803");
		Ble.launch(me);
		Ble.tile("parkinglock");
		return me;
	}

	private static JSONObject share(String guest) throws Exception {
		// Only the first record is read; each test uses a new guest, so there is one share.
		return Ble.cloud("share/list/forguest/" + guest).getJSONArray("records").getJSONObject(0);
	}

	/** The owner shares the lock from its menu, then changes the share from the share's row. */
	@Test
	public void ownerSharesLockThenChangesShare() throws Exception {
		// The guest number is 137 plus eight digits (10000000 to 99999998).
		String me = lock(new ParkingLockPeripheral[1], false), guest = "137" + (10000000 + new java.util.Random().nextInt(89999999));
		Ble.press("Gate", true);
		// Item 1 of the lock's menu opens the share screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ParkinglockAddShareActivity add = Start.await(ParkinglockAddShareActivity.class);
		Ble.shows("Gate\nYard");
		((EditText) add.findViewById(R.id.phone)).setText(guest);
		((EditText) add.findViewById(R.id.number)).setText("3");
		add.onAddClick(null);
		BluetoothDeviceListActivity list = Start.await(BluetoothDeviceListActivity.class);
		// A new share has status 1; after the allow box is unchecked it becomes 0, as checked
		// below.
		assertEquals("A4C138000008 " + me + " 3 1", share(guest).getString("mac") + " " + share(guest).getString("master") + " "
				+ share(guest).getInt("number") + " " + share(guest).getInt("status"));
		String mine = list.getString(R.string.bluetooth_my_share);
		// The label and the guest's number are joined by a full-width colon.
		Ble.shows(mine + "\n" + list.getString(R.string.bluetooth_user) + "：" + guest + "\n" + list.getString(R.string.bluetooth_share));
		Ble.press(mine, false);
		ParkinglockAddShareActivity change = Start.await(ParkinglockAddShareActivity.class);
		Ble.shows(guest);
		((EditText) change.findViewById(R.id.number)).setText("5");
		((CheckBox) change.findViewById(R.id.allow)).setChecked(false);
		change.onAddClick(null);
		Start.await(BluetoothDeviceListActivity.class);
		assertEquals(5, share(guest).getInt("number"));
		assertEquals(0, share(guest).getInt("status"));
		Ble.shows(list.getString(R.string.bluetooth_no_share));
	}

	/** The lock's screen shows its state, lowers and raises it, and stores the place picked on the map on the cloud. */
	@Test
	public void lockScreenLowersRaisesAndPlacesTheLock() throws Exception {
		ParkingLockPeripheral[] lock = new ParkingLockPeripheral[1];
		String me = lock(lock, false);
		Ble.press("Gate", false);
		ParkinglockActivity screen = Start.await(ParkinglockActivity.class);
		// Waits until the device reports status 1 before the text is checked.
		Ble.until(MAC, "status", "1");
		Ble.shows(screen.getString(R.string.parkinglock_up) + "\n80%");
		screen.onLockDownClick(null);
		Ble.shows(screen.getString(R.string.parkinglock_down));
		// The peripheral is lowered by the time the down text shows.
		assertFalse(lock[0].isRaised());
		// The up button is polled until it is enabled before the lock is raised.
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.upButton).isEnabled();
			}
		});
		screen.onLockUpClick(null);
		Ble.until(MAC, "status", "1");
		assertTrue(lock[0].isRaised());
		screen.onLocationClick(null);
		ParkinglockBaiduMapActivity map = Start.await(ParkinglockBaiduMapActivity.class);
		Ble.shows("31.23");
		((EditText) map.findViewById(R.id.address)).setText("Hall-B");
		Ble.right();
		Start.await(ParkinglockActivity.class);
		Ble.shows("Hall-B");
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JSONObject bound = Ble.cloud("mix/list/" + me).getJSONArray("records").getJSONObject(0);
				// Both the typed address and the longitude from the map must be stored on the
				// cloud.
				return bound.getString("address").equals("Hall-B") && bound.getString("longitude").startsWith("121.48");
			}
		});
	}

	/** An address typed with a space (a URL path segment) reaches the cloud as typed. */
	@Test
	public void addressWithSpaceReachesTheCloud() throws Exception {
		String me = lock(new ParkingLockPeripheral[1], false);
		Ble.press("Gate", false);
		Start.await(ParkinglockActivity.class).onLocationClick(null);
		ParkinglockBaiduMapActivity map = Start.await(ParkinglockBaiduMapActivity.class);
		Ble.shows("31.23");
		((EditText) map.findViewById(R.id.address)).setText("Hall B");
		Ble.right();
		Start.await(ParkinglockActivity.class);
		// The stored address must match the typed text, space included.
		Start.until(() -> Ble.cloud("mix/list/" + me).getJSONArray("records").getJSONObject(0).getString("address").equals("Hall B"));
	}

	/** From the lock's screen, the lock is attached to one of the phone holders. */
	@Test
	public void lockIsAttachedToAPhoneHolder() throws Exception {
		lock(new ParkingLockPeripheral[1], true);
		Ble.press("Gate", false);
		Start.await(ParkinglockActivity.class).onChangeGroupClick(null);
		Start.await(ChangeParkinglockGroupActivity.class);
		Ble.press("Car", false);
		Start.await(ParkinglockActivity.class);
		// The lock's rgroup field holds the chosen holder's address.
		Ble.until(MAC, "rgroup", "C8:FD:1B:00:00:01");
		Ble.shows("Phone holder\nCar");
	}
}
