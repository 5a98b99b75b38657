/*
 * Logs in with a fixed account, then checks that a roster device shows up online in the local
 * device table. It also checks that a level written through IoTService comes back from a fresh
 * load. Each step polls with Start.until until its asynchronous result arrives.
 */
package com.dortevex.life.core;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.dortevex.life.Start;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.IoTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/** The app's XMPP backbone against the stand-ins: login over TLS, the roster mirror, and device control. */
@RunWith(RobolectricTestRunner.class)
public class LifeKitTest {
	private static final String LIGHT = "l5c0001@localhost";

	private static void login() throws Exception {
		Start.launch(null, null);
		// A one-element array lets the anonymous listener hand back true or the exception, so a
		// failed assert shows the exception.
		final Object[] result = new Object[1];
		LifeKit.login(RuntimeEnvironment.getApplication(), "13800000001", "secret1", new LifeKit.OnLoginListener() {
			public void logined() {
				result[0] = true;
			}

			public void failure(Exception e) {
				result[0] = e;
			}
		});
		Start.until(() -> result[0] != null);
		assertEquals(true, result[0]);
	}

	@Test
	public void loginMirrorsTheRosterDeviceOnline() throws Exception {
		login();
		Start.until(() -> {
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_URI,
					new String[] { DeviceMetaData.MODEL, DeviceMetaData.ONLINE }, DeviceMetaData.JID + "=?", new String[] { LIGHT }, null);
			try {
				return c.moveToFirst() && "jd-l5c".equals(c.getString(0)) && c.getInt(1) == 1;
			} finally {
				// The cursor is closed in finally because the poll runs the query many times and
				// moveToFirst may return false.
				c.close();
			}
		});
	}

	@Test
	public void deviceAppliesAnUpdateAndAnswersALoad() throws Exception {
		login();
		// A random level from 1 to 1000 makes it unlikely that a value left by an earlier run
		// passes the check.
		final int level = 1 + new Random().nextInt(1000);
		final Object[] done = new Object[2];
		IoTService set = new IoTService("lifekit", LIGHT, LifeKit.getConnection());
		set.putInt("level", level);
		set.update(new IoTService.Callback() {
			public void complete(IoTService s) {
				done[0] = true;
			}

			public void exception(Exception e) {
				done[0] = e;
			}
		});
		Start.until(() -> done[0] != null);
		assertEquals(true, done[0]);
		// A new service object is used, so the level read back can only come from the load.
		new IoTService("lifekit", LIGHT, LifeKit.getConnection()).load(new IoTService.Callback() {
			public void complete(IoTService s) {
				done[1] = s.getInt("level");
			}

			public void exception(Exception e) {
				done[1] = e;
			}
		});
		Start.until(() -> done[1] != null);
		assertEquals(level, done[1]);
	}
}
