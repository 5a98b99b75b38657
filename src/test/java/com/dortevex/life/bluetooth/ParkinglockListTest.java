/*
 * Exercises the parking lock list against simulated lock peripherals and the HTTP endpoints
 * reached through Ble.cloud. Own locks come from rows stored before launch; shared locks come from
 * bind and share records created for a random owner or guest number. Where it can, each test waits
 * on stored columns, screen text, lock writes or cloud records rather than on fixed delays.
 * tearDown clears the peripherals so one test's locks do not reach the next.
 */
package com.dortevex.life.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.ble.ble.ParkingLockPeripheral;
import com.dortevex.life.R;
import com.dortevex.life.Start;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The lock list, its own and shared locks. */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockListTest {

	@After
	public void tearDown() {
		Ble.reset();
	}

	/**
	 * An 11-digit number starting with 139: nextInt gives 0 to 89999998, so the suffix runs from
	 * 10000000 to 99999998 and always has eight digits; being random, each run gets fresh cloud
	 * records.
	 */
	private static String phone() {
		return "139" + (10000000 + new java.util.Random().nextInt(89999999));
	}

	/**
	 * The guest's first share record, which holds the share's sid and its remaining number.
	 */
	private static JSONObject guestShare(String guest) throws Exception {
		return Ble.cloud("share/list/forguest/" + guest).getJSONArray("records").getJSONObject(0);
	}

	/** The start binds both Bluetooth services; the list connects an own lock, which is authenticated and shows its state. */
	@Test
	public void listConnectsAndAuthenticatesOwnLock() throws Exception {
		String mac = "A4:C1:38:00:00:01";
		Ble.row(mac, "parkinglock", "Gate", "135792");
		ParkingLockPeripheral lock = Ble.lock(mac, "135792");
		lock.setBattery(57);
		Ble.start();
		// Start-up binds BluetoothService, and the control singleton must hold that same instance.
		assertSame(Start.service(BluetoothService.class), BluetoothControl.getInstance().getApplicationService());
		Ble.tile("parkinglock");
		Ble.until(mac, "battery", "57");
		Ble.until(mac, "status", "1");
		// The lock's first write is its MAC without colons, sent before the password.
		assertEquals("mac:A4C138000001", lock.written.get(0));
		assertTrue(lock.written.contains("pwd:135792"));
		Ble.shows("Gate\n" + Start.text(R.string.my_online) + "\n-60dbm");
	}

	/** Lock protocol: a lock that refuses the stored password (code:201) is let go and stays offline. */
	@Test
	public void lockRefusingPasswordStaysOffline() throws Exception {
		String mac = "A4:C1:38:00:00:01";
		Ble.row(mac, "parkinglock", "Gate", "000000");
		// The stored password 000000 differs from the lock's own, so authentication fails.
		ParkingLockPeripheral lock = Ble.lock(mac, "135792");
		Ble.start();
		Ble.tile("parkinglock");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return lock.written.contains("pwd:000000");
			}
		});
		// Gives the app time to drop the connection after the refusal before the check.
		Start.run(300);
		assertFalse(LeProxy.getInstance().isConnected(mac));
		assertEquals("0", Ble.column(mac, "online"));
	}

	/** A lock shared to this user: its details, then the SMS code gives the password that opens it; one use is spent. */
	@Test
	public void sharedLockOpensWithSmsCode() throws Exception {
		String owner = phone(), me = Ble.start();
		Ble.cloud("bind/A4C138000002/" + owner + "/Gate/-1/-1/Yard");
		// The share grants 2 uses; this number appears in its details and is checked down to 1
		// after one opening.
		Ble.cloud("share/add/A4C138000002/" + owner + "/" + me + "/2/1");
		ParkingLockPeripheral lock = Ble.lock("A4:C1:38:00:00:02", "246801");
		BluetoothDeviceListActivity list = Ble.tile("parkinglock");
		String shared = list.getString(R.string.bluetooth_to_share);
		Ble.shows(shared + "\n" + list.getString(R.string.bluetooth_authorized_person) + "：" + owner);
		// A long press shows the share's details; a plain press, after those are dismissed, asks
		// for an SMS code.
		Ble.press(shared, true);
		Ble.shows("A4:C1:38:00:00:02\nYard\n" + owner + "\n2\n" + list.getString(R.string.bluetooth_share));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Ble.press(shared, false);
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) code.findViewById(R.id.phoneTextView)).setText(me);
		code.findViewById(R.id.acquireButton).performClick();
		((EditText) code.findViewById(R.id.edit)).setText(Ble.sms(me, "parking lock code (\\d+)"));
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.until(new Callable<Boolean>() {
			// The cloud's count dropping to 1 marks a completed opening.
			public Boolean call() throws Exception {
				return guestShare(me).getInt("number") == 1;
			}
		});
		assertFalse(lock.isRaised());
		assertTrue(lock.written.contains("pwd:246801"));
		// The open command is the lock's last write, sent after the password the cloud handed out.
		assertEquals("open:true", lock.written.get(lock.written.size() - 1));
		assertEquals(list.getString(R.string.bluetooth_open_sussess), ShadowToast.getTextOfLatestToast());
	}

	/** Share rules: a wrong SMS code gets no password (nothing reaches the lock); a share the owner switched off (seen on pulling the list) asks for none. */
	@Test
	public void wrongCodeOrDisabledShareOpensNothing() throws Exception {
		String owner = phone(), me = Ble.start();
		Ble.cloud("bind/A4C138000003/" + owner + "/Gate/-1/-1/Yard");
		Ble.cloud("share/add/A4C138000003/" + owner + "/" + me + "/1/1");
		ParkingLockPeripheral lock = Ble.lock("A4:C1:38:00:00:03", "864209");
		BluetoothDeviceListActivity list = Ble.tile("parkinglock");
		String shared = list.getString(R.string.bluetooth_to_share);
		Ble.shows(shared);
		Ble.press(shared, false);
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) code.findViewById(R.id.edit)).setText("000000");
		// 000000 is not the code that was sent, so the cloud refuses it and nothing is written to
		// the lock.
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return "wrong verification code".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(lock.written.isEmpty());
		// Status 0 switches the share off on the cloud; the list learns of the change only after a
		// pull.
		Ble.cloud("share/status/" + guestShare(me).getString("sid") + "/0");
		Ble.pull();
		Ble.shows(list.getString(R.string.bluetooth_no_share));
		Ble.press(shared, false);
		Ble.shows(list.getString(R.string.bluetooth_no_share_or_no_numbers));
	}

	/** The owner deletes a share by long-press, then removes the lock: unbound on the cloud, its row gone. */
	@Test
	public void ownerDeletesShareThenRemovesLock() throws Exception {
		String mac = "A4:C1:38:00:00:04", guest = phone(), me = Ble.start();
		Ble.row(mac, "parkinglock", "Gate", "975310");
		Ble.lock(mac, "975310");
		Ble.cloud("bind/A4C138000004/" + me + "/Gate/-1/-1/Yard");
		Ble.cloud("share/add/A4C138000004/" + me + "/" + guest + "/3/1");
		BluetoothDeviceListActivity list = Ble.tile("parkinglock");
		String mine = list.getString(R.string.bluetooth_my_share);
		Ble.shows(mine + "\n" + list.getString(R.string.bluetooth_user) + "：" + guest);
		Ble.press(mine, true);
		// Confirms the deletion; the wait then needs the share gone from both the guest's cloud
		// list and the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Ble.cloud("share/list/forguest/" + guest).getJSONArray("records").length() == 0 && !Start.texts().contains(mine);
			}
		});
		// Waits for the lock to come online, so the later check that it was disconnected shows the
		// removal did it.
		Ble.until(mac, "online", "1");
		Ble.press("Gate", true);
		// Item 2 of the long-press menu removes the lock once it is confirmed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A null value waits until the row with this jid is gone.
		Ble.until(mac, "jid", null);
		assertEquals(0, Ble.cloud("mix/list/" + me).getJSONArray("records").length());
		assertFalse(LeProxy.getInstance().isConnected(mac));
	}
}
