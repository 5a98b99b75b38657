/*
 * Sets the hik.config.device property, opens VideogoWiFiConfigActivity from the device list's menu
 * and sends the Wi-Fi with a password. It expects the connecting message and then
 * VideogoAddDeviceActivity carrying the serial and model taken from that property.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: an EZVIZ camera's Wi-Fi set-up; the camera announces itself on the network, then the adding screen opens. */
@RunWith(RobolectricTestRunner.class)
public class VideogoWiFiConfigActivityTest {

	@Test
	public void sendsTheWiFiUntilTheCameraIsOnThePlatform() throws Exception {
		// The property holds model and serial joined by "&". The adding screen must receive the
		// same pair, in the order serial then model.
		System.setProperty("hik.config.device", "CS-C1-10F&C10000002");
		Cam.list();
		Dj.right();
		Start.click(Start.top().getString(R.string.title_activity_config_device));
		VideogoWiFiConfigActivity config = Start.await(VideogoWiFiConfigActivity.class);
		// The Wi-Fi field starts with the current network's SSID already filled in.
		assertEquals(Dj.SSID, ((TextView) config.findViewById(R.id.wifiEditText)).getText().toString());
		((TextView) config.findViewById(R.id.passwordEditText)).setText("wifipass");
		Start.click("Next");
		// Right after Next the message shows the connecting text, before the adding screen opens.
		assertEquals(config.getString(R.string.config_device_connect_wifi), ((TextView) config.findViewById(R.id.message)).getText().toString());
		VideogoAddDeviceActivity add = Start.await(VideogoAddDeviceActivity.class);
		assertEquals("C10000002 CS-C1-10F", add.getIntent().getStringExtra("com.dortevex.EXTRA_SERIAL_NO") + " "
				+ add.getIntent().getStringExtra("com.dortevex.EXTRA_MODEL"));
	}
}
