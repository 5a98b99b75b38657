/*
 * Turns a simulated siren's alarm on and then off by tapping the siren image on its screen. The
 * test checks the screen text, the device's reported alarm state, the provider's sound and the
 * notification, and then waits until the sound's player is gone.
 */
package com.dortevex.life.siren;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The siren switched from its screen over XMPP sounds, shows and is notified. */
@RunWith(RobolectricTestRunner.class)
public class SirenActivityTest {
	private static final String SIREN = "siren010081";

	@Test
	public void alarmSwitchReachesTheSirenAndSoundsUntilSwitchedOff() throws Exception {
		Sensors.device(SIREN, "Siren", "alarm=boolean:false");
		Sensors.launch();
		SirenActivity siren = Sensors.open("siren", SIREN, SirenActivity.class);
		// Taken before the first tap, so that the same provider can be polled for its player both
		// while it sounds and after it is released.
		final ContentProvider provider = Sensors.provider(SirenMedaData.CONTENT_URI);
		siren.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(siren.getString(R.string.device_siren_alarm) + "\n" + siren.getString(R.string.device_siren_alarmed));
		// The tap must reach the device: its reported alarm state, not just the screen, has to
		// read true.
		assertEquals("true", Sensors.state(SIREN, "Siren", "alarm"));
		Sensors.sounding(provider);
		Sensors.notified("jd-siren01: " + siren.getString(R.string.device_siren_alarm));
		// A second tap on the same image stops the alarm.
		siren.findViewById(R.id.sirenImageView).performClick();
		Sensors.shows(siren.getString(R.string.device_siren_alarm_stop));
		assertEquals("false", Sensors.state(SIREN, "Siren", "alarm"));
		Start.until(() -> Sensors.player(provider) == null);
	}
}
