/*
 * Tests the SDK service from start-up through rings and alerts. Each test calls Bell.listen()
 * first. Results are checked in the foreground notification, the ini file, RingActivity's intent
 * and views, toasts, posted notifications and the DOORBELL_MESSAGE_LIST table.
 */
package com.rallaria.linkbell.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dortevex.life.Start;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.activity.RingActivity;
import com.rallaria.linkbell.sdk.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The SDK's service from the program's start, the bell's ring and its alerts. */
@RunWith(RobolectricTestRunner.class)
public class LinkBellServiceTest {

	@Test
	public void startRegistersAndSubscribesTheBell() throws Exception {
		Activity home = Bell.listen();
		assertTrue(LinkBellService.isOnline);
		// The service's foreground notification must show the registered-online text.
		Notification status = shadowOf(Start.service(LinkBellService.class)).getLastForegroundNotification();
		assertEquals(home.getString(R.string.Register_Done_Online), shadowOf(status).getContentText());
		// The file content is also the failure message, so a failing run shows what was written.
		String ini = new String(Files.readAllBytes(new File(FileUtils.getIniPath(home), "linkbell.ini").toPath()), "UTF-8");
		assertTrue(ini, ini.contains("uid_usdoorbell.linkbl.net=LinkBell"));
	}

	@Test
	public void ringIsAnsweredAndAPressDuringTheCallShowsAToast() throws Exception {
		Bell.listen();
		RingActivity ring = Bell.ring();
		// FROM tells the ring screen how it was opened: VIDEO_CALL here, DEVICE_LIST when the
		// stolen alert opens it.
		assertEquals("VIDEO_CALL", ring.getIntent().getStringExtra("FROM"));
		assertTrue(Start.texts().contains("Front"));
		ring.findViewById(R.id.btn_call_accept).performClick();
		// The snapshot button is null-checked because it may not be in the view tree yet after
		// accepting.
		Start.until(() -> ring.findViewById(R.id.btn_snap) != null && ring.findViewById(R.id.btn_snap).isEnabled());
		assertTrue(Bell.press(4));
		Start.until(() -> ring.getString(R.string.SomeBodyPressedTheDoorBell).equals(ShadowToast.getTextOfLatestToast()));
		ring.findViewById(R.id.btn_end_call).performClick();
		Start.until(() -> !(Start.top() instanceof RingActivity));
		// An answered call leaves exactly one row, with msg "0".
		assertEquals(Arrays.asList("0"), Bell.column("DOORBELL_MESSAGE_LIST", "select msg from tb_message_list"));
	}

	/** Refused and unanswered (60 s) rings end the ring screen and go to the call log. */
	@Test
	public void refusedAndMissedRingsAreLogged() throws Exception {
		Bell.listen();
		RingActivity ring = Bell.ring();
		ring.findViewById(R.id.btn_call_refuse).performClick();
		Start.until(() -> !(Start.top() instanceof RingActivity));
		Bell.ring();
		// Moves the main looper 60 s ahead, so the unanswered ring times out without waiting in
		// real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Start.until(() -> !(Start.top() instanceof RingActivity));
		// Ordering by _id ties the rows to event order: "1" for the refused ring, "2" for the
		// missed one.
		assertEquals(Arrays.asList("1", "2"), Bell.column("DOORBELL_MESSAGE_LIST", "select msg from tb_message_list order by _id"));
	}

	/** Low battery and a stolen bell notify; the stolen one opens the live view. */
	@Test
	public void lowBatteryAndStolenAlertsNotify() throws Exception {
		Activity home = Bell.listen();
		assertTrue(Bell.press(8));
		assertTrue(Bell.press(16));
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// The two alerts are posted under notification ids 2 and 3; both are polled for, as they
		// arrive asynchronously.
		Start.until(() -> shadowOf(manager).getNotification(2) != null && shadowOf(manager).getNotification(3) != null);
		assertEquals(home.getString(R.string.battery_low_alert_message), shadowOf(shadowOf(manager).getNotification(2)).getContentText());
		// Sending id 3's content intent must open the live view with FROM set to DEVICE_LIST.
		shadowOf(manager).getNotification(3).contentIntent.send();
		RingActivity ring = Start.await(RingActivity.class);
		assertEquals("DEVICE_LIST", ring.getIntent().getStringExtra("FROM"));
		Start.until(() -> ring.findViewById(R.id.btn_snap).isEnabled());
	}
}
