/*
 * Drives phone registration, e-mail registration and password reset, each ending in a check of the
 * logged-in or stored account. Phone screens are filled by fill(), and the SMS code is read from
 * the cloud's log by sms(). Password reset uses the same RegisterPhoneActivity as phone
 * registration. Phone numbers and e-mail addresses are made from Random and System.nanoTime so
 * repeated runs do not hit an existing account.
 */
package com.dortevex.life.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.user.User;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration (phone with the SMS code, e-mail) and password reset, then login. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * The same password goes into both password fields so their match check passes.
	 */
	private static void fill(RegisterPhoneActivity screen, String phone, String code, String password) {
		((TextView) screen.findViewById(R.id.phoneTextView)).setText(phone);
		((TextView) screen.findViewById(R.id.codeTextView)).setText(code);
		((TextView) screen.findViewById(R.id.passwordTextView)).setText(password);
		((TextView) screen.findViewById(R.id.passwordAgainTextView)).setText(password);
	}

	/** The code the cloud stand-in "sent" by SMS (its log). */
	private static String sms(final String phone) throws Exception {
		// A one-element array lets the lambda hand the code back.
		final String[] code = new String[1];
		Start.until(() -> {
				// The whole log is read again on each poll, and the number is matched with the 86
				// prefix.
				Matcher m = Pattern.compile("SMS to 86" + phone + ": verification code (\\d+)").matcher(new String(Files.readAllBytes(Paths.get("stubs/run/cloud.log")), "UTF-8"));
				// Keeps the last match, so the newest code sent to this phone wins.
				while (m.find()) {
					code[0] = m.group(1);
				}
				return code[0] != null;
		});
		return code[0];
	}

	@Test
	public void registerSetterWithSmsCodeThenLogin() throws Exception {
		((LoginActivity) Start.launch(null, null)).onRegisterClick(null);
		Start.await(DisclaimerActivity.class).onOKClick(null);
		RegisterPhoneActivity register = Start.await(RegisterPhoneActivity.class);
		// nextInt gives 0 to 899999998, so the suffix is always nine digits (100000000 to
		// 999999998) and the number eleven.
		String phone = "15" + (100000000 + new java.util.Random().nextInt(899999999));
		// The first fill, with no code, gives the get-code request its phone number.
		fill(register, phone, "", "secret1");
		register.onGetCodeClick(null);
		fill(register, phone, sms(phone), "secret1");
		register.findViewById(R.id.setterUserButton).performClick();
		register.onOKClick(null);
		LoginActivityTest.login(Start.await(LoginActivity.class), phone, "secret1");
		Start.await(HomeActivity.class);
		Start.until(() -> "setter".equals(User.get(Start.top()).getUsertype()));
	}

	@Test
	public void resetPasswordThenLogin() throws Exception {
		String user = Start.account("secret1");
		((LoginActivity) Start.launch(null, null)).onResetClick(null);
		RegisterPhoneActivity reset = Start.await(RegisterPhoneActivity.class);
		fill(reset, user, "123456", "secret2");
		reset.onOKClick(null);
		LoginActivity login = Start.await(LoginActivity.class);
		// The toast is checked right after the login screen returns, without polling.
		assertEquals(login.getString(R.string.register_reset_success), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		LoginActivityTest.login(login, user, "secret2");
		Start.await(HomeActivity.class);
	}

	@Test
	public void registerByEmailFromTheLoginScreen() throws Exception {
		((LoginActivity) Start.launch(null, null)).onRegisterEmailClick(null);
		final RegisterEmailActivity register = Start.await(RegisterEmailActivity.class);
		String email = "u" + System.nanoTime() + "@mail.example";
		((TextView) register.findViewById(R.id.emailTextView)).setText(email);
		((TextView) register.findViewById(R.id.passwordTextView)).setText("secret1");
		((TextView) register.findViewById(R.id.confirmPasswordTextView)).setText("secret1");
		register.onOKClick(null);
		// The account type is stored after the server answers, so it is polled.
		Start.until(() -> "email".equals(User.get(register).getAccountType()));
		assertEquals(register.getString(R.string.register_registe_code_200), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
