/*
 * Logs in by filling the login screen's two fields and calling its click handler through login(),
 * then checks the toast or the home screen and stored user. login() and untilToast() are shared
 * with RegisterTest.
 */
package com.dortevex.life.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.user.User;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Logging in with phone number and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	static void login(LoginActivity login, String user, String password) {
		((TextView) login.findViewById(R.id.usernameTextView)).setText(user);
		((TextView) login.findViewById(R.id.passwordTextView)).setText(password);
		login.onLoginClick(null);
	}

	/**
	 * Polls because a toast that depends on the server's answer appears later.
	 */
	static void untilToast(final String text) throws Exception {
		Start.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyFieldAndWrongPasswordShowTheirMessages() throws Exception {
		LoginActivity login = (LoginActivity) Start.launch(null, null);
		login(login, "", "secret1");
		// The empty username is rejected at once, so this toast is checked without polling.
		assertEquals(login.getString(R.string.username_error), ShadowToast.getTextOfLatestToast());
		login(login, Start.account("secret1"), "wrong12");
		untilToast(login.getString(R.string.login_error));
	}

	@Test
	public void loginOpensHomeAndStoresTheAccount() throws Exception {
		final String user = Start.account("secret1");
		login((LoginActivity) Start.launch(null, null), user, "secret1");
		Start.await(HomeActivity.class);
		assertEquals(user, User.get(Start.top()).getUsername());
		// The user type is polled because it may be stored after home opens.
		Start.until(() -> "normal".equals(User.get(Start.top()).getUsertype()));
	}
}
