/*
 * Checks the gas detector in two ways. The siren icon must switch the alarm through the cloud in
 * both directions, with matching texts. A device alarm must set the stored status, keep the
 * provider's player sounding and raise a notification until the device clears it.
 */
package com.dortevex.life.gasdetector;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A gas detector's screen and store. */
@RunWith(RobolectricTestRunner.class)
public class GasActivityTest {
	private static final String GAS = "a0b1c2000082";

	@Test
	public void alarmSwitchGoesThroughTheCloudToTheDeviceAndShows() throws Exception {
		Sensors.device(GAS, "gasdetector", "alarm=boolean:false");
		Sensors.launch();
		GasActivity gas = Sensors.open("gasdetector", GAS, GasActivity.class);
		gas.findViewById(R.id.sirenImageView).performClick();
		// The first tap must show device_siren_alarm with the alarmed text and store "true"; the
		// second must show the stop texts and store "false".
		Sensors.shows(gas.getString(R.string.device_siren_alarm) + "\n" + gas.getString(R.string.device_siren_alarmed));
		assertEquals("true", Sensors.state(GAS, "gasdetector", "alarm"));
		gas.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(gas.getString(R.string.device_siren_alarm_stop) + "\n" + gas.getString(R.string.device_siren_alarm_stoped));
		assertEquals("false", Sensors.state(GAS, "gasdetector", "alarm"));
	}

	@Test
	public void deviceAlarmSetsStatusLoopsTheSirenAndNotifiesUntilCleared() throws Exception {
		Sensors.device(GAS, "gasdetector", "alarm=boolean:false");
		Sensors.launch();
		final ContentProvider gas = Sensors.provider(GasMedaData.CONTENT_URI);
		// The false state shows as "Alarm cleared" before anything changes.
		Start.until(() -> "Alarm cleared".equals(Sensors.status(GAS)));
		// the state each device was asked for when it came online lands too, before the device changes
		Start.run(1000);
		Sensors.device(GAS, "gasdetector", "alarm=boolean:true");
		Sensors.sounding(gas);
		assertEquals("Alarm", Sensors.status(GAS));
		Sensors.notified("jd-rfgas01: Alarm");
		Sensors.device(GAS, "gasdetector", "alarm=boolean:false");
		// Clearing the alarm must leave the provider's player null and the status back at "Alarm
		// cleared".
		Start.until(() -> Sensors.player(gas) == null);
		assertEquals("Alarm cleared", Sensors.status(GAS));
	}
}
