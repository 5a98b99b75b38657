package com.dortevex.life.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.user.User;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone as the holder's GATT server, its events, removal and users. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phoneholder.Server.class)
public class PhoneholderServiceTest {
	static final String LOCK = "A4:C1:38:00:00:05";
	static String me, holderMac, HOLDER;

	@Before
	public void setUp() {
		// a holder of its own: the cloud keeps the users and contacts of earlier runs' holders
		java.util.Random r = new java.util.Random();
		HOLDER = String.format("C8:FD:%02X:%02X:%02X:%02X", r.nextInt(256), r.nextInt(256), r.nextInt(256), r.nextInt(256));
		holderMac = HOLDER.replace(":", "");
	}

	@After
	public void tearDown() {
		Ble.reset();
	}

	/** The phone's account, with a stored holder the phone advertises, and the holder linked (with that password). */
	static Phoneholder linked(String password) throws Exception {
		me = Ble.account();
		Ble.holder(HOLDER, "Car", "123456", me);
		Ble.launch(me);
		Phoneholder holder = new Phoneholder(HOLDER, password, "00:11:22:33:44:55");
		holder.connect();
		return holder;
	}

	/** The poll advertises the stored holder, which links, authenticates, is told its user and lock, and keeps a heartbeat. */
	@Test
	public void holderLinksThroughAdvertisingAndHandshake() throws Exception {
		Ble.row(LOCK, "parkinglock", "Gate", "112358", "rgroup", HOLDER);
		Phoneholder holder = linked("123456");
		assertTrue(Arrays.equals("Phone".getBytes(), Phoneholder.advertised().getManufacturerSpecificData().get(1)));
		holder.await("heartbeat:ok");
		assertEquals(Arrays.asList("code:400", "conection:con", "user:" + me, "ma1:A4C138000005", "heartbeat:ok", "pw1:112358"),
				Arrays.asList(new java.util.LinkedHashSet<String>(holder.notified).toArray()));
		assertEquals("112358", holder.locks.get("A4C138000005"));
		Ble.until(HOLDER, "online", "1");
		assertEquals("40", Ble.column(HOLDER, "rssi"));
		Ble.tile("phoneholder");
		Ble.shows("Car\n" + Start.text(R.string.my_online) + "\n40dbm");
	}

	/** Holder protocol: a wrong MAC gets code:401, a wrong password code:201, and commands before authentication are ignored. */
	@Test
	public void wrongMacOrPasswordIsRefused() throws Exception {
		Phoneholder holder = linked("654321");
		holder.await("code:201");
		holder.write("add:A4C138000005");
		holder.write("mac:C8FD19000002");
		holder.await("code:401");
		Start.run(600);
		assertFalse(holder.notified.contains("pwd:000000"));
		assertFalse(holder.notified.contains("conection:con"));
		assertEquals("0", Ble.column(HOLDER, "online"));
	}

	/** The holder's events: phone taken out (its position kept), SOS to the contacts with the position, phone put in
	 * (map chooser, as asked for on the holder's information screen), then the link lost (car parked here, now). */
	@Test
	public void holderEventsKeepTheCarPositionAndSendSos() throws Exception {
		Phoneholder holder = linked("123456");
		holder.await("heartbeat:ok");
		String contact = "138" + (10000000 + new java.util.Random().nextInt(89999999));
		Ble.cloud("sos/add/" + holderMac + "/" + contact + "/" + me + "/Wang/A12345/Li");
		holder.write("phone:false");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Ble.column(HOLDER, "longitude").startsWith("121.48");
			}
		});
		assertEquals("-1", Ble.column(HOLDER, "parking_time"));
		holder.write("sos:1");
		assertTrue(Ble.sms(contact, "SOS from Wang A12345 at (121\\.48\\d+,31\\.23\\d+)").length() > 0);
		Ble.tile("phoneholder");
		Ble.press("Car", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Start.await(BluetoothDeviceInfoActivity.class).findViewById(R.id.showMapCheckBox).performClick();
		assertTrue(User.get(Start.top()).getShowMap());
		holder.write("phone:true");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && shadowOf(d).getItems().length == 2;
			}
		});
		holder.leave();
		Ble.until(HOLDER, "online", "0");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Long.parseLong(Ble.column(HOLDER, "parking_time")) > System.currentTimeMillis() - 60000;
			}
		});
	}

	/** Holder protocol: without heartbeats the phone ends the link after a few seconds. */
	@Test
	public void silentHolderIsDropped() throws Exception {
		Phoneholder holder = linked("123456");
		holder.await("heartbeat:ok");
		Ble.until(HOLDER, "online", "1");
		holder.silence();
		Ble.until(HOLDER, "online", "0");
		holder.await("discon:true");
	}

	/** The owner removes the linked holder (user record ended, holder cleared, row gone); "set as
	 * default" makes another holder the advertised one. */
	@Test
	public void removeClearsHolderAndDefaultMovesAdvertising() throws Exception {
		Phoneholder holder = linked("123456");
		holder.await("heartbeat:ok");
		Ble.holder("C8:FD:19:00:00:02", "Van", "222222", me, "send_broadcast", 0);
		String rsid = Ble.column(HOLDER, "rsid");
		Ble.tile("phoneholder");
		Ble.press("Car", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ble.until(HOLDER, "jid", null);
		assertTrue(holder.notified.contains("list:del"));
		assertTrue(holder.users.isEmpty());
		assertEquals(1, Ble.cloud("relationship/load/" + rsid).getJSONObject("record").getInt("ishistory"));
		Ble.press("Van", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Ble.until("C8:FD:19:00:00:02", "send_broadcast", "1");
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Arrays.equals("C8FD19000002".getBytes(), Phoneholder.advertised().getServiceData().values().iterator().next());
			}
		});
	}

	/** The holder's users: the screen asks the holder for its users, tells it to forget one the cloud no longer
	 * has, and removing a user ends its record and clears it from the holder. */
	@Test
	public void usersScreenClearsStaleAndRemovedUsers() throws Exception {
		Phoneholder holder = linked("123456");
		holder.await("heartbeat:ok");
		String guest = "13900000008";
		holder.users.add(guest);
		holder.users.add("13900000009");
		Ble.cloud("relationship/add/" + holderMac + "/" + guest + "/guest");
		Ble.tile("phoneholder");
		for (int visit = 0; visit < 2; visit++) {
			Ble.press("Car", true);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Start.await(BluetoothDeviceInfoActivity.class).onFriendClick(null);
			Start.await(BluetoothDeviceFriendActivity.class);
			Ble.shows("Delete");
			if (visit == 0) {
				Start.top().onBackPressed();
				Start.await(BluetoothDeviceInfoActivity.class).onBackPressed();
				Start.await(BluetoothDeviceListActivity.class);
			}
		}
		holder.await("clear:13900000009");
		assertEquals(Arrays.asList(me, guest), holder.users);
		ListView list = (ListView) Start.top().findViewById(android.R.id.list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		holder.await("clear:" + guest);
		assertEquals(Arrays.asList(me), holder.users);
	}
}
