/*
 * Drives a motion sensor's state from no motion to motion and back, and checks the device screen,
 * its history list, the reported status and the notifications at each step. The expected history
 * length is read from the cloud's event list before anything changes, so the test does not depend
 * on how many events earlier runs left. The notification count is taken after motion and compared
 * after the return to normal, so only motion may add to it.
 */
package com.dortevex.life.pir;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.gateway.Sensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Motion seen by the device shows on its screen and history and is notified; no motion is not. */
@RunWith(RobolectricTestRunner.class)
public class MotionActivityTest {
	private static final String PIR = "pir010081";

	@Test
	public void motionShowsInStateAndHistoryAndOnlyMotionIsNotified() throws Exception {
		Sensors.device(PIR, "Motion", "fire=boolean:false");
		Sensors.launch();
		final MotionActivity pir = Sensors.open("pir", PIR, MotionActivity.class);
		String fire = pir.getString(R.string.device_motion_fire);
		// The list is expected to show at most ten events, so the baseline is the cloud's count
		// capped at ten: 25 stored events give 10 rows, 3 give 3.
		final int seen = Math.min(10, Sensors.cloud("/plugins/thirdparty/service/motion/events?udid=" + PIR + "&size=1000").getJSONArray("events").length());
		Start.until(() -> Sensors.rows(pir.findViewById(R.id.listView)) == seen);
		Sensors.device(PIR, "Motion", "fire=boolean:true");
		// Both must hold together: the icon is selected and exactly one history row was added by
		// the motion report.
		Start.until(() -> pir.findViewById(R.id.motionImageView).isSelected() && Sensors.rows(pir.findViewById(R.id.listView)) == seen + 1);
		assertEquals(fire, ((TextView) pir.findViewById(R.id.messageTextView)).getText().toString());
		assertEquals(fire, Sensors.status(PIR));
		Sensors.notified("jd-pir01: " + fire);
		// The wait lets pending work run, so the motion notification is already counted in the
		// baseline.
		Start.run(1000);
		// Splitting on the device name yields one more piece than its occurrences: two
		// notifications of "jd-pir01" give three pieces. Only equality with the later count
		// matters.
		int notified = Sensors.notifications().split("jd-pir01").length;
		Sensors.device(PIR, "Motion", "fire=boolean:false");
		Sensors.shows(pir.getString(R.string.device_motion_normal));
		Start.run(1000);
		// An equal count means the report of no motion added no notification.
		assertEquals(notified, Sensors.notifications().split("jd-pir01").length);
	}
}
