/*
 * Creates a water sensor whose alarm starts false, opens its screen and taps the siren twice. The
 * first tap must show the alarm and alarmed texts on two lines, store "true", give status "Alarm"
 * and post the "jd-rfwater01: Alarm" notification. The second tap must show the stop text and give
 * status "Alarm cleared".
 */
package com.dortevex.life.watersensor;

import static org.junit.Assert.assertEquals;

import com.dortevex.life.R;
import com.dortevex.life.gateway.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A water sensor armed from its screen; its alarm texts and notification. */
@RunWith(RobolectricTestRunner.class)
public class WatersensorActivityTest {
	private static final String WATER = "a0b1c2000084";

	@Test
	public void armedFromTheScreenTheDeviceAlarmsWithGenericTexts() throws Exception {
		Sensors.device(WATER, "watersensor", "alarm=boolean:false");
		Sensors.launch();
		WatersensorActivity water = Sensors.open("watersensor", WATER, WatersensorActivity.class);
		water.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(water.getString(R.string.device_siren_alarm) + "\n" + water.getString(R.string.device_siren_alarmed));
		assertEquals("true", Sensors.state(WATER, "watersensor", "alarm"));
		assertEquals("Alarm", Sensors.status(WATER));
		Sensors.notified("jd-rfwater01: Alarm");
		water.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(water.getString(R.string.device_siren_alarm_stop));
		assertEquals("Alarm cleared", Sensors.status(WATER));
	}
}
