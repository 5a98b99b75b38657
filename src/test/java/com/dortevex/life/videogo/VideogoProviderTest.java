/*
 * Starts the camera setup through Cam.start and waits until the content provider holds a row for
 * camera C10000001 that is online and armed. Only that one row may exist. It then fires the
 * scheduled status check and checks that it repeats every 30 s. Finally it sends an alarm push
 * broadcast and expects the device to go offline and a notification to name the model and
 * "Offline".
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;
import com.videogo.openapi.EzvizAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job: the EZVIZ provider learns the account's cameras from their vCards, polls them and turns alarm pushes into notifications. */
@RunWith(RobolectricTestRunner.class)
public class VideogoProviderTest {
	private static final String JID = "cs-c6-21wfr-c10000001@localhost";

	@Test
	public void learnsCamerasPollsThemAndNotifiesAlarms() throws Exception {
		Cam.start();
		final Context app = Start.top().getApplicationContext();
		// The row must match the JID, serial, status 1 and defence 1 together; the cursor is
		// closed on each poll.
		Start.until(() -> {
			Cursor c = app.getContentResolver().query(VideogoMetaData.CONTENT_URI, null, "jid=? and sn=? and status=1 and defence=1",
					new String[] {JID, "C10000001"}, null);
			boolean found = c.moveToFirst();
			c.close();
			return found;
		});
		// A token must be set once the provider has talked to the cloud.
		assertTrue(EzvizAPI.getInstance().getAccessToken() != null);
		// the TUTK camera's vCard (MAN tutk) is not an EZVIZ camera's
		Cursor all = app.getContentResolver().query(VideogoMetaData.CONTENT_URI, null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
		Dj.until("cs-c6-21wfr-c10000001", "online=1");
		boolean polled = false;
		// Every scheduled alarm is checked, and each one with the status-check action is fired.
		// polled keeps only the last match's interval test, so the check expects a 30000 ms (30 s)
		// interval on it.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if ("com.dortevex.life.ACTION_CHECK_STATUS".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				polled = alarm.interval == 30000;
				alarm.operation.send();
			}
		}
		assertTrue(polled);

		// the EZVIZ push: the camera went offline
		app.sendBroadcast(new Intent("com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION").putExtra("NOTIFY_TYPE", 3)
				.putExtra("DEVICE_SERIAL", "C10000001").putExtra("OBJECT_NAME", "(C10000001)Offline"));
		Dj.until("cs-c6-21wfr-c10000001", "online=0");
		String shown = "";
		// Each notification adds its title and text joined by a space, then a line break. The
		// check looks for the model followed by "Offline" at the end of one such line.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			shown += shadowOf(n).getContentTitle() + " " + shadowOf(n).getContentText() + "\n";
		}
		assertTrue(shown.contains("CS-C6-21WFR Offline\n"));
	}
}
