/*
 * Checks process start-up: launching without an account still runs MyApplication and initializes
 * LifeKit with the localhost host, which the user record stores too. It then checks two broadcast
 * receivers. A reconnection notice toasts a connection failure when mIsShow is set. A connect-fail
 * notice with a wrong stored password must not lead to another connect-fail broadcast within the
 * next three seconds.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The manifest's Application and the InitializeService it starts. */
@RunWith(RobolectricTestRunner.class)
public class ProcessStartTest {

	@Test
	public void applicationAndInitializeServiceRun() throws Exception {
		Activity screen = Start.launch(null, null);
		assertTrue(screen.getApplication() instanceof MyApplication);
		assertTrue(LifeKit.isInit());
		assertEquals("localhost", LifeKit.getHost());
		assertEquals("localhost", User.get(screen).getServerHost());
		// a receiver MyApplication registered
		MyApplication.mIsShow = true;
		screen.sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_NETWORK_RECONNECTION"));
		Start.run(100);
		assertEquals(screen.getString(R.string.account_connection_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedReloginIsNotRetriedAtOnce() throws Exception {
		Activity screen = Start.launch("13800000001", "secret1");
		User.get(screen).setPassword("wrong");
		screen.sendBroadcast(new Intent("com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL"));
		Start.run(3000);
		int fails = 0;
		// Robolectric records every broadcast sent through the application, including the test's
		// own, so a retry that failed again would push the count above 1.
		for (Intent sent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
			fails += "com.dortevex.jdsmart.ACTION_CONDITION_CONNECTFAIL".equals(sent.getAction()) ? 1 : 0;
		}
		// the one sent here; the failed login's next try waits
		assertEquals(1, fails);
	}
}
