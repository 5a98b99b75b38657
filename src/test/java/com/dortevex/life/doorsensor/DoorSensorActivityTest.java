/*
 * Checks the Wi-Fi door sensor screen against device reports made through Sensors. The door
 * checkbox follows the fire flag, while the status text and notification follow the alarm flag.
 * The scene list opens SceneActivity with or without a scene id. Both tests start the device with
 * fire and alarm false and call Sensors.launch() before reading anything.
 */
package com.dortevex.life.doorsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.scene.SceneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi door sensor's screen (door state, its scenes) and store. */
@RunWith(RobolectricTestRunner.class)
public class DoorSensorActivityTest {
	private static final String DOOR = "ds010081";

	@Test
	public void showsTheDoorAndTheScenesItTriggersAndAddsOne() throws Exception {
		// The scene "Door opened" has this sensor with fire true as its trigger and the siren with
		// alarm true as its action, so the sensor's screen should list it.
		Sensors.device(DOOR, "doorsensor", "fire=boolean:false", "alarm=boolean:false");
		Sensors.launch();
		IoTService open = new IoTService("doorsensor", DOOR + "@localhost");
		open.putBoolean("fire", true);
		IoTService siren = new IoTService("Siren", "siren010081@localhost");
		siren.putBoolean("alarm", true);
		Sensors.scene("00000000-0000-0000-0000-000000000281", "Door opened", open, siren);
		final DoorSensorActivity door = Sensors.open("doorsensor", DOOR, DoorSensorActivity.class);
		Sensors.device(DOOR, "doorsensor", "fire=boolean:true");
		Start.until(() -> ((CheckBox) door.findViewById(R.id.doorStateCheckBox)).isChecked());
		Sensors.shows("Door opened");
		ListView scenes = (ListView) door.findViewById(android.R.id.list);
		// Tapping row 1 must pass that row's id as com.dortevex.EXTRA_ID, while the menu's
		// add-scene entry opens SceneActivity with no id at all.
		scenes.performItemClick(null, 1, scenes.getAdapter().getItemId(1));
		assertEquals(scenes.getAdapter().getItemId(1), Start.await(SceneActivity.class).getIntent().getLongExtra("com.dortevex.EXTRA_ID", -1));
		Start.top().finish();
		Start.await(DoorSensorActivity.class);
		Start.click(door.getString(R.string.action_menu));
		Start.click(door.getString(R.string.door_add_scene_mode));
		assertFalse(Start.await(SceneActivity.class).getIntent().hasExtra("com.dortevex.EXTRA_ID"));
	}

	@Test
	public void statusTextFollowsTheAlarmNotTheDoorAndEachChangeIsNotified() throws Exception {
		Sensors.device(DOOR, "doorsensor", "fire=boolean:false", "alarm=boolean:false");
		Sensors.launch();
		Start.until(() -> Start.text(R.string.doorsensor_off).equals(Sensors.status(DOOR)));
		// the state each device was asked for when it came online lands too, before the device changes
		Start.run(1000);
		// Only the alarm flag moves the status: alarm true gives doorsensor_on and a notification,
		// while fire true with alarm false gives doorsensor_off again.
		Sensors.device(DOOR, "doorsensor", "alarm=boolean:true");
		Start.until(() -> Start.text(R.string.doorsensor_on).equals(Sensors.status(DOOR)));
		Sensors.notified("DOORSENSOR01: " + Start.text(R.string.doorsensor_on));
		Sensors.device(DOOR, "doorsensor", "fire=boolean:true", "alarm=boolean:false");
		Start.until(() -> Start.text(R.string.doorsensor_off).equals(Sensors.status(DOOR)));
		// Puts fire back to false so the device ends as it started.
		Sensors.device(DOOR, "doorsensor", "fire=boolean:false");
	}
}
