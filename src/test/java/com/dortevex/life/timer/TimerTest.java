/*
 * Tests timers end to end against simulated devices. device() signs in, opens a home tile, waits
 * for the device to come online and for the timer provider's reload, and then taps into the device
 * screen. The light test adds a 07:30 timer through the repeat and task pickers, turns it off,
 * then deletes it. The switch test adds a 06:45 channel timer and removes it through TimerService
 * itself. Both read the device's own timer state through item() and has() and the screen lists
 * through row() and list(). They poll with Start.until because the device reports changes back
 * asynchronously.
 */
package com.dortevex.life.timer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Dj;
import com.dortevex.life.light.LightHueActivity;
import com.dortevex.life.lightswitch.LightSwitchActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Jobs: timers of a light (list, add with repeat days and task, edit, remove) and of a switch channel, kept by the device. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * Runs before each test, so every media source gets media info and the picker's sound can be
	 * prepared.
	 */
	@Before
	public void tick() {
		// the time picker's tick sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** The device's newest timer item at that time of day, or null. */
	private static JSONObject item(String udid, int time) throws Exception {
		// Times are seconds since midnight; if the device has no timer state the list is empty and
		// the result is null.
		JSONObject timer = Dj.state(udid, "timer"), found = null;
		JSONArray items = timer == null ? new JSONArray() : timer.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			// When several items share a time, the one with the largest timestamp wins; on equal
			// timestamps the first one seen is kept.
			if (it.getInt("time") == time && (found == null || it.getLong("timestamp") > found.getLong("timestamp"))) {
				found = it;
			}
		}
		return found;
	}

	private static boolean has(String udid, int time, long timestamp) throws Exception {
		JSONObject item = item(udid, time);
		// Matching the timestamp too means a newer timer at the same time does not count as this
		// one.
		return item != null && item.getLong("timestamp") == timestamp;
	}

	/** The position of the timer in the list, or -1. */
	private static int row(ListView list, long timestamp) {
		// The adapter is checked on every pass, because a list that has no adapter yet must give
		// -1 rather than throw.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof TimerService.Item && ((TimerService.Item) item).getTimestamp() == timestamp) {
				return i;
			}
		}
		return -1;
	}

	/** The list under root that shows the timer, or null. */
	private static ListView list(View root, long timestamp) {
		// Depth first: the root itself is checked before its children, and the first list found to
		// show the timer is returned.
		if (root instanceof ListView && row((ListView) root, timestamp) >= 0) {
			return (ListView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			ListView found = list(((ViewGroup) root).getChildAt(i), timestamp);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Shared by both tests: sign in, open the device's tile and wait for it to be online.
	 */
	private static Activity device(int tile, String udid, Class<? extends Activity> screen) throws Exception {
		Dj.launch(Dj.USER);
		Dj.tile(tile);
		Dj.until(udid, "online=1");
		// the timer provider reloads a device's timers 0-5 s after it came online
		Start.run(100);
		// Idling the main looper for the full 5 s makes sure the provider's delayed reload has run
		// before the device screen is opened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dj.tap(udid, false);
		Activity activity = Start.await(screen);
		return activity;
	}

	@Test
	public void lightTimerIsAddedEditedAndRemoved() throws Exception {
		Activity light = device(Dj.LIGHT, "djl5c", LightHueActivity.class);
		Dj.right();
		Start.click(light.getString(R.string.title_activity_timer));
		TimerListActivity list = Start.await(TimerListActivity.class);
		Dj.right();
		TimerActivity timer = Start.await(TimerActivity.class);
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		// 7 h 30 min becomes 7*3600 + 30*60 = 27000 s, the time later looked up on the device.
		picker.setCurrentHour(7);
		picker.setCurrentMinute(30);
		timer.onShowRepeatClick(null);
		ListView days = (ListView) Start.await(TimerRepeatEditActivity.class).findViewById(R.id.listView);
		// Rows 0 and 6 are Sunday and Saturday; after toggling both, the repeat line must read
		// weekday.
		days.performItemClick(null, 0, 0);
		days.performItemClick(null, 6, 6);
		Dj.right();
		Start.await(TimerActivity.class);
		assertEquals(timer.getString(R.string.weekday), ((TextView) timer.findViewById(R.id.repeat)).getText().toString());
		timer.onShowTaskClick(null);
		((ListView) Start.await(TimerTaskEditActivity.class).findViewById(R.id.listView)).performItemClick(null, 1, 1);
		Start.await(TimerActivity.class);
		assertEquals(timer.getString(R.string.timer_light_off), ((TextView) timer.findViewById(R.id.action)).getText().toString());
		Dj.right();
		Start.await(TimerListActivity.class);
		// kept by the device, which reports its timers back to the list
		Start.until(() -> item("djl5c", 27000) != null);
		JSONObject added = item("djl5c", 27000);
		// Repeat 62 is 0x3e, bits 1–5, Monday to Friday; enable must be true for a new timer.
		assertEquals("62 o=0 true", added.getString("repeat") + " " + added.getString("action") + " " + added.getString("enable"));
		final long timestamp = added.getLong("timestamp");
		final ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The device has the timer before the list necessarily shows it, so the list is polled
		// separately.
		Start.until(() -> row(rows, timestamp) >= 0);

		int i = row(rows, timestamp);
		rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
		TimerActivity edit = Start.await(TimerActivity.class);
		assertEquals(edit.getString(R.string.timer_edit_task), edit.getTitle().toString());
		((CheckBox) edit.findViewById(R.id.taskCheckBox)).setChecked(false);
		Dj.right();
		Start.await(TimerListActivity.class);
		Start.until(() -> "false".equals(item("djl5c", 27000).getString("enable")));

		// The list is reloaded after the edit, so the row is found again rather than reused.
		Start.until(() -> row(rows, timestamp) >= 0);
		i = row(rows, timestamp);
		// Called straight through the listener, since the click needs no real row view; the
		// positive button then confirms the removal.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, rows.getAdapter().getItemId(i));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Removal must show on both sides: gone from the device and gone from the list.
		Start.until(() -> !has("djl5c", 27000, timestamp) && row(rows, timestamp) < 0);
	}

	@Test
	public void switchChannelTimerReachesTheDevice() throws Exception {
		Activity screen = device(Dj.LIGHTSWITCH, "djltsw", LightSwitchActivity.class);
		Start.click(screen.getString(R.string.timer_add));
		TimerLightSwitchActivity timer = Start.await(TimerLightSwitchActivity.class);
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		// 6 h 45 min becomes 21600 + 2700 = 24300 s.
		picker.setCurrentHour(6);
		picker.setCurrentMinute(45);
		// Sunday to Thursday for a new timer, and Saturday
		((GridView) timer.findViewById(R.id.dateGridView)).performItemClick(null, 6, 6);
		((CheckBox) timer.findViewById(R.id.cbSwitch)).setChecked(false);
		Dj.right();
		Start.await(LightSwitchActivity.class);
		Start.until(() -> item("djltsw", 24300) != null);
		JSONObject added = item("djltsw", 24300);
		// Sunday to Thursday is bits 0–4 = 31; adding Saturday's bit 6 (64) gives 95. An unchecked
		// switch gives channel 1's off action, s1=0.
		assertEquals("95 s1=0", added.getString("repeat") + " " + added.getString("action"));

		// channel 1's list shows what the device reports; then it is removed again
		final long timestamp = added.getLong("timestamp");
		// The timer counts as shown once any list in the window has it; channel 1's list is the
		// one expected.
		Start.until(() -> list(screen.getWindow().getDecorView(), timestamp) != null);
		TimerService.Item item = new TimerService.Item();
		item.setTimestamp(timestamp);
		item.setAction("s1=0");
		item.setType(TimerService.ItemType.remove);
		// Removal goes through TimerService over the app's XMPP connection, with the same
		// timestamp and action that the device reported.
		new TimerService("djltsw@localhost", LifeKit.getConnection()).update(item);
		Start.until(() -> !has("djltsw", 24300, timestamp));
	}
}
