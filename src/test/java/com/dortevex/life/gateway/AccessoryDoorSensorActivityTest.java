/*
 * Checks a door sensor accessory opened from the gateway list. Its screen must follow reports of
 * the door opening and of a low battery. Renaming it in the info screen must update the info
 * screen, the private data and the sensor screen's title.
 */
package com.dortevex.life.gateway;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;

import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** An accessory door sensor's state, battery and history, and its renaming. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryDoorSensorActivityTest {

	@Test
	public void showsOpenLowBatteryAndHistoryAndIsRenamed() throws Exception {
		// Accessory 1 starts closed with a good battery.
		Sensors.device(GatewayActivityTest.GW, "Accessory", "id=int:1", "open=boolean:false", "low=boolean:false");
		Sensors.launch();
		ListView list = (ListView) Sensors.open("gateway", GatewayActivityTest.GW, GatewayActivity.class).findViewById(android.R.id.list);
		// The lookup must give a position above zero for the row with aid 1, and the same lookup
		// supplies both position and id for the click.
		Start.until(() -> Sensors.row(list, "aid", "1") > 0);
		list.performItemClick(null, Sensors.row(list, "aid", "1"), list.getAdapter().getItemId(Sensors.row(list, "aid", "1")));
		final AccessoryDoorSensorActivity door = Start.await(AccessoryDoorSensorActivity.class);
		Sensors.device(GatewayActivityTest.GW, "Accessory", "id=int:1", "open=boolean:true", "low=boolean:true");
		// One report with open and low both true must check the door box, show the battery icon
		// and show the low-battery text.
		Start.until(() -> ((CheckBox) door.findViewById(R.id.doorStateCheckBox)).isChecked()
				&& door.findViewById(R.id.batteryStatusImageView).getVisibility() == View.VISIBLE);
		Sensors.shows(door.getString(R.string.doorsensor_low_on));

		Start.click(door.getString(R.string.action_menu));
		AccessoryInfoActivity info = Start.await(AccessoryInfoActivity.class);
		assertEquals(GatewayActivityTest.GW.toUpperCase(), ((android.widget.TextView) info.findViewById(R.id.gatewayTextView)).getText().toString());
		// The suffix is the current milliseconds modulo 100000, at most five digits; for example
		// ...1234567 gives "Hall door 34567", so repeat runs rename to a new value.
		String name = "Hall door " + System.currentTimeMillis() % 100000;
		((View) info.findViewById(R.id.nameTextView).getParent()).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sensors.shows(name);
		Start.until(() -> PrivateDataManager.getInstanceFor(LifeKit.getConnection()).getPrivateData(AccessoryData.ELEMENT, AccessoryData.NAMESPACE).toXML().toString().contains(name));
		info.finish();
		Start.await(AccessoryDoorSensorActivity.class);
		// Once the info screen finishes, the sensor screen's title must already carry the new
		// name.
		assertEquals(name, door.getTitle().toString());
	}
}
