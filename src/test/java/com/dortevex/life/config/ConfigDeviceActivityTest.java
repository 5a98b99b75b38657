/*
 * Runs the SoftAP set-up of a light as one flow through the app's screens. A scan result puts the
 * device's access point in range, and Connect saves it as a network. A completed association and a
 * network-state broadcast then lead to the Wi-Fi form, and configuring the device opens the add
 * screen with its JID. The test then names and adds the device, waits for its ownership record and
 * removes it again.
 */
package com.dortevex.life.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.Dj;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: setting up a device through its own access point (SoftAP XMPP, Station service), then adding it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDeviceActivityTest {
	private static final String AP = "JDlight_sapl5c";

	@Test
	public void softApSetUpGivesTheDeviceTheWiFiThenAddsIt() throws Exception {
		Dj.launch(Start.account(Dj.PASSWORD));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// the device's access point is in range
		ScanResult scan = new ScanResult();
		scan.SSID = AP;
		shadowOf(wifi).setScanResults(Collections.singletonList(scan));
		Dj.tile(Dj.LIGHT);
		Dj.right();
		Start.click(Start.top().getString(R.string.title_activity_config_device));
		Start.await(ConfigConnectDeviceActivity.class);
		Start.click("Connect");
		// Connect leaves exactly one saved network, and WifiConfiguration keeps the SSID and key
		// wrapped in double quotes, hence the quoted expectations.
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"" + AP + "\"", joined.SSID);
		assertEquals("\"12345678\"", joined.preSharedKey);
		// the phone is on the access point
		Dj.wifi(AP, "02:00:00:00:06:98");
		// The state is set before the broadcast so that code reacting to the broadcast reads a
		// completed association from the connection info.
		shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.COMPLETED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		ConfigWiFiActivity config = Start.await(ConfigWiFiActivity.class);
		// the Wi-Fi the phone was on before is the one the device gets
		assertEquals(Dj.SSID, ((TextView) config.findViewById(R.id.wifiEditText)).getText().toString());
		((TextView) config.findViewById(R.id.passwordEditText)).setText("wifipass");
		Start.click("Next");
		// The two screens are awaited in turn, so the configuring screen has to come before the
		// add screen.
		Start.await(ConfigDeviceActivity.class);
		AddDeviceActivity add = Start.await(AddDeviceActivity.class);
		assertEquals("sapl5c@localhost", add.getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
		// The online query is made with the home Wi-Fi name that was handed to the device, and the
		// answer has to name the device.
		assertTrue(Dj.post("/plugins/thirdparty/service/device/online", "wifi=" + Dj.SSID).contains("sapl5c"));
		((TextView) add.findViewById(R.id.name)).setText("SoftAP light");
		Start.click("Add");
		Start.await(DeviceListActivity.class);
		// Waits until the record has one owner, this model and the typed name, all at once.
		Dj.until("sapl5c", "owner=1 and model='jd-l5c' and name='SoftAP light'");
		// removed again (roster remove), so the device has no owner for the next run
		Dj.tap("sapl5c", true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dj.until("sapl5c", null);
	}
}
