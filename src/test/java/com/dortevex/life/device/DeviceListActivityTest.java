/*
 * Covers the device list opened from a home tile. The first test marks djoff and djpl01
 * unavailable at the server and then checks four things: the light list holds only lights, with
 * each online row before any offline one; a pull refresh finishes; rows and the menu open the
 * right screens; and the plug list still brings djpl01 online by polling. Its finally block makes
 * both devices available again. The second test binds an RF motion sensor from a scanned code,
 * removes it, and then shows that a camera code opens the camera adder.
 */
package com.dortevex.life.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.light.LightHueActivity;
import com.dortevex.life.videogo.VideogoAddDeviceActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the device list of a home tile. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

	@Test
	public void listsTheTypeOnlineFirstOpensScreensAndPollsRfStatus() throws Exception {
		Dj.post("/stub/presence/djoff", "available=false");
		Dj.post("/stub/presence/djpl01", "available=false");
		try {
			Dj.launch(Dj.USER);
			Dj.until("djoff", "online=0");
			Dj.until("djpl01", "online=0");
			final DeviceListActivity list = Dj.tile(Dj.LIGHT);
			Start.until(new Callable<Boolean>() {
				public Boolean call() {
					return Dj.row("djoff") > 0 && Dj.row("djl5c") > 0;
				}
			});
			ListView rows = (ListView) list.findViewById(android.R.id.list);
			boolean offline = false;
			// Position 0 is skipped. The offline flag stays set once any offline row is seen, so
			// the order online, online, offline passes, while online, offline, online fails at the
			// third row.
			for (int i = 1; i < rows.getAdapter().getCount(); i++) {
				Cursor c = (Cursor) rows.getAdapter().getItem(i);
				assertEquals("light", c.getString(c.getColumnIndex("type")));
				assertFalse("online after offline", offline && c.getInt(c.getColumnIndex("online")) == 1);
				offline |= c.getInt(c.getColumnIndex("online")) == 0;
			}
			PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.listView);
			Dj.pull(pull);
			Start.run(100);
			// After the pull and a short run, the refresh must already have ended.
			assertFalse(pull.isRefreshing());
			Dj.tap("djoff", false);

			LightHueActivity light = Start.await(LightHueActivity.class);
			// Even an offline light opens its control screen, addressed by its model and jid.
			assertEquals("iot://localhost/jd-l5c?jid=djoff@localhost", light.getIntent().getDataString());
			light.finish();
			Start.await(DeviceListActivity.class);
			Dj.tap("djl5c", true);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			DeviceInfoActivity info = Start.await(DeviceInfoActivity.class);
			assertTrue(Start.texts().contains("DJL5C"));
			info.finish();
			Start.await(DeviceListActivity.class);
			Dj.right();
			Start.click(list.getString(R.string.add_device_hotspot_configuration));
			Start.await(AddDeviceStep01Activity.class).finish();

			// back home, the plug list polls its devices' status over HTTP: the cloud has djpl01 online
			Start.await(DeviceListActivity.class).finish();
			Dj.tile(Dj.PLUG);
			Dj.until("djpl01", "online=1");
		} finally {
			Dj.post("/stub/presence/djoff", "available=true");
			Dj.post("/stub/presence/djpl01", "available=true");
		}
	}

	@Test
	public void scannedCodesBindAnRfChildOrOpenTheCameraAdder() throws Exception {
		Dj.launch(Dj.USER);
		Dj.tile(Dj.PIR);
		// The scanned text carries the sensor's model and mac, and the checks below use the mac as
		// its udid.
		Dj.scan("jdsmart&model=jd-rfpir01&mac=a0b1c2060601");
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		((EditText) add.findViewById(R.id.name)).setText("Hall motion");
		Start.click("Add");
		Start.await(DeviceListActivity.class);
		// With no group chosen, the sensor falls under the group named by home_my_device.
		Dj.until("a0b1c2060601", "name='Hall motion' and type='pir' and model='jd-rfpir01' and rgroup='" + add.getString(R.string.home_my_device) + "'");
		assertTrue(Dj.post("/plugins/thirdparty/service/gateway/child/bind", "username=13800000009&cudid=a0b1c2060601").contains("202"));

		Dj.tap("a0b1c2060601", true);
		// Item 1 of the long-press menu removes the device once the dialog is confirmed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dj.until("a0b1c2060601", null);
		// Unbinding at the server now answers 404, so the removal reached the server and not only
		// the local table.
		assertTrue(Dj.post("/plugins/thirdparty/service/gateway/child/unbind", "username=" + Dj.USER + "&cudid=a0b1c2060601").contains("404"));

		// A code whose first line is ezviz opens the camera adder, with the second line passed on
		// as the serial number.
		Dj.scan("ezviz\nC12345678\nABCDEF\nCS-C6-21WFR");
		assertEquals("C12345678", Start.await(VideogoAddDeviceActivity.class).getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO"));
	}
}
