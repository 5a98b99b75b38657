/*
 * Checks the RF door sensor screen. Tapping the siren icon arms or disarms the sensor through the
 * cloud, and the test checks the shown texts and stored state. The history list loads ten rows,
 * grows by a page on a pull up, and takes new reports without repeating known ones.
 */
package com.dortevex.life.doorsensor;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The RF door sensor armed over the cloud, and its history paged 10 at a time. */
@RunWith(RobolectricTestRunner.class)
public class RFDoorSensorActivityTest {
	private static final String DOOR = "a0b1c2000081";

	@Test
	public void armedAndDisarmedThroughTheCloud() throws Exception {
		Sensors.device(DOOR, "doorsensor", "alarm=boolean:false");
		Sensors.launch();
		RFDoorSensorActivity door = Sensors.open("doorsensor", DOOR, RFDoorSensorActivity.class);
		// The first tap must show doorsensor_on with the alarmed text and store "true"; the second
		// must show doorsensor_off with the stopped text and store "false".
		door.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(door.getString(R.string.doorsensor_on) + "\n" + door.getString(R.string.device_siren_alarmed));
		assertEquals("true", Sensors.state(DOOR, "doorsensor", "alarm"));
		door.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(door.getString(R.string.doorsensor_off) + "\n" + door.getString(R.string.device_siren_alarm_stoped));
		assertEquals("false", Sensors.state(DOOR, "doorsensor", "alarm"));
	}

	@Test
	public void historyPagesByTenAndMergesReloadsWithoutRepeats() throws Exception {
		// two pages of alternating reports
		for (int i = 0; i < 20; i++) {
			// i % 2 == 1 makes the reports alternate false, true and so on, ending on true at i =
			// 19; twenty reports fill two pages.
			Sensors.device(DOOR, "doorsensor", "alarm=boolean:" + (i % 2 == 1));
		}
		Sensors.launch();
		final View history = Sensors.open("doorsensor", DOOR, RFDoorSensorActivity.class).findViewById(R.id.listView);
		Start.until(() -> Sensors.rows(history) == 10);
		Sensors.pullUp(history);
		Start.until(() -> Sensors.rows(history) == 20);
		// two reports of the same state within one second show once; known events are not added again
		while (Calendar.getInstance().get(Calendar.MILLISECOND) > 500) {
			Thread.sleep(20);
		}
		Sensors.device(DOOR, "doorsensor", "alarm=boolean:true");
		Sensors.device(DOOR, "doorsensor", "alarm=boolean:true");
		// The two equal reports must add one row, 20 to 21, and 1.5 s later the count must still
		// be 21.
		Start.until(() -> Sensors.rows(history) == 21);
		Start.run(1500);
		assertEquals(21, Sensors.rows(history));
	}
}
