/*
 * Runs the door-lock screen against the HTTP stubs and the app's connection. Dl.state reads the
 * stub lock's state, and Dl.device pushes changes as if the lock made them. Commands from the
 * screen's buttons must show up in the stub's state, and what the stub reports must reach the
 * screen, toasts and notifications. Other tests add a lock by a scanned code under a second
 * account, link a doorbell as the lock's camera in the account's private data, and open the lock
 * from its card in a roster group. Updates arrive asynchronously, so each step waits with Dl.until
 * before asserting.
 */
package com.dortevex.life.doorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.DeviceGroupActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.google.zxing.client.android.ScanQRActivity;

import java.util.concurrent.Callable;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The door-lock screen and its sheets, what the lock reports, the lock's camera and the lock's card in a group. */
@RunWith(RobolectricTestRunner.class)
public class DoorlockListActivityTest {

	/**
	 * Polling condition that holds once the image view shows the given drawable. A button's image
	 * changes only when the lock's new state comes back, so tests wait on it instead of asserting
	 * at once.
	 */
	private static Callable<Boolean> image(final Activity screen, final int id, final int image) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Dl.image(screen, id) == image;
			}
		};
	}

	@Test
	public void lockIsOpenedLockedAndItsAlarmClearedFromItsScreen() throws Exception {
		DoorlockListActivity screen = Dl.open();
		screen.findViewById(R.id.unlockButton).performClick();
		Dl.password("123456");
		Dl.until(image(screen, R.id.unlockButton, R.drawable.ic_doorlock_button_unlock_lock_selector));
		// After the password, the stub records opening type 9 and the opening account. The
		// provider turns this pair into its app-opened notice.
		assertEquals("9", Dl.state().getString("unlockType"));
		assertEquals(Dl.USER, Dl.state().getString("unlockappuser"));
		screen.findViewById(R.id.normallyOpenButton).performClick();
		Dl.until(image(screen, R.id.normallyOpenButton, R.drawable.ic_doorlock_button_normally_open_true_selector));
		// The lock button closes the lock again: the stub's lock value returns to false and the
		// unlock button goes back to its unlocked-state image.
		screen.findViewById(R.id.lockButton).performClick();
		Dl.until(image(screen, R.id.unlockButton, R.drawable.ic_doorlock_button_unlock_unlock_selector));
		assertEquals("false", Dl.state().getString("lock"));
		screen.findViewById(R.id.lockedButton).performClick();
		Dl.until(image(screen, R.id.lockedButton, R.drawable.ic_doorlock_button_locked_locked_selector));
		assertEquals("2", Dl.state().getString("mode"));

		// The stub raises alarm 2 as if the lock did. Clearing it from the action bar menu sets
		// the stub's value back to 0.
		Dl.device("police=int:2");
		Dl.until(Dl.shows(screen, R.id.alarmTextView, screen.getString(R.string.door_police)));
		Dl.right();
		Start.click(screen.getString(R.string.device_info_clear_alarm));
		Dl.until(Dl.shows(screen, R.id.alarmTextView, screen.getString(R.string.door_no_alarm)));
		assertEquals("0", Dl.state().getString("police"));
	}

	@Test
	public void wiredLockIsAddedByItsCode() throws Exception {
		// A separate account and lock, apart from Dl.USER and Dl.LOCK.
		final String user = "13800000062", wired = "dllj0062@localhost";
		Dl.http("POST", "http://localhost/jdsmart/user/register", "username=" + user + "&password=" + Dl.PASSWORD);
		final HomeActivity home = Dl.launch(user, false);
		// the lock is given up if an earlier run added it: it has no owner then, and may be added
		Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
		Dl.until(roster::isLoaded);
		if (roster.getEntry(wired) != null) {
			roster.removeEntry(roster.getEntry(wired));
		}
		// Waits until the removal reaches the app's device table, so the first scan below starts
		// with no record of the lock.
		Dl.until(() -> {
			Cursor c = home.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[] {wired}, null);
			boolean gone = c.getCount() == 0;
			c.close();
			return gone;
		});
		((GridView) home.findViewById(R.id.homeGridView)).performItemClick(null, 5, 5);
		final DoorlockListActivity screen = Start.await(DoorlockListActivity.class);
		Dl.right();
		Start.click(screen.getString(R.string.door_add_lock));
		Start.click(screen.getString(R.string.door_scan_add));
		ScanQRActivity scan = Start.await(ScanQRActivity.class);
		// The scan result is handed back as if the camera had read it, in the form sudid:<id>.
		scan.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "sudid:dllj0062"));
		scan.finish();
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		assertEquals(add.getString(R.string.device_doorlock), ((TextView) add.findViewById(R.id.name)).getText().toString());
		Start.click(add.getString(R.string.add));
		Start.await(DoorlockListActivity.class);
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((ListView) screen.findViewById(R.id.listView)).getCount() == 1;
			}
		});
		// Checks that the server also lists the lock for the account, not only the screen.
		assertTrue(Dl.http("POST", "http://localhost/core/loadvuserdevicedetail", "username=" + user).contains("dllj0062"));
		// the same code again: the lock is there already
		Dl.right();
		Start.click(screen.getString(R.string.door_add_lock));
		Start.click(screen.getString(R.string.door_scan_add));
		scan = Start.await(ScanQRActivity.class);
		scan.setResult(Activity.RESULT_OK, new Intent().putExtra("result", "sudid:dllj0062"));
		scan.finish();
		// No add screen this time: a toast says the lock is already added, and the list stays on
		// top.
		Start.until(() -> screen.getString(R.string.bluetooth_has_add).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Start.top() instanceof DoorlockListActivity);
	}

	/** What the lock reports by itself reaches the screen and the notifications. */
	@Test
	public void bellAndKeyUnlockAreNotified() throws Exception {
		final DoorlockListActivity screen = Dl.open();
		final NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		// Drops notifications left over from opening the screen, so the checks below see only this
		// report's.
		manager.cancelAll();
		Dl.device("bell=boolean:true&police=int:7");
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.door_diabolo).equals(ShadowToast.getTextOfLatestToast())
						&& !shadowOf(manager).getAllNotifications().isEmpty();
			}
		});
		assertEquals(screen.getResources().getStringArray(R.array.police_status)[7], text(manager));
		// the ring ends by itself
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				// Holds once the lock's row in the door-lock table has bell back at 0.
				Cursor c = screen.getContentResolver().query(DoorlockMetaData.CONTENT_URI, null, "jid=? and bell=0", new String[] {Dl.LOCK + "@localhost"}, null);
				boolean rang = c.moveToFirst();
				c.close();
				return rang;
			}
		});
		manager.cancelAll();
		// Opening type 4 should bring the key-opened notice.
		Dl.device("lock=boolean:true&unlockType=int:4");
		Dl.until(image(screen, R.id.unlockButton, R.drawable.ic_doorlock_button_unlock_lock_selector));
		assertEquals(screen.getString(R.string.door_key_opens_lock), text(manager));
	}

	/**
	 * Text of the first notification; callers cancel all notifications first, so index 0 is the
	 * one the report made.
	 */
	private static String text(NotificationManager manager) {
		return shadowOf(manager).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * The account's private XML data for the lock's links, returned as a string that is searched
	 * for the doorbell's id.
	 */
	private static String relation() throws Exception {
		return PrivateDataManager.getInstanceFor(LifeKit.getConnection()).getPrivateData("relation", "relation:doorlock").toXML().toString();
	}

	/** A door bell of the account becomes the lock's camera, and a long press unlinks it. */
	@Test
	public void doorBellBecomesTheLocksCamera() throws Exception {
		final DoorlockListActivity screen = Dl.open();
		// The camera icon is waited for rather than assumed visible when the screen opens.
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.cameraImageView).getVisibility() == View.VISIBLE;
			}
		});
		screen.findViewById(R.id.cameraImageView).performClick();
		DoorCameraActivity cameras = Start.await(DoorCameraActivity.class);
		assertEquals(screen.getString(R.string.door_lock_camera), cameras.getTitle().toString());
		final ListView list = (ListView) cameras.findViewById(R.id.listView);
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 1;
			}
		});
		// Picking the only doorbell links it and returns to the lock screen. The link is then
		// checked in the private data, and a long press with confirm removes it.
		list.performItemClick(null, 0, 0);
		Start.await(DoorlockListActivity.class);
		Dl.until(Dl.shows(screen, R.id.statusTextView, screen.getString(R.string.door_has_add_camera)));
		Dl.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return relation().contains("dbl0061");
			}
		});
		screen.findViewById(R.id.cameraImageView).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dl.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !relation().contains("dbl0061");
			}
		});
	}

	/**
	 * Index of the grid item equal to "Door", or -1 while it is not there yet; the items are
	 * compared as group names.
	 */
	private static int door(GridView groups) {
		for (int i = 0; i < groups.getCount(); i++) {
			if ("Door".equals(groups.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	/** The lock's card in a device group shows it and opens its screen. */
	@Test
	public void lockCardInAGroupOpensTheLock() throws Exception {
		HomeActivity home = Dl.launch(Dl.USER, false);
		Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
		// Reuses a Door group or membership left by an earlier run, and creates or adds only what
		// is missing.
		RosterGroup group = roster.getGroup("Door") != null ? roster.getGroup("Door") : roster.createGroup("Door");
		if (!group.contains(Dl.LOCK + "@localhost")) {
			group.addEntry(roster.getEntry(Dl.LOCK + "@localhost"));
		}
		home.findViewById(R.id.groupTab).performClick();
		final GridView groups = (GridView) home.findViewById(R.id.listView);
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return door(groups) >= 0;
			}
		});
		groups.performItemClick(null, door(groups), 0);
		DeviceGroupActivity devices = Start.await(DeviceGroupActivity.class);
		ListView list = (ListView) devices.findViewById(R.id.listView);
		// Builds the first row straight from the adapter, so its type and fields can be checked.
		View card = list.getAdapter().getView(0, null, list);
		assertTrue(card instanceof DoorlockWidgetView);
		assertEquals("jd-dlplus", ((TextView) card.findViewById(R.id.name)).getText().toString());
		assertEquals(R.drawable.ic_device_doorlock_online, shadowOf(((ImageView) card.findViewById(R.id.iconImageView)).getDrawable()).getCreatedFromResId());
		list.performItemClick(card, 0, 0);
		DoorlockListActivity screen = Start.await(DoorlockListActivity.class);
		Dl.until(Dl.shows(screen, R.id.batteryTextView, "80%"));
		assertEquals("jd-dlplus", screen.getTitle().toString());
		// opened by its link, the screen follows what the lock reports
		Dl.device("battery=int:44");
		Dl.until(Dl.shows(screen, R.id.batteryTextView, "44%"));
	}
}
