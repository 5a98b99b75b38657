package com.dortevex.life.linkbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.core.IntentConstant;
import com.dortevex.life.device.DeviceInfoActivity;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.EditNameActivity;
import com.dortevex.life.doorlock.DoorlockListActivity;
import com.dortevex.life.login.LoginActivity;
import com.dortevex.life.user.User;
import com.dortevex.life.user.UserInfoActivity;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.activity.RingActivity;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's side of the door bell: its lists, binding to the account, rename, delete, account sync. */
@RunWith(RobolectricTestRunner.class)
public class LinkBellManagerTest {

	private static String uids() {
		StringBuilder out = new StringBuilder();
		for (LinkBellSdk.DeviceItemInfo info : LinkBellSdk.getInstance().getDeviceList()) {
			out.append(info.mUid).append(' ').append(info.mDevName).append(' ');
		}
		return out.toString().trim();
	}

	/** The camera list shows the bell; the lock it is paired with opens it from its camera icon. */
	@Test
	public void bellIsAmongTheCamerasAndIsTheLocksCamera() throws Exception {
		Bell.launch();
		Bell.cameras().finish();
		((GridView) Start.await(HomeActivity.class).findViewById(R.id.homeGridView)).performItemClick(null, 5, 5);
		DoorlockListActivity locks = Start.await(DoorlockListActivity.class);
		ListView list = (ListView) locks.findViewById(R.id.listView);
		Start.until(() -> list.getCount() > 0);
		list.performItemClick(null, 0, 0);
		Start.until(() -> locks.findViewById(R.id.cameraImageView).getVisibility() == View.VISIBLE);
		locks.onAddCameraClick(null);
		assertEquals(Bell.UID, Start.await(RingActivity.class).getIntent().getStringExtra("UID"));
	}

	/** A camera added on this phone is bound to the account on a pull of the camera list, renamed, then removed. */
	@Test
	public void cameraIsBoundRenamedAndDeleted() throws Exception {
		String user = Start.account(Bell.PASSWORD), uid = String.format("C%07X@usdoorbell.linkbl.net", new Random().nextInt(0x10000000));
		Bell.start(user);
		LinkBellSdk.getInstance().addDeviceToDevList(uid, "Porch", "12345678", Bell.LOCK);
		((GridView) Start.await(HomeActivity.class).findViewById(R.id.homeGridView)).performItemClick(null, 4, 4);
		DeviceListActivity cameras = Start.await(DeviceListActivity.class);
		View pull = cameras.findViewById(R.id.listView);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 3; i++) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}[i], 10, i == 0 ? 10 : 600, 0));
		}
		Start.until(() -> Bell.row(uid) >= 0);
		Start.until(() -> Bell.post("http://localhost/core/vuserdevice/load/" + user, "").contains(
				"{\"sn\":\"" + uid + "\",\"nick\":\"Porch\",\"vercode\":\"12345678\",\"lockid\":\"" + Bell.LOCK + "\"}"));

		Bell.tap(uid, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DeviceInfoActivity info = Start.await(DeviceInfoActivity.class);
		// opening the list dropped the camera, which had no device row yet and was not being bound; a later screen's account
		// sync brings it back, named as it was bound
		Start.until(() -> uids().equals(uid + " Porch"));
		info.onEditNameClick(null);
		EditNameActivity edit = Start.await(EditNameActivity.class);
		((EditText) edit.findViewById(R.id.name)).setText("Gate");
		edit.getRightButton().performClick();
		Start.until(() -> uids().equals(uid + " Gate"));

		Start.top().finish();
		Start.await(DeviceListActivity.class);
		Start.run(1000); // its account sync
		// the user asks to delete the bell; meanwhile a screen's return syncs the account (its broadcast), and OK is
		// pressed before the answer, which lists the bell still, is handled
		Bell.tap(uid, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		Object alert = Start.field(AlertDialog.class, "mAlert").get(confirm);
		cameras.sendBroadcast(new Intent(IntentConstant.ACTION_REMOVE_LUNCHERNO));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		// the button's listener called at once (the button itself posts it behind the answer)
		((DialogInterface.OnClickListener) ((Message) Start.field(alert.getClass(), "mButtonPositiveMessage").get(alert)).obj).onClick(confirm,
				AlertDialog.BUTTON_POSITIVE);
		Start.until(() -> Bell.row(uid) < 0);
		// the late answer does not bring it back
		Start.run(2000);
		assertEquals("", uids());
	}

	/** Each screen's return drops cameras the account no longer has and adds the account's; logout forgets them all. */
	@Test
	public void accountSyncAndLogout() throws Exception {
		// logged in on the login screen (which loads the account's type, that the account screen shows)
		Bell.report("12345678");
		LoginActivity login = (LoginActivity) Bell.start(null);
		((TextView) login.findViewById(R.id.usernameTextView)).setText(Bell.USER);
		((TextView) login.findViewById(R.id.passwordTextView)).setText(Bell.PASSWORD);
		login.onLoginClick(null);
		Start.await(HomeActivity.class);
		Start.until(() -> uids().equals(Bell.UID + " Front"));
		LinkBellSdk.getInstance().addDeviceToDevList("A0000001@usdoorbell.linkbl.net", "Old", "1", null);
		Bell.cameras().finish();
		HomeActivity home = Start.await(HomeActivity.class);
		Start.until(() -> uids().equals(Bell.UID + " Front") && User.get(home).getUsertype() != null);
		home.getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		Start.click("My account");
		UserInfoActivity account = Start.await(UserInfoActivity.class);
		// the camera lists the screens' returns asked the cloud for come back before the logout
		Start.run(1000);
		account.onLoginOutClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(200);
		assertTrue(LinkBellSdk.getInstance().getDeviceList().isEmpty());
	}
}
