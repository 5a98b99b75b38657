/*
 * Drives the get-home, leave-home and door-lock alarm presets through add, change and remove,
 * checking each step both in the screen's list and in what the cloud stores for the account. The
 * helpers first clear both cloud tables and open the preset screen from the scene menu's popup,
 * then pick devices in the device dialog. While a preset is saved its listener is wrapped in a
 * proxy that records callback names. A light's name is changed before the get-home and leave-home
 * cases and restored afterwards, so the description shows a name containing a space.
 */
package com.dortevex.life.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.activity.SceneListActivity;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceMetaData;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.jivesoftware.smack.roster.Roster;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The get-home and leave-home presets and the door-lock alarm linkage on the cloud. */
@RunWith(RobolectricTestRunner.class)
public class PresetTest {
	/**
	 * Cloud endpoints of the two preset tables; the load, remove and other actions are appended as
	 * path segments.
	 */
	static final String HOME = "http://localhost/jdsmart/leaveorbackhomescene/", ALERT = "http://localhost/jdsmart/doorlockalertscene/";

	/**
	 * Sends a POST with no body and reads the whole response: the \A delimiter makes the scanner
	 * return the entire stream as one token, which is parsed as a JSON object.
	 */
	static JSONObject post(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		http.setRequestMethod("POST");
		try (InputStream in = http.getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	/** The account's presets of a table on the cloud. */
	static JSONArray stored(String base, String table) throws Exception {
		return post(base + "load/13800000021").getJSONArray(table);
	}

	/** A preset screen opened from the scene menu screen's add menu, none stored before. */
	static <T extends Activity> T open(int entry, Class<T> screen) throws Exception {
		// Each row is the endpoint, the JSON array's key in the load answer, and the key holding a
		// row's id for removal; every stored preset of both tables is removed so the tests see
		// only their own rows.
		for (String[] t : new String[][] { { HOME, "leaveorbackhomescenes", "id" }, { ALERT, "doorlockalertscenes", "doorlockalertsceneid" } }) {
			JSONArray old = stored(t[0], t[1]);
			for (int i = 0; i < old.length(); i++) {
				post(t[0] + "remove/" + old.getJSONObject(i).getString(t[2]));
			}
		}
		HomeActivity home = SceneTest.home();
		home.getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		Start.click("Scenes");
		SceneListActivity scenes = Start.await(SceneListActivity.class);
		SceneTest.done();
		((PopupWindow) Start.field(SceneListActivity.class, "mPopupWindow").get(scenes)).getContentView().findViewById(entry).performClick();
		return Start.await(screen);
	}

	/** In the showing device dialog: the device with that udid. */
	static void pick(String udid) throws Exception {
		// Clicks every row whose jid starts with the udid followed by "@", so a longer udid
		// sharing the prefix does not match; the dialog must have closed after the click.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++) {
			if (((Bundle) list.getItemAtPosition(i)).getString("jid").startsWith(udid + "@")) {
				list.performItemClick(null, i, i);
			}
		}
		assertTrue(!dialog.isShowing());
		Start.run(50);
	}

	/**
	 * Depth-first search returning the first ListView found, or null when there is none; a view
	 * that is not a ViewGroup ends the loop at once.
	 */
	static ListView find(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void until(AdapterView<?> list, int rows) throws Exception {
		Start.until(() -> list.getAdapter().getCount() == rows);
	}

	/** Until the screen's form is back to adding, as it is after a change. */
	static void reset(Activity screen) throws Exception {
		// While a preset is being changed the form shows the change label; its disappearance means
		// the save has finished and the form is back to adding.
		Start.until(() -> !Start.texts().contains(screen.getString(R.string.parkinglock_change)));
	}

	/** Names the account's device, as its rename screen does: in the roster and in its row. */
	static void name(String udid, String name) throws Exception {
		// Sets the name both in the XMPP roster entry and in the device row, the two places the
		// name is read from.
		Roster.getInstanceFor(LifeKit.getConnection()).getEntry(udid + "@localhost").setName(name);
		ContentValues values = new ContentValues();
		values.put("name", name);
		Start.top().getContentResolver().update(DeviceMetaData.CONTENT_URI, values, "jid=?", new String[] { udid + "@localhost" });
	}

	/** Lock and a delayed light (its name with a space) picked, added; tapped, disabled, changed; long-pressed, removed. */
	static JSONObject addChangeRemove(int entry, Class<? extends Activity> type, String mode, String description) throws Exception {
		Activity screen = open(entry, type);
		name("l5c0021", "Porch lamp");
		try {
			return addChangeRemove(screen, type, mode, description);
		} finally {
			name("l5c0021", "jd-l5c");
		}
	}

	private static JSONObject addChangeRemove(Activity screen, Class<? extends Activity> type, String mode, String description) throws Exception {
		// Door lock first, then the first light cell opens the picker for the light, whose
		// settings screen follows.
		screen.findViewById(R.id.doorlockLinearLayout).performClick();
		pick("dlpl0021");
		AdapterView<?> lights = (AdapterView<?>) screen.findViewById(R.id.lightGridView);
		lights.performItemClick(null, 0, 0);
		pick("l5c0021");
		SceneDeviceSettingActivity setting = Start.await(SceneDeviceSettingActivity.class);
		((Spinner) setting.findViewById(R.id.timerSpinner)).setSelection(6);
		// Spinner position 6 is the one-minute delay: the stored preset later carries delaytime
		// 60000 ms.
		Start.run(100);
		Start.click(setting.getString(R.string.done));
		Start.await(type);
		assertTrue(Start.texts(), Start.texts().contains(description));
		// the light's cell: the delay label, the delay, the action
		View cell = lights.getAdapter().getView(0, null, lights);
		// The cell reads the delay label, then "1分", then the light-off action.
		assertEquals(screen.getString(R.string.scene_delay_time) + "1分" + screen.getString(R.string.timer_light_off),
				((TextView) cell.findViewById(R.id.timeTextView)).getText().toString());
		SceneClientApi.SceneListener real = SceneClientApi.mSceneListener;
		List<String> results = new ArrayList<String>();
		// The proxy records each callback's name and forwards it unchanged to the real listener,
		// so the order of server replies can be checked.
		SceneClientApi.mSceneListener = (SceneClientApi.SceneListener) Proxy.newProxyInstance(real.getClass().getClassLoader(),
				new Class<?>[] { SceneClientApi.SceneListener.class }, (proxy, method, args) -> {
					results.add(method.getName());
					return method.invoke(real, args);
				});
		SceneTest.done();
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listview);
		until(list, 1);
		// The first callback after saving must be the add, not an update.
		assertEquals("onAddScene", results.get(0));
		JSONObject added = stored(HOME, "leaveorbackhomescenes").getJSONObject(0);
		assertEquals(mode, added.getString("scenename"));
		assertEquals(description, added.getString("description"));
		assertEquals("dlpl0021", added.getString("doorlockudid"));
		assertEquals(true, added.getBoolean("enablevalue"));

		// Tapping the row loads it into the form for change; unchecking the switch then saving
		// must store enablevalue false.
		list.performItemClick(null, 0, 0);
		((CheckBox) screen.findViewById(R.id.switchButton)).setChecked(false);
		SceneTest.done();
		reset(screen);
		until(list, 1);
		// Checked with contains rather than by position, since other callbacks may arrive before
		// the update.
		assertTrue(results.toString(), results.contains("onUpdataScene"));
		assertEquals(false, stored(HOME, "leaveorbackhomescenes").getJSONObject(0).getBoolean("enablevalue"));

		// Long-press then OK removes the preset; both the list and the cloud table must end empty.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Start.click(screen.getString(android.R.string.ok));
		until(list, 0);
		assertEquals(0, stored(HOME, "leaveorbackhomescenes").length());
		return added;
	}

	@Test
	public void getHomePresetUnlocksAndLightsOn() throws Exception {
		JSONObject added = addChangeRemove(R.id.gethome, GetHomeActivity.class, "回家模式", "当jd-dlplus开锁,Porch lamp延时1分关灯");
		// The get-home preset triggers on unlock, stored as doorlockstatus 0; leave-home stores 1.
		assertEquals(0, added.getInt("doorlockstatus"));
		JSONObject light = added.getJSONArray("lightservicelist").getJSONObject(0);
		assertEquals("l5c0021", light.getString("udid"));
		assertEquals("Porch lamp", light.getString("nickname"));
		assertEquals("false", light.getString("status"));
		// 60000 ms is the one-minute delay picked in the settings screen.
		assertEquals(60000, light.getInt("delaytime"));
	}

	@Test
	public void descriptionSeparatesEachLight() throws Exception {
		List<JSONObject> lights = Arrays.asList(new JSONObject().put("nickname", "A").put("status", true),
				new JSONObject().put("nickname", "B").put("status", false).put("delaytime", 60000));
		// Lights are joined by commas after the lock clause; A with status true and no delay gives
		// its on text, B with delaytime 60000 gives the delay label "延时1分" before its off text.
		assertEquals("当Lock开锁,A开灯,B延时1分关灯", SceneClientApi.getDesc(lights, "Lock", "true"));
	}

	@Test
	public void leaveHomePresetLocks() throws Exception {
		assertEquals(1, addChangeRemove(R.id.leavehome, LeaveHomeActivity.class, "离家模式", "当jd-dlplus上锁,Porch lamp延时1分关灯").getInt("doorlockstatus"));
	}

	@Test
	public void doorLockAlarmLinkageIsAddedChangedAndRemoved() throws Exception {
		// The alarm linkage needs the door lock, the motion sensor and the siren, each picked from
		// its own icon.
		SettingupActivity screen = open(R.id.settingup, SettingupActivity.class);
		int[] icons = { R.id.doorlockIconImageView, R.id.pirIconImageView, R.id.sirenIconImageView };
		String[] udids = { "dlpl0021", "pir010021", "siren010021" };
		for (int i = 0; i < 3; i++) {
			screen.findViewById(icons[i]).performClick();
			pick(udids[i]);
		}
		SceneTest.done();
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listview);
		until(list, 1);
		// The row shows the three device names joined with "+".
		assertTrue(Start.texts().contains("jd-dlplus+jd-pir01+jd-siren01"));
		JSONObject added = stored(ALERT, "doorlockalertscenes").getJSONObject(0);
		assertEquals("pir010021", added.getString("pirudid"));
		assertEquals("siren010021", added.getString("sirenudid"));
		assertEquals(true, added.getBoolean("enablevalue"));

		list.performItemClick(null, 0, 0);
		((CheckBox) screen.findViewById(R.id.switchButton)).setChecked(false);
		SceneTest.done();
		reset(screen);
		assertEquals(false, stored(ALERT, "doorlockalertscenes").getJSONObject(0).getBoolean("enablevalue"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Start.click(screen.getString(android.R.string.ok));
		until(list, 0);
		assertEquals(0, stored(ALERT, "doorlockalertscenes").length());
	}
}
