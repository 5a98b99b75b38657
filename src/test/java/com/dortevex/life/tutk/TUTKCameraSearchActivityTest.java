/*
 * Two Robolectric tests drive the camera set-up screens and check what reaches the account. The
 * first walks from the device list's set-up entry through VideogoWiFiConfigActivity into
 * TUTKCameraSearchActivity and picks the camera's access point. It then fills in the home network
 * on TUTKCameraWiFiSettingActivity and expects TUTKConfigDeviceActivity to hand over to
 * AddDeviceActivity. After Add it checks the stored device and reads the Wi-Fi name back from the
 * camera. The second starts TUTKConfigDeviceActivity directly with a password the secured home
 * network cannot take, and expects the set-up to stop on an error.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.AddDeviceActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.Dj;
import com.dortevex.life.videogo.VideogoWiFiConfigActivity;

import java.util.Collections;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: adding a TUTK camera found in its access point's set-up mode: search, its Wi-Fi, register, add. */
@RunWith(RobolectricTestRunner.class)
public class TUTKCameraSearchActivityTest {
	/**
	 * UID is the camera's serial throughout. The JID checked later is "tutk" followed by this UID
	 * in lower case: "tutk" + "camsim00000000000142" gives "tutkcamsim00000000000142". AP is the
	 * SSID of the camera's own access point.
	 */
	private static final String UID = "CAMSIM00000000000142", AP = "IPCAMAP_0142";

	@Test
	public void joinsTheCameraGivesItTheWiFiRegistersAndAddsIt() throws Exception {
		// The UID is set in the tutk.lan system property before any screen opens. The search list
		// later reports a device with this serial besides the access point.
		System.setProperty("tutk.lan", UID);
		ScanResult ap = new ScanResult();
		ap.SSID = AP;
		ap.BSSID = "02:00:00:00:14:02";
		// A capabilities string of only "[ESS]" names no WPA or WEP scheme, so this scan result
		// reads as an open network.
		ap.capabilities = "[ESS]";
		Cam.list();
		// The scan results are replaced by this single access point, so the search screen can only
		// list the camera's AP from Wi-Fi scanning.
		shadowOf((WifiManager) Start.top().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
		try {
			Dj.right();
			Start.click(Start.top().getString(R.string.title_activity_config_device));
			Start.await(VideogoWiFiConfigActivity.class);
			Dj.right();
			final TUTKCameraSearchActivity search = Start.await(TUTKCameraSearchActivity.class);
			final ListView list = (ListView) search.findViewById(android.R.id.list);
			// the camera's access point, and the same camera seen on the home network
			Start.until(() -> list.getAdapter().getCount() == 3);
			// Row 2 must be the device with the UID as its serial, while row 1 is the access point
			// clicked next.
			assertEquals(UID, ((Device) list.getAdapter().getItem(2)).getSerialNumber());
			// The view argument is null, so this relies on the list's click handling using only
			// the position and id.
			list.performItemClick(null, 1, 1);
			Dj.wifi(AP, ap.BSSID);
			TUTKCameraWiFiSettingActivity wifi = Start.await(TUTKCameraWiFiSettingActivity.class);
			// Unlike the videogo set-up screen, which starts with the home SSID filled in, this
			// field must start empty and is typed in by hand.
			assertEquals("", ((TextView) wifi.findViewById(R.id.wifiEditText)).getText().toString());
			((TextView) wifi.findViewById(R.id.wifiEditText)).setText(Dj.SSID);
			((TextView) wifi.findViewById(R.id.passwordEditText)).setText("wifipass");
			Start.click("Next");
			// the camera joins the home Wi-Fi; the phone goes back to it and registers the camera
			Start.await(TUTKConfigDeviceActivity.class);
			Dj.wifi(Dj.SSID, Dj.BSSID);
			AddDeviceActivity add = Start.await(AddDeviceActivity.class);
			// The adding screen receives the camera's XMPP address as an extra, built from the
			// lower-cased UID as shown above.
			assertEquals("tutkcamsim00000000000142@localhost", add.getIntent().getStringExtra("com.dortevex.EXTRA_JID"));
			Start.click("Add");
			Dj.until("tutkcamsim00000000000142", "manufacturer='TUTK' and type='camera' and model='IPCAM' and sn='" + UID + "' and owner=1");
			// Only the first Dj.SSID.length() bytes of the camera's reply are decoded. Any padding
			// after the name in the reply therefore does not affect the comparison. The 4-byte
			// array is the request payload passed to Cam.ask.
			assertEquals(Dj.SSID, new String(Cam.ask(UID, 836, new byte[4]), 0, Dj.SSID.length()));
		} finally {
			// The finally block removes the camera from the account's roster even when an
			// assertion failed, so a later test does not find it already added.
			Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
			if (roster.getEntry("tutkcamsim00000000000142@localhost") != null) {
				roster.removeEntry(roster.getEntry("tutkcamsim00000000000142@localhost"));
			}
		}
	}

	@Test
	public void aPasswordTheHomeWiFiCannotHaveStopsTheSetUp() throws Exception {
		ScanResult home = new ScanResult();
		home.SSID = Dj.SSID;
		home.BSSID = Dj.BSSID;
		// WPA2-PSK marks the home network as secured. "short" has 5 characters, below the
		// 8-character minimum a WPA2 passphrase must have.
		home.capabilities = "[WPA2-PSK-CCMP][ESS]";
		Cam.start();
		shadowOf((WifiManager) Start.top().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
		Dj.wifi(AP, "02:00:00:00:14:02");
		// Starting TUTKConfigDeviceActivity with these four extras skips the search and Wi-Fi
		// screens and hands it the serial, the camera's AP, the home SSID and the password.
		Start.top().startActivity(new Intent(Start.top(), TUTKConfigDeviceActivity.class).putExtra("com.dortevex.EXTRA_SERIAL_NO", UID)
				.putExtra("com.dortevex.EXTRA_ACCESSPOINT_SSID", AP).putExtra("com.dortevex.EXTRA_SSID", Dj.SSID)
				.putExtra("com.dortevex.EXTRA_PASSWORD", "short"));
		final TUTKConfigDeviceActivity config = Start.await(TUTKConfigDeviceActivity.class);
		final TextView message = (TextView) config.findViewById(R.id.message);
		Start.until(() -> config.getString(R.string.config_wifi_pwd_error).equals(message.getText().toString()));
		// After the error first shows, another 1500 ms are run. The two checks below prove the
		// message is not replaced and the screen is neither closed nor left.
		Start.run(1500);
		assertEquals(config.getString(R.string.config_wifi_pwd_error), message.getText().toString());
		assertEquals(config, Start.top());
	}
}
