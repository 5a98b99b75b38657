/*
 * Raises a smoke alarm from the simulated device's side, not from the app, while the smokesensor
 * screen is open. The test checks that the screen shows it, the siren image is selected, sound
 * plays, the device status and a notification name it, and that one tap sends the alarm back to
 * false and stops the player.
 */
package com.dortevex.life.smokesensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A smoke alarm raised by the device shows, sounds and notifies; the user stops it from the screen. */
@RunWith(RobolectricTestRunner.class)
public class SmokesensorActivityTest {
	private static final String SMOKE = "a0b1c2000083";

	@Test
	public void deviceAlarmShowsSoundsAndIsStoppedFromTheScreen() throws Exception {
		Sensors.device(SMOKE, "smokesensor", "alarm=boolean:false");
		Sensors.launch();
		SmokesensorActivity smoke = Sensors.open("smokesensor", SMOKE, SmokesensorActivity.class);
		final ContentProvider provider = Sensors.provider(SmokesensorMedaData.CONTENT_URI);
		// Changing the device state after the screen is open is what raises the alarm; the app has
		// to pick it up without any tap.
		Sensors.device(SMOKE, "smokesensor", "alarm=boolean:true");
		Sensors.shows(smoke.getString(R.string.device_siren_alarm) + "\n" + smoke.getString(R.string.device_siren_alarmed));
		// Selected is how the screen marks the alarm as on, which is why the next tap turns it
		// off.
		assertTrue(smoke.findViewById(R.id.sirenImageView).isSelected());
		Sensors.sounding(provider);
		// The device's status line carries the smokesensor text, while the screen shows the siren
		// text.
		assertEquals(smoke.getString(R.string.device_smokesensor_alarm), Sensors.status(SMOKE));
		Sensors.notified("jd-rfsmk01: " + smoke.getString(R.string.device_smokesensor_alarm));
		smoke.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(smoke.getString(R.string.device_siren_alarm_stop));
		assertEquals("false", Sensors.state(SMOKE, "smokesensor", "alarm"));
		Start.until(() -> Sensors.player(provider) == null);
	}
}
