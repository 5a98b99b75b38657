/*
 * Drives the door lock's advanced settings screen and the screens it opens, then checks where each
 * change lands. A change may land in the state Dl.state() returns, in the user private data on the
 * XMPP connection, in the HTTP service on localhost, or in the cloud log file. Most tests reach
 * the screen through settings(). They then wait on conditions built by lock(), toast() and count()
 * instead of asserting at once, because the results arrive after the tap.
 */
package com.dortevex.life.doorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The lock's advanced settings and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class DoorlockSettingActivityTest {

	/**
	 * Reaches the settings screen the way a user does: it calls Dl.open() and Dl.right(), taps the
	 * entry labelled with the advanced_setup string, and returns the settings activity once
	 * Start.await finds it.
	 */
	private static DoorlockSettingActivity settings() throws Exception {
		DoorlockListActivity screen = Dl.open();
		Dl.right();
		Start.click(screen.getString(R.string.advanced_setup));
		return Start.await(DoorlockSettingActivity.class);
	}

	/**
	 * Builds a condition that holds once the string stored under key in Dl.state() equals value,
	 * for example "true" for mute or "3" for mode.
	 */
	private static Callable<Boolean> lock(final String key, final String value) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value.equals(Dl.state().getString(key));
			}
		};
	}

	/**
	 * Holds once the latest toast has exactly this text; text is the receiver of equals, so a null
	 * latest text reads as false rather than throwing.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/**
	 * Writes into the view with this id in whichever activity Start.top() returns, so the screen
	 * holding that field must already be on top.
	 */
	private static void type(int id, String text) {
		((TextView) Start.top().findViewById(id)).setText(text);
	}

	@Test
	public void settingsAreSentToTheLock() throws Exception {
		final DoorlockSettingActivity settings = settings();
		settings.findViewById(R.id.muteCheckBox).performClick();
		Dl.until(lock("mute", "true"));
		// Opening the volume dialog with a null view and picking item index 2 is expected to store
		// volume "2".
		settings.onVolumeClick(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Dl.until(lock("volume", "2"));

		// The tamper switch asks for a password. The first attempt with 000000 must bring the
		// mistake toast and leave tamper at "false". A second click with 123456 must store "true"
		// and leave the box checked.
		final CheckBox tamper = (CheckBox) settings.findViewById(R.id.tamperCheck);
		tamper.performClick();
		Dl.password("000000");
		Dl.until(toast(settings.getString(R.string.door_password_mistake)));
		assertEquals("false", Dl.state().getString("tamper"));
		tamper.performClick();
		Dl.password("123456");
		Dl.until(lock("tamper", "true"));
		Dl.until(tamper::isChecked);

		settings.findViewById(R.id.antiCheck).performClick();
		// Confirming the dialog that the anti box opens must store mode "3" and leave the box
		// checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dl.until(lock("mode", "3"));
		Dl.until(() -> ((CheckBox) settings.findViewById(R.id.antiCheck)).isChecked());

		CheckBox alarm = (CheckBox) settings.findViewById(R.id.alarmCheckBox);
		final String url = "http://localhost/service/doorlock/alarm?udid=" + Dl.LOCK + "&username=" + Dl.USER;
		// enable is the opposite of what the alarm service reports now, that is, the value the
		// click should produce. Example: the service says false, so enable is true. The first wait
		// holds once the box shows unchecked, matching the service. The click then checks the box,
		// and the second wait holds once the service reports true.
		final boolean enable = !new JSONObject(Dl.http("GET", url, null)).getJSONObject("result").getBoolean("enable");
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return ((CheckBox) settings.findViewById(R.id.alarmCheckBox)).isChecked() != enable;
			}
		});
		alarm.performClick();
		Dl.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new JSONObject(Dl.http("GET", url, null)).getJSONObject("result").getBoolean("enable") == enable;
			}
		});
	}

	@Test
	public void unlockModeIsSetWithTheMasterPassword() throws Exception {
		DoorlockSettingActivity settings = settings();
		// Picking the finger-and-password radio, confirming and giving the master password must
		// store unmode "2". The settings screen then shows entry 1 of the unlock_mode array.
		settings.findViewById(R.id.lockmodeLinearLayout).performClick();
		final DoorlockUnlockModeSettingActivity mode = Start.await(DoorlockUnlockModeSettingActivity.class);
		((RadioGroup) mode.findViewById(R.id.unlockModeGroup)).check(R.id.fingerPwdButton);
		Dl.right();
		Dl.password("123456");
		Dl.until(lock("unmode", "2"));
		// the screen closes by itself once the lock confirms the mode
		Start.await(DoorlockSettingActivity.class);
		assertTrue(mode.isFinishing());
		Dl.until(Dl.shows(settings, R.id.unlockModeText, settings.getResources().getStringArray(R.array.unlock_mode)[1]));
	}

	/**
	 * Turns the "user" element in namespace "user:doorlock" from the account's private data into
	 * XML text, so a test can search it for a name.
	 */
	private static String users() throws Exception {
		return PrivateDataManager.getInstanceFor(LifeKit.getConnection()).getPrivateData("user", "user:doorlock").toXML().toString();
	}

	/** A password user the lock reported is named, then deleted. */
	@Test
	public void lockUserIsNamedAndDeleted() throws Exception {
		// The reported event with user1 set to 5 gives the password list an entry to name.
		Dl.device("lock=boolean:true&unlockType=int:3&user1=int:5");
		DoorlockSettingActivity settings = settings();
		// no names left by an earlier run
		PrivateDataManager.getInstanceFor(LifeKit.getConnection()).setPrivateData(new DoorlockUser());
		settings.onPassWordClick(null);
		DoorlockUserPasswordActivity users = Start.await(DoorlockUserPasswordActivity.class);
		Start.run(1000);
		Dl.right();
		Start.await(DoorlockEditPasswordActivity.class);
		Start.click("Select number");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(100); // a dialog button's click comes through the main looper
		// The number picked in the dialog is read back, so the expected row text can be built from
		// it through DoorlockProvider.parseUserId.
		String uid = ((TextView) Start.top().findViewById(R.id.mLockPassNumberEditText)).getText().toString();
		type(R.id.mLockPassUserNameEditText, "Alice");
		Dl.right();
		Start.await(DoorlockUserPasswordActivity.class);
		// The row must read the name, a line break, the serial-number label and the parsed id, and
		// the same name must also reach private data.
		Start.until(() -> Start.texts().contains("Alice\n" + users.getString(R.string.door_serial_number) + DoorlockProvider.parseUserId(Integer.parseInt(uid))));
		assertTrue(users().contains("Alice"));

		ListView list = (ListView) users.findViewById(android.R.id.list);
		// Long-pressing position 1 and picking dialog item 0 deletes the user; the name must then
		// leave both the list texts and private data.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dl.until(new Callable<Boolean>() {
			public Boolean call() {
				return !Start.texts().contains("Alice");
			}
		});
		assertTrue(!users().contains("Alice"));
	}

	/**
	 * Sends down, move and up events at x=10, each 10 ms after the last, from one start time.
	 * pull(view, 600, 10) drags toward the top, a pull up, and pull(view, 10, 600) drags toward
	 * the bottom.
	 */
	private static void pull(View view, int from, int to) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, from, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, to, 0));
	}

	/** The unlock history, ten a page, the next page on a pull up, page one again on a pull down. */
	@Test
	public void unlockHistoryIsPaged() throws Exception {
		// Eleven events for users 10 to 20 give the lock a second page of records. That page's
		// real length is read from the service before the screen opens rather than assumed.
		for (int i = 0; i < 11; i++) {
			Dl.device("lock=boolean:true&unlockType=int:3&user1=int:" + (10 + i));
		}
		String page = "http://localhost:9090/plugins/thirdparty/service/doorlock/unlock/load?size=10&udid=" + Dl.LOCK + "&page=";
		final int second = new JSONObject(Dl.http("GET", page + 2, null)).getJSONArray("records").length();
		DoorlockListActivity screen = Dl.open();
		Dl.right();
		Start.click(screen.getString(R.string.door_directions_for_use));
		DoorlockOpenRecordActivity history = Start.await(DoorlockOpenRecordActivity.class);
		final View pullView = history.findViewById(R.id.mLockUserPassListView);
		final ListView list = (ListView) history.findViewById(android.R.id.list);
		Dl.until(count(list, 10));
		assertTrue(Start.texts().contains(history.getString(R.string.door_the_user_password) + "020" + history.getString(R.string.door_open_lock)));
		// Selecting the last row first puts the list at its end before the upward drag. Later,
		// scrolling to position 0 and waiting a second puts it at the top before the downward
		// drag.
		list.setSelection(list.getCount() - 1);
		Start.run(100);
		pull(pullView, 600, 10);
		// After the pull up the list holds page one plus page two, 10 + second rows, and after the
		// pull down it is back to 10.
		Dl.until(count(list, 10 + second));
		list.smoothScrollToPosition(0);
		Start.run(1000);
		pull(pullView, 10, 600);
		Dl.until(count(list, 10));
	}

	/**
	 * The adapter count is one above the rows checked, so count(list, 10) holds when getCount()
	 * returns 11.
	 */
	private static Callable<Boolean> count(final ListView list, final int rows) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() - 1 == rows;
			}
		};
	}

	/** The duress alarm's message and contacts are stored. */
	@Test
	public void duressAlarmIsStored() throws Exception {
		// Resets the duress setting on the service to disabled, with an empty message and phone,
		// so the values checked at the end come from this run.
		Dl.http("GET", "http://localhost:9090/plugins/thirdparty/service/doorlock/help/set?udid=" + Dl.LOCK + "&enable=false&message=&phone=", null);
		DoorlockSettingActivity settings = settings();
		settings.findViewById(R.id.policeLinearLayout).performClick();
		DoorlockIntimidationAlarmActivity alarm = Start.await(DoorlockIntimidationAlarmActivity.class);
		Start.run(500);
		((CheckBox) alarm.findViewById(R.id.alarmCheckBox)).setChecked(true);
		Dl.right();
		assertEquals(alarm.getString(R.string.door_input_message), ShadowToast.getTextOfLatestToast());
		alarm.onEditMessageClick(null);
		Start.await(DoorlockIntimidationAlarmMessageActivity.class);
		type(R.id.messageEditText, "Help at the door");
		Dl.right();
		Start.await(DoorlockIntimidationAlarmActivity.class);
		Dl.right();
		assertEquals(alarm.getString(R.string.door_add_contacts), ShadowToast.getTextOfLatestToast());
		alarm.onAddContactClick(null);
		Start.await(DoorlockIntimidationAlarmContactActivity.class);
		type(R.id.phoneEditText, "13900000001");
		Dl.right();
		Start.await(DoorlockIntimidationAlarmActivity.class);
		Dl.right();
		Start.await(DoorlockSettingActivity.class);
		JSONObject stored = new JSONObject(Dl.http("GET", "http://localhost:9090/plugins/thirdparty/service/doorlock/help/load?udid=" + Dl.LOCK, null)).getJSONObject("result");
		assertEquals("true", stored.getString("enable"));
		assertEquals("Help at the door", stored.getString("message"));
		// The stored phone is expected with "+86-" in front of the typed number.
		assertEquals("+86-13900000001", stored.getString("phone"));
	}

	/** A high-temperature alarm contact is added (a phone number is needed). */
	@Test
	public void highTemperatureContactIsAdded() throws Exception {
		DoorlockSettingActivity settings = settings();
		settings.findViewById(R.id.highPoliceLinearLayout).performClick();
		Start.await(DoorlockHightemperatureActivity.class);
		Dl.right();
		DoorlockHightemperatureAddActivity add = Start.await(DoorlockHightemperatureAddActivity.class);
		// A nanoTime suffix makes the name unique, so the log line matched comes from this run;
		// the first save without a phone must be refused with a toast.
		String name = "Bob" + System.nanoTime();
		type(R.id.nameEditText, name);
		Dl.right();
		assertEquals(add.getString(R.string.bluetooth_input_phone_number), ShadowToast.getTextOfLatestToast());
		type(R.id.phoneEditText, "13900000002");
		Dl.right();
		Start.await(DoorlockHightemperatureActivity.class);
		// The whole cloud log is read as UTF-8 and must contain the request path with lock id,
		// name and phone, followed by the 200 status.
		assertTrue(new String(Files.readAllBytes(Paths.get("stubs/run/cloud.log")), "UTF-8")
				.contains("/jdsmart/doorlock/notice/hightempman/add/" + Dl.LOCK + "/" + name + "/13900000002 -> 200"));
	}

	/** A contact name with a space reaches the cloud encoded in the path (it crashed the screen). */
	@Test
	public void highTemperatureContactWithASpaceIsAdded() throws Exception {
		settings().findViewById(R.id.highPoliceLinearLayout).performClick();
		Start.await(DoorlockHightemperatureActivity.class);
		Dl.right();
		Start.await(DoorlockHightemperatureAddActivity.class);
		long n = System.nanoTime();
		type(R.id.nameEditText, "Bob Smith" + n);
		type(R.id.phoneEditText, "13900000002");
		Dl.right();
		Start.await(DoorlockHightemperatureActivity.class);
		// The space in the name must appear as %20 in the logged path.
		assertTrue(new String(Files.readAllBytes(Paths.get("stubs/run/cloud.log")), "UTF-8")
				.contains("/jdsmart/doorlock/notice/hightempman/add/" + Dl.LOCK + "/Bob%20Smith" + n + "/13900000002 -> 200"));
	}
}
