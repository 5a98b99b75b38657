/*
 * Each test launches the app through its launcher with a different stored account: none, one with
 * its correct password, and one with a wrong password. Only the correct password ends on the home
 * screen with an authenticated connection; the other two end on the login screen.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher logs the stored account in, else opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void withoutAccountOpensLogin() throws Exception {
		assertTrue(Start.launch(null, null) instanceof LoginActivity);
		// Launching also fills the splash screen's static image lists; mImage gets one entry per
		// decoration style string.
		assertTrue(SplashActivity.mCommunityImage.size() >= 3);
		assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.decoration_style).length, SplashActivity.mImage.size());
	}

	@Test
	public void storedAccountLogsInToHome() throws Exception {
		assertTrue(Start.launch(Start.account("secret1"), "secret1") instanceof HomeActivity);
		assertTrue(LifeKit.getConnection().isAuthenticated());
	}

	@Test
	public void wrongStoredPasswordOpensLogin() throws Exception {
		assertTrue(Start.launch(Start.account("secret1"), "other1") instanceof LoginActivity);
	}
}
