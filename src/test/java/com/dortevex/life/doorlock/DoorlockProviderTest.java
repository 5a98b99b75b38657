/*
 * Tests the provider's handling of a lock report directly, with no screen involved. setUp records
 * every sound the media player shadow loads and adds a device row for the lock. report feeds
 * key/value pairs to onDeviceStatusChange and returns the text of the lock's notification. The
 * tests cover how opening texts name the users of the credentials, which text and sound each alarm
 * code brings, and when the launcher badge count grows.
 */
package com.dortevex.life.doorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.dortevex.life.R;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The rules of what a lock's report makes the provider notify, play and count on the launcher badge. */
@RunWith(RobolectricTestRunner.class)
public class DoorlockProviderTest {
	private static final String JID = "dllj0061@localhost";
	/**
	 * Every data source the media player shadow is asked about, in order; report clears it first.
	 */
	private final List<DataSource> sounds = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private DoorlockProvider provider;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		// This row supplies the name the provider puts in the title of each lock notification,
		// which report matches on.
		ContentValues device = new ContentValues();
		device.put("jid", JID);
		device.put("name", "Front door");
		app.getContentResolver().insert(DeviceMetaData.CONTENT_URI, device);
		// The provider instance running in this process, kept after the client is closed so its
		// method can be called directly.
		ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(DoorlockMetaData.AUTHORITY);
		provider = (DoorlockProvider) client.getLocalContentProvider();
		client.close();
	}

	/** The lock reports these values; the text of the notification it gives (null: none) and the sound played. */
	private String report(Object... values) {
		notifications.cancelAll();
		sounds.clear();
		IoTService service = new IoTService(DoorlockService.SERVICE_NAME);
		// Values alternate between key and value; an odd count throws on the missing value.
		for (int i = 0; i < values.length; i += 2) {
			service.put((String) values[i], values[i + 1]);
		}
		provider.onDeviceStatusChange(null, JID, service, "jd-dlplus", "1.0.0");
		// Runs work the provider posted to the main looper, so notifications and sounds exist
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			// the lock's, titled with its name (not a doorbell link notice)
			if ("Front door".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			}
		}
		return null;
	}

	/**
	 * An android.resource URI for a raw resource, to compare with the recorded sources.
	 */
	private DataSource sound(int raw) {
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
	}

	@Test
	public void unlockTextsNameTheUsersOfTheCredentials() {
		DoorlockUser users = new DoorlockUser();
		// User 5, of password type, is named Alice. Type 3 with user1 5 gives her name. Type 19
		// gives two parts: fingerprint user 7, who has no name and so shows as 007, then Alice.
		// Type 9 names the app account, type 14 gives the plain opened text, and a closing gives
		// no notice.
		users.addUserItem("dllj0061", DoorlockUser.USER_TYPE_PASSWORD, 5, "Alice");
		DoorlockProvider.setDoorLockUser(users);
		assertEquals("Alice" + app.getString(R.string.door_password_opend_lock), report("lock", true, "unlockType", 3, "user1", 5));
		assertEquals(app.getString(R.string.door_fingerprint_user) + "007," + "Alice" + app.getString(R.string.door_password_opend_lock),
				report("lock", true, "unlockType", 19, "user1", 7, "user2", 5));
		assertEquals("13800000061" + app.getString(R.string.door_app_open), report("lock", true, "unlockType", 9, "unlockappuser", "13800000061"));
		// a report without the type keeps the stored one
		assertEquals(app.getString(R.string.door_the_user_password) + "006" + app.getString(R.string.door_open_lock),
				report("lock", true, "unlockType", 3, "user1", 6));
		assertEquals(app.getString(R.string.door_lock_has_been_opened), report("lock", true, "unlockType", 14));
		assertNull(report("lock", false));
	}

	@Test
	public void alarmCodesPickTheTextAndTheSound() {
		String[] texts = app.getResources().getStringArray(R.array.police_status);
		// Alarm 1 plays the police sound, 4 the lock-closing sound, 5 no sound, and 7 with the
		// bell the doorbell sound.
		assertEquals(texts[1], report("police", 1));
		assertEquals(Collections.singletonList(sound(R.raw.police)), sounds);
		assertEquals(texts[4], report("police", 4));
		assertEquals(Collections.singletonList(sound(R.raw.closelock)), sounds);
		assertEquals(texts[5], report("police", 5));
		assertEquals(Collections.emptyList(), sounds);
		assertEquals(texts[7], report("police", 7, "bell", true));
		assertEquals(Collections.singletonList(sound(R.raw.dingdong)), sounds);
		// a wrong password is shown by the screens only; a busy lock (intercom) is not reported on
		assertNull(report("police", 15));
		assertNull(report("police", 2, "busy", true));
	}

	@Test
	public void launcherBadgeCountsAlarmsWhileTheAppIsInTheBackground() {
		// A cached-importance process puts the app in the background. The badge count is a static
		// field, so it is reset first. An alarm and a key opening add 1 each, for 2; back in the
		// foreground, the next alarm adds nothing.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getApplicationInfo().processName, 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		HomeActivity.showLuncherNO = 0;
		report("police", 3);
		report("lock", true, "unlockType", 4);
		assertEquals(2, HomeActivity.showLuncherNO);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		report("police", 3);
		assertEquals(2, HomeActivity.showLuncherNO);
	}
}
