package com.dortevex.life.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;
import com.dortevex.life.user.User;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

/** Lamp groups, kept by the cloud stand-in, reached from the light list's menu. */
@RunWith(RobolectricTestRunner.class)
public class LightGroupTest {
	/**
	 * Every group call is a plain GET to this base, with its arguments in the query.
	 */
	private static final String GROUPS = "http://localhost:9090/plugins/life/user/group/";

	private static JSONObject cloud(String call) throws Exception {
		// The "\A" delimiter makes the first token the whole response body, which is then parsed
		// as one JSON object.
		return new JSONObject(new Scanner(new URL(GROUPS + call).openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/** The user's group of that name on the cloud, or null. */
	private static JSONObject group(String name) throws Exception {
		// The user's groups are scanned in order and the first one whose "groupname" matches is
		// returned.
		JSONArray groups = cloud("load?username=" + Family.USER).getJSONArray("userdevicegroups");
		for (int i = 0; i < groups.length(); i++) {
			if (name.equals(groups.getJSONObject(i).getString("groupname"))) {
				return groups.getJSONObject(i);
			}
		}
		return null;
	}

	private static String members(String name) throws Exception {
		// The members come back as the array's JSON text, for example ["fjl5c"] or [], so callers
		// compare exact strings in which order and quoting count. The group must exist, or the
		// null from group() fails here.
		return group(name).getJSONArray("udids").toString();
	}

	/** A new group on the cloud holding udids (comma-joined, may be empty). */
	private static String newGroup(String udids) throws Exception {
		// The suffix is nanoTime modulo 1000000, up to six digits: nanoTime 1234567890 gives
		// "fj567890".
		String name = "fj" + System.nanoTime() % 1000000;
		String id = cloud("new?username=" + Family.USER + "&groupname=" + name).getString("groupid");
		// %5B and %5D are the URL-encoded brackets, so "fjl5c" is sent as [fjl5c] and an empty
		// string as [], which adds no devices.
		cloud("devices/add?groupid=" + id + "&udids=%5B" + udids + "%5D");
		return name;
	}

	/** From the start: the light list, its menu, lamp group control. */
	private static LightGroudActivity groups() throws Exception {
		// The group screen is reached only through the light list of fjl5c and that list's "lamp
		// group control" menu item.
		Activity list = Family.list(Family.LIGHT, "fjl5c");
		Family.menu(list);
		Start.click(list.getString(R.string.lamp_group_control));
		return Start.await(LightGroudActivity.class);
	}

	/** The list position of a group, once it is listed. */
	private static int position(final Activity a, final String name) throws Exception {
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		// The anonymous Callable cannot assign a local variable, so a one-element array carries
		// the found position out of it.
		final int[] at = {-1};
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				// The scan starts at 1 because position 0 is the list's pull header. It keeps the
				// last matching row, and -1 keeps the poll going.
				for (int i = 1; i < list.getAdapter().getCount(); i++) {
					if (name.equals(((JSONObject) list.getAdapter().getItem(i)).optString("groupname"))) {
						at[0] = i;
					}
				}
				return at[0] > 0;
			}
		});
		return at[0];
	}

	private static void until(final String name, final String members) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// A null members argument means waiting until the group no longer exists on the
				// cloud.
				return members == null ? group(name) == null : members.equals(members(name));
			}
		});
	}

	@Test
	public void createAndDelete() throws Exception {
		LightGroudActivity a = groups();
		String name = "fj" + System.nanoTime() % 1000000;
		Family.menu(a);
		Start.click(a.getString(R.string.create_group));
		Family.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText(name);
		Family.ok();
		// a new group is empty: its members' screen opens
		LightCreateGroupActivity members = Start.await(LightCreateGroupActivity.class);
		assertEquals(name, members.getTitle().toString());
		assertEquals("[]", members(name));
		members.onBackPressed();
		Start.await(LightGroudActivity.class);
		// Back on the group list, the new group's row shows its name over a member count of 0.
		Family.shows(name + "\n0");
		ListView list = (ListView) a.findViewById(android.R.id.list);
		int at = position(a, name);
		// The long-click listener is called directly with no view; the OK that follows confirms
		// the delete.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, at);
		Family.ok();
		until(name, null);
		assertTrue(!Start.texts().contains(name));
	}

	@Test
	public void members() throws Exception {
		// The group is created on the cloud before the app starts, so the group list must load it
		// from there.
		String name = newGroup("");
		LightGroudActivity a = groups();
		int at = position(a, name);
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, at, at);
		LightCreateGroupActivity members = Start.await(LightCreateGroupActivity.class);
		// add one: the lights not in the group
		Family.menu(members);
		Start.click(a.getString(R.string.title_activity_choose_device));
		LightDeviceListActivity lights = Start.await(LightDeviceListActivity.class);
		Family.shows("jd-l5c\n" + Start.text(R.string.my_online));
		((ListView) lights.findViewById(android.R.id.list)).performItemClick(null, 1, 1);
		Start.await(LightCreateGroupActivity.class);
		until(name, "[\"fjl5c\"]");
		Family.shows("jd-l5c\n" + Start.text(R.string.my_online));
		// remove it
		((ListView) members.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		Family.ok();
		until(name, "[]");
		// add all, remove all
		Family.menu(members);
		Start.click(a.getString(R.string.title_activity_choose_device));
		Family.menu(Start.await(LightDeviceListActivity.class));
		// "Add all" in the chooser's menu adds every light it lists, here only fjl5c.
		Start.click(a.getString(R.string.light_device_list_add_all));
		Start.await(LightCreateGroupActivity.class);
		until(name, "[\"fjl5c\"]");
		Family.menu(members);
		Start.click(a.getString(R.string.light_group_remove_all));
		Family.ok();
		until(name, "[]");
		cloud("remove?groupid=" + group(name).getString("groupid"));
	}

	/** A member removed elsewhere leaves the members' list when it reloads on return, though the group is then empty. */
	@Test
	public void memberRemovedElsewhereLeavesTheListOnReturn() throws Exception {
		String name = newGroup("fjl5c");
		LightGroudActivity a = groups();
		int at = position(a, name);
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, at, at);
		Family.menu(Start.await(LightGroudControlActivity.class));
		Start.click(a.getString(R.string.title_activity_edit_group));
		LightCreateGroupActivity members = Start.await(LightCreateGroupActivity.class);
		Family.shows("jd-l5c\n" + Start.text(R.string.my_online));
		Family.menu(members);
		Start.click(a.getString(R.string.title_activity_choose_device));
		LightDeviceListActivity lights = Start.await(LightDeviceListActivity.class);
		// The member is removed on the cloud while the chooser is on top, so the members' screen
		// learns of it only when it reloads on return.
		cloud("devices/remove?groupid=" + group(name).getString("groupid") + "&udids=%5Bfjl5c%5D");
		until(name, "[]");
		lights.onBackPressed();
		Start.await(LightCreateGroupActivity.class);
		// The members' list ends with no child views even though the group, now empty, still
		// exists on the cloud.
		Start.until(() -> ((ListView) members.findViewById(R.id.listView)).getChildCount() == 0);
		cloud("remove?groupid=" + group(name).getString("groupid"));
	}

	@Test
	public void control() throws Exception {
		Family.report("fjl5c", "light", "on", "boolean:false", "effect", "int:0");
		String name = newGroup("fjl5c");
		// The accelerometer is added, and shake_switch set, before the control screen opens, so
		// that screen finds the sensor when it starts.
		android.hardware.Sensor accelerometer = ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		LightGroudActivity a = groups();
		SensorManager sensors = (SensorManager) a.getSystemService(Activity.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(accelerometer);
		User.get(a).setBoolean("shake_switch", true);
		int at = position(a, name);
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, at, at);
		Activity control = Start.await(LightGroudControlActivity.class);
		// The control screen gets 300 ms to load before the first tap.
		Start.run(300);
		control.findViewById(R.id.lightStatusView).performClick();
		Family.until("fjl5c", "light", "on", true);
		Family.shows(Start.text(R.string.light_group_light_open));
		control.findViewById(R.id.greenLightButton).performClick();
		Family.until("fjl5c", "light", "hue", 120);
		Family.seek((SeekBar) control.findViewById(R.id.seekBar), 30);
		Family.until("fjl5c", "light", "brightness", 30);
		Family.shows("30%");
		Family.menu(control);
		Start.click(a.getString(R.string.effect_title));
		// The effect dialog's items are numbered from 0 while the stored effect is one higher:
		// item 2 gives effect 3, as item 1 gives 2 and item 0 gives 1 in LightTest.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Family.until("fjl5c", "light", "effect", 3);
		// a shake switches the group the other way, and a tap back again
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {0, 0, 30}).build());
		Family.until("fjl5c", "light", "on", false);
		Family.shows(a.getString(R.string.light_group_light_close));
		control.findViewById(R.id.lightStatusView).performClick();
		Family.until("fjl5c", "light", "on", true);
		// the palette page: a touch sends the colour its angle stands for
		control.findViewById(R.id.tabPalette).performClick();
		Start.run(200);
		android.view.View palette = control.findViewById(R.id.palletTouchView);
		LightTest.touchAt(palette, 60, palette.getWidth() / 3);
		LightTest.hue("fjl5c", 60);
		LightTest.touchAt(palette, 150, palette.getWidth() / 3);
		LightTest.hue("fjl5c", 150);
		cloud("remove?groupid=" + group(name).getString("groupid"));
	}
}
