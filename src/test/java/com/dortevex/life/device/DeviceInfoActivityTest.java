/*
 * Exercises a light device's info screen, reached through item 0 of the light list's long-press
 * menu, as the owner account or as a guest. One test renames djinfo, moves it into a new group and
 * restores it. Another starts a firmware upgrade and follows the progress screen. The third has
 * the owner share djshare by QR code, a guest bind it by scanning that code, and the owner then
 * drop the guest and switch sharing off. Server state is set or read with Dj.post and Dj.state,
 * and each change is awaited in the app's devices table with Dj.until.
 */
package com.dortevex.life.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs: a device's info screen (rename, group, restore, firmware, guests, sharing, QR code) and binding by that code. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {

	/** From the start: the light list's long-press menu, "info", for the device. */
	private static DeviceInfoActivity info(String user, String udid) throws Exception {
		// Dj.launch signs in again, so calling info with a different user switches accounts in the
		// middle of a test.
		Dj.launch(user);
		Dj.tile(Dj.LIGHT);
		return infoFromList(udid);
	}

	private static DeviceInfoActivity infoFromList(String udid) throws Exception {
		Dj.until(udid, "online=1");
		Dj.tap(udid, true);
		// Item 0 of the long-press menu opens the info screen, whereas item 1 removes the device.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return Start.await(DeviceInfoActivity.class);
	}

	private static void ok() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(20);
	}

	@Test
	public void renamesRegroupsAndRestoresTheDevice() throws Exception {
		// Turns the light on at the server first, so the restore step later has a state to clear.
		Dj.post("/stub/device/djinfo", "service=light&on=boolean:true");
		DeviceInfoActivity info = info(Dj.USER, "djinfo");
		// A time-based suffix makes the name new on each run: at 1234567 ms it is Desk lamp 34567,
		// so the name check cannot pass on a value left over from an earlier run.
		String name = "Desk lamp " + System.currentTimeMillis() % 100000;
		info.onEditNameClick(null);
		((EditText) Start.await(EditNameActivity.class).findViewById(R.id.name)).setText(name);
		// The edit screen's right button saves the name and returns to the info screen.
		Dj.right();
		Start.await(DeviceInfoActivity.class);
		Dj.until("djinfo", "name='" + name + "'");
		Start.until(() -> name.equals(((TextView) info.findViewById(R.id.nameTextView)).getText().toString()));

		info.onChangeGroupClick(null);
		final ChangeDeviceGroupActivity group = Start.await(ChangeDeviceGroupActivity.class);
		// On the group chooser, the right button opens a dialog for a new group name.
		Dj.right();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("DJ Study");
		ok();
		ListView groups = (ListView) group.findViewById(R.id.listView);
		// The new group is expected as the list's last entry, and picking it assigns the device to
		// that group.
		int last = groups.getAdapter().getCount() - 1;
		assertEquals("DJ Study", groups.getAdapter().getItem(last));
		groups.performItemClick(null, last, last);
		Start.await(DeviceInfoActivity.class);
		Dj.until("djinfo", "rgroup='DJ Study'");

		info.onResetClick(null);
		ok();
		Start.await(DeviceListActivity.class);
		// After the restore the light is off; the server's JSON boolean reads back as the string
		// false.
		assertEquals("false", Dj.state("djinfo", "light").getString("on"));
	}

	@Test
	public void upgradesTheFirmwareWithProgress() throws Exception {
		// Sets the server's firmware entry for djinfo so that the info screen offers an upgrade.
		Dj.post("/stub/firmware/djinfo", "version=1.0.0");
		DeviceInfoActivity info = info(Dj.USER, "djinfo");
		final View upgrade = info.findViewById(R.id.newTextView);
		Start.until(() -> upgrade.getVisibility() == View.VISIBLE);
		info.findViewById(R.id.upgradedButton).performClick();
		ok();
		// Once the upgrade starts, the devices table shows upgrade=1; later it shows upgrade=2
		// with version 1.1.0, alongside the success text.
		Dj.until("djinfo", "upgrade=1");
		// a device screen opened while it upgrades gives way to the upgrade screen
		info.finish();
		Start.await(DeviceListActivity.class);
		Dj.tap("djinfo", true);
		// During an upgrade, the same menu item that opened the info screen lands on
		// DeviceUpgradeActivity instead.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		DeviceUpgradeActivity progress = Start.await(DeviceUpgradeActivity.class);
		Dj.until("djinfo", "upgrade=2 and version='1.1.0'");
		Start.until(() -> progress.getString(R.string.device_info_upgarde_success).equals(
				((TextView) progress.findViewById(R.id.upgradeTextView)).getText().toString()));
	}

	@Test
	public void ownerLetsAGuestBindItByQrCodeThenUnshares() throws Exception {
		DeviceInfoActivity info = info(Dj.USER, "djshare");
		Start.run(1000);
		CheckBox allow = (CheckBox) info.findViewById(R.id.allowCheckBox);
		// Clicks only when the box is unchecked, so sharing ends up allowed whatever state an
		// earlier run left it in.
		if (!allow.isChecked()) {
			allow.performClick();
		}
		info.onQRClick(null);
		Bitmap qr = ((BitmapDrawable) ((ImageView) Start.await(DeviceQRActivity.class).findViewById(R.id.QRImageView)).getDrawable()).getBitmap();
		// The bitmap's ARGB pixels feed ZXing's luminance source, binarizer and QR reader, which
		// recover the encoded text.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
		assertEquals("iot://localhost/device/add?udid=djshare&model=jd-l5c&man=null", code);

		// A second account acts as the guest and binds the device by scanning the owner's code.
		String guest = Start.account("secret1");
		Dj.launch(guest);
		Dj.tile(Dj.LIGHT);
		Dj.scan(code);
		Start.await(BindDeviceActivity.class);
		Dj.right();
		Start.await(DeviceListActivity.class);
		// In the guest's table the device shows owner=0, so it is bound but not owned.
		Dj.until("djshare", "owner=0");

		info = info(Dj.USER, "djshare");
		info.onFriendClick(null);
		DeviceFriendActivity friends = Start.await(DeviceFriendActivity.class);
		final ListView users = (ListView) friends.findViewById(android.R.id.list);
		// Once the guest has bound the device, the friends list holds two entries, and the guest's
		// jid is the second one.
		Start.until(() -> users.getAdapter().getCount() == 2);
		assertEquals(guest + "@localhost", users.getAdapter().getItem(1));
		// The row view is built through the adapter so its delete button can be pressed; ok then
		// confirms the deletion.
		users.getAdapter().getView(1, null, users).findViewById(R.id.deleteButton).performClick();
		ok();
		Start.until(() -> users.getAdapter().getCount() == 1);
		friends.finish();
		allow = (CheckBox) Start.await(DeviceInfoActivity.class).findViewById(R.id.allowCheckBox);
		// One click turns sharing off; after the pause, the box must still be unchecked.
		allow.performClick();
		Start.run(500);
		assertTrue(!allow.isChecked());
	}
}
