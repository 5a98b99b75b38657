/*
 * Inserts a stored lock row with version 2.1 before starting the app, opens the lock's info screen
 * from the list's long-press menu, and renames it. The new name must reach both the stored row and
 * the info screen.
 */
package com.dortevex.life.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dortevex.life.R;
import com.dortevex.life.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A lock's information from the list, and renaming it there. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void infoShowsLockAndRenamesIt() throws Exception {
		String mac = "A4:C1:38:00:00:07";
		// The row is stored before launch, so the list shows it without any peripheral being
		// added.
		Ble.row(mac, "parkinglock", "Gate", "271828", "version", "2.1");
		Ble.start();
		Ble.tile("parkinglock");
		Ble.press("Gate", true);
		// Item 0 of the long-press menu opens the info screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		BluetoothDeviceInfoActivity info = Start.await(BluetoothDeviceInfoActivity.class);
		Ble.shows("Gate\nType\nPARKINGLOCK\nMAC\nA4:C1:38:00:00:07\nVersion\n2.1");
		Ble.shows(info.getString(R.string.customer_no));
		info.onEditNameClick(null);
		BluetoothEditNameActivity edit = Start.await(BluetoothEditNameActivity.class);
		((EditText) edit.findViewById(R.id.name)).setText("Yard");
		// The right title button saves the name and returns to the info screen.
		Ble.right();
		Start.await(BluetoothDeviceInfoActivity.class);
		Ble.until(mac, "name", "Yard");
		Ble.shows("Name\nYard");
	}
}
