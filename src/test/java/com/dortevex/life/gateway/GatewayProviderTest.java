package com.dortevex.life.gateway;

import com.dortevex.life.R;
import com.dortevex.life.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accessory names from private data (at login and in presences), states and notifications. */
@RunWith(RobolectricTestRunner.class)
public class GatewayProviderTest {
	private static final String GW = GatewayActivityTest.GW;

	@Test
	public void namesComeFromPrivateDataAndAlarmsAreNotified() throws Exception {
		Sensors.device(GW, "Accessory", "id=int:1", "open=boolean:false", "low=boolean:false");
		Sensors.launch();
		GatewayActivity gateway = Sensors.open("gateway", GW, GatewayActivity.class);
		String name = "Front door " + System.currentTimeMillis() % 100000;
		Sensors.name(GW, 1, name);
		Sensors.shows(name);
		Sensors.device(GW, "Accessory", "id=int:1", "open=boolean:true");
		Sensors.shows(name + "\n" + gateway.getString(R.string.doorsensor_on));
		Sensors.notified(name + ": " + Start.text(R.string.doorsensor_on));
		Sensors.device(GW, "Accessory", "id=int:1", "low=boolean:true");
		Sensors.notified(name + ": " + Start.text(R.string.doorsensor_low));
		// a new process (no names cached) takes them from private data at login
		GatewayProvider.setAccessorys(null);
		Sensors.launch();
		Sensors.open("gateway", GW, GatewayActivity.class);
		Sensors.shows(name);
	}
}
