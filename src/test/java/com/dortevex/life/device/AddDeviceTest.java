package com.dortevex.life.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.config.ConfigWiFiActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs: adding a device found by smart config (esptouch) or set up through its hot spot; removing it from the list. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

	/** The list's long-press menu removes the device: roster remove, its row goes. */
	private static void remove(String udid) throws Exception {
		Dj.tap(udid, true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dj.until(udid, null);
	}

	@Test
	public void smartConfigFindsTheNewDeviceWhichIsAddedAndRemoved() throws Exception {
		Dj.launch(Dj.USER);
		Dj.tile(Dj.PLUG);
		Dj.right();
		Start.click(Start.top().getString(R.string.title_activity_config_device));
		ConfigWiFiActivity config = Start.await(ConfigWiFiActivity.class);
		assertEquals(Dj.SSID, ((TextView) config.findViewById(R.id.wifiEditText)).getText().toString());
		((TextView) config.findViewById(R.id.passwordEditText)).setText("wifipass");
		Start.click("Next");
		final DeviceSearchActivity search = Start.await(DeviceSearchActivity.class);
		// the waiting module takes the Wi-Fi typed, joins it and answers; the phone then asks the cloud for the devices on it
		final ListView list = (ListView) search.findViewById(R.id.listView);
		Callable<Integer> row = new Callable<Integer>() {
			public Integer call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					if (((Device) list.getAdapter().getItem(i)).getJid().equals("djnew@localhost")) {
						return i;
					}
				}
				return -1;
			}
		};
		Start.until(() -> row.call() >= 0);
		assertEquals(false, ((Device) list.getAdapter().getItem(row.call())).isOwner());
		list.performItemClick(null, row.call(), 0);
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		((TextView) add.findViewById(R.id.groupTextView)).setText("DJ Kitchen");
		Start.click("Add");
		Start.await(DeviceSearchActivity.class);
		Dj.until("djnew", "owner=1 and online=1 and model='jd-pmet01' and type='plug' and version='1.0.0' and rgroup='DJ Kitchen'");
		Start.until(() -> ((Device) list.getAdapter().getItem(row.call())).isOwner());

		search.finish();
		Start.await(DeviceListActivity.class);
		remove("djnew");
	}

	@Test
	public void hotSpotSetUpGivesTheDeviceTheWiFiThenAddsIt() throws Exception {
		Dj.launch(Dj.USER);
		Dj.tile(Dj.LIGHT);
		Dj.right();
		Start.click(Start.top().getString(R.string.add_device_hotspot_configuration));
		AddDeviceStep01Activity step1 = Start.await(AddDeviceStep01Activity.class);
		assertEquals(Dj.SSID, ((TextView) step1.findViewById(R.id.wifi_ssid)).getText().toString());
		((TextView) step1.findViewById(R.id.wifi_password)).setText("wifipass");
		step1.findViewById(R.id.btn_add_device_step02_connect_to_wifi).performClick();
		AddDeviceStep02Activity step2 = Start.await(AddDeviceStep02Activity.class);
		// the user joins the device's hot spot
		Dj.wifi("JDlight_l5c0003", "02:00:00:00:06:99");
		step2.findViewById(R.id.btn_add_device_next).performClick();
		Start.await(AddDeviceStep03Activity.class);
		// the device took the Wi-Fi and shows up on it: the add screen opens for it
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		assertEquals("l5c0003@localhost", add.getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
		Start.click("Add");
		Start.await(DeviceListActivity.class);
		Dj.until("l5c0003", "owner=1 and model='jd-l5c'");
		remove("l5c0003");
	}
}
