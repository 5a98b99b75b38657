/*
 * Tests log a fresh account in through LoginActivity and open the profile from the home menu using
 * the shared helpers profile, menu and text. They check the profile fields and the nickname edit.
 * They also check that a password change and a logout both return to LoginActivity. A fourth test
 * drags the birthday dialog's wheels with synthetic touch events through roll and checks the date
 * saved in the account's vCard. HelpScreensTest calls menu too, so its use of the action bar's
 * right button affects both classes.
 */
package com.dortevex.life.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.ApplicationService;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.widget.WheelView;

import java.time.Year;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The profile (vCard nickname), password change and logout. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	/** Logs a new account in on the login screen and opens the profile from the home menu. */
	static UserInfoActivity profile(String user, String password) throws Exception {
		// Launching with a null account and password leaves the app on the login screen, where the
		// credentials are typed in.
		LoginActivity login = (LoginActivity) Start.launch(null, null);
		((TextView) login.findViewById(R.id.usernameTextView)).setText(user);
		((TextView) login.findViewById(R.id.passwordTextView)).setText(password);
		login.onLoginClick(null);
		menu(Start.await(HomeActivity.class), "My account");
		// The profile is returned only once the stored user has a user type. The type field
		// checked by the tests then has data to show.
		Start.until(() -> User.get(Start.top()).getUsertype() != null);
		return Start.await(UserInfoActivity.class);
	}

	static void menu(HomeActivity home, String entry) {
		// The home menu opens from the right image button inside the action bar's custom view; the
		// entry is then clicked by its shown text.
		home.getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		Start.click(entry);
	}

	static String text(int id) {
		// Reads from whichever activity is on top, so callers must first wait for the screen they
		// mean.
		return ((TextView) Start.top().findViewById(id)).getText().toString();
	}

	@Test
	public void profileShowsTheAccountAndSavesTheNickname() throws Exception {
		String user = Start.account("secret1");
		UserInfoActivity info = profile(user, "secret1");
		assertEquals(user, text(R.id.userId));
		// A freshly made account shows the normal-user type and the online status.
		assertEquals(info.getString(R.string.register_normal_user), text(R.id.usertypeTextView));
		assertEquals(info.getString(R.string.my_online), text(R.id.statusTextView));
		info.onEditNameClick(null);
		EditNickNameActivity edit = Start.await(EditNickNameActivity.class);
		((TextView) edit.findViewById(R.id.nickNameText)).setText("Ann");
		edit.getRightButton().performClick();
		Start.await(UserInfoActivity.class);
		Start.until(() -> "Ann".equals(text(R.id.nameTextView)));
	}

	@Test
	public void passwordChangeAndLogoutGoBackToLogin() throws Exception {
		String user = Start.account("secret1");
		// The password is changed from the profile. The later login with "secret2" proves the new
		// password was saved.
		profile(user, "secret1").onResetPasswordClick(null);
		ResetPasswordActivity reset = Start.await(ResetPasswordActivity.class);
		((TextView) reset.findViewById(R.id.oldPassword)).setText("secret1");
		((TextView) reset.findViewById(R.id.newPassword)).setText("secret2");
		reset.getRightButton().performClick();
		Start.await(LoginActivity.class);
		profile(user, "secret2").onLoginOutClick(null);
		// The logout asks for confirmation first; its positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.await(LoginActivity.class);
		Start.run(100);
		// After logout the application service must be stopped and the stored password cleared.
		assertNull(Start.service(ApplicationService.class));
		assertNull(User.get(Start.top()).getPassword());
	}

	/** Drags a wheel of the birthday dialog by rows (positive: later items) and lets it settle. */
	static void roll(WheelView wheel, int rows) throws Exception {
		// The drag moves up for positive rows (smaller y) by whole rows, plus 5 extra pixels in
		// the direction of travel. For example, with a row height h of TEXT_SIZE_CURRENT +
		// ADDITIONAL_ITEM_HEIGHT and rows = 2, y = 300 − 2h − 5; for rows = −1, y = 300 + h + 5.
		int y = 300 - rows * (wheel.TEXT_SIZE_CURRENT + wheel.ADDITIONAL_ITEM_HEIGHT) - Integer.signum(rows) * 5;
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 0, 300 }, { MotionEvent.ACTION_MOVE, 1000, y }, { MotionEvent.ACTION_UP, 2000, y } }) {
			// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. Down, move
			// and up are spaced 1000 ms apart at x = 10, and each event is recycled once
			// dispatched.
			MotionEvent event = MotionEvent.obtain(0, e[1], e[0], 10, e[2], 0);
			wheel.dispatchTouchEvent(event);
			event.recycle();
		}
		// 500 ms are run so the wheel finishes moving before the next roll reads or moves it.
		Start.run(500);
	}

	/** January 31 turned to February: the day wheel holds February's days, so one back from the 1st saves its last day. */
	@Test
	public void birthdayMovedToFebruaryKeepsToFebruarysDays() throws Exception {
		UserInfoActivity info = profile(Start.account("secret1"), "secret1");
		info.onBirthdayClick(null);
		Dialog dates = ShadowDialog.getLatestDialog();
		WheelView month = dates.findViewById(R.id.monthWheelView), day = dates.findViewById(R.id.dayWheelView);
		// Rolling by minus the current index brings the month wheel to index 0; the next roll
		// brings the day wheel to index 30.
		roll(month, -month.getCurrentItem());
		roll(day, 30 - day.getCurrentItem());
		roll(month, 1);
		roll(day, -1);
		dates.findViewById(R.id.okTextView).performClick();
		Start.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Only month and day are rolled, so the expected year is the current one. February's last
		// day of that year is the 29th in a leap year and the 28th otherwise.
		assertEquals(Year.now().atMonth(2).atEndOfMonth().toString(),
				VCardManager.getInstanceFor(LifeKit.getConnection()).loadVCard().getField("BIRTHDAY"));
	}
}
