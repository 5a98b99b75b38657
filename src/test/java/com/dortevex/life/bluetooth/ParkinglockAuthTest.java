package com.dortevex.life.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;

import com.ble.ble.BleService;
import com.ble.ble.ParkingLockPeripheral;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParkinglockAuthTest {
	private static final String MAC = "A4:C1:38:00:11:22";

	@After
	public void tearDown() {
		BleService.PERIPHERALS.clear();
	}

	/** An own lock that connects is sent its MAC, then on code:400 its stored password; its pushed status is stored. */
	@Test
	public void ownLockIsAuthenticatedAndItsStatusStored() throws Exception {
		ProviderInfo info = new ProviderInfo();
		info.authority = DeviceMetaData.AUTHORITY;
		Robolectric.buildContentProvider(DeviceProvider.class).create(info);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues row = new ContentValues();
		row.put("jid", MAC);
		row.put("type", "parkinglock");
		row.put("connection_pwd", "654321");
		resolver.insert(DeviceMetaData.CONTENT_BLUETOOTH_URI, row);
		ParkingLockPeripheral lock = new ParkingLockPeripheral(MAC, "654321");
		lock.setBattery(57);
		BleService.PERIPHERALS.put(MAC, lock);
		LeProxy.getInstance().setBleService(Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));

		assertTrue(LeProxy.getInstance().connect(MAC, false));
		Cursor c = null;
		for (int i = 0; i < 300 && (c == null || c.isNull(c.getColumnIndex("status"))); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (c != null) {
				c.close();
			}
			c = resolver.query(DeviceMetaData.CONTENT_BLUETOOTH_URI, null, "jid=?", new String[]{MAC}, null);
			c.moveToFirst();
		}
		assertEquals(Arrays.asList("mac:A4C138001122", "pwd:654321"), lock.written);
		assertEquals(1, c.getInt(c.getColumnIndex("online")));
		assertEquals("57", c.getString(c.getColumnIndex("battery")));
		assertEquals(1, c.getInt(c.getColumnIndex("status")));
		c.close();
	}
}
