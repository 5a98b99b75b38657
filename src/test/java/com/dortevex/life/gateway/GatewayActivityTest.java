/*
 * Checks the gateway's accessory list. Tapping a row opens the accessory door sensor screen.
 * Confirming a long press on accessory 3 must remove its row, the scene that uses it, its cloud
 * record and its name in private data. A second test reaches an accessory list through the home
 * tile and opens accessory 1 from it.
 */
package com.dortevex.life.gateway;

import android.app.AlertDialog;
import android.database.Cursor;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.iot.IoTService;
import com.dortevex.life.scene.SceneMetaData;

import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway's accessories: open one; a long press removes one with its name and its scenes. */
@RunWith(RobolectricTestRunner.class)
public class GatewayActivityTest {
	/**
	 * Package-private so the other gateway tests use the same gateway id.
	 */
	static final String GW = "rfgw0081";
	private static final String SCENE = "00000000-0000-0000-0000-000000000401";

	@Test
	public void tapOpensAnAccessoryAndLongPressRemovesItEverywhere() throws Exception {
		// Accessory 3 is named and made the trigger of a scene whose action is the siren, so
		// deleting it leaves something to remove in each store.
		Sensors.device(GW, "Accessory", "id=int:3", "type=int:26", "open=boolean:false", "low=boolean:false", "fire=boolean:false");
		Sensors.launch();
		Sensors.name(GW, 3, "Back door");
		IoTService opened = new IoTService("Accessory", GW + "@localhost");
		opened.putInt("id", 3);
		opened.putBoolean("open", true);
		IoTService siren = new IoTService("Siren", "siren010081@localhost");
		siren.putBoolean("alarm", true);
		Sensors.scene(SCENE, "Back door opened", opened, siren);
		GatewayActivity gateway = Sensors.open("gateway", GW, GatewayActivity.class);
		Sensors.shows("Back door");
		final ListView list = (ListView) gateway.findViewById(android.R.id.list);
		// Opens the row with aid 1 and returns from it before the long press on accessory 3.
		list.performItemClick(null, Sensors.row(list, "aid", "1"), list.getAdapter().getItemId(Sensors.row(list, "aid", "1")));
		Start.await(AccessoryDoorSensorActivity.class).finish();
		Start.await(GatewayActivity.class);

		int row = Sensors.row(list, "aid", "3");
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, list.getAdapter().getItemId(row));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Each place is awaited on its own: the list row and the scene, then the cloud record,
		// then the private data naming id '3'.
		Start.until(() -> Sensors.row(list, "aid", "3") < 0 && !scene());
		Start.until(() -> !Sensors.cloud("/stub/device/" + GW).has("Accessory#3"));
		Start.until(() -> !PrivateDataManager.getInstanceFor(LifeKit.getConnection()).getPrivateData(AccessoryData.ELEMENT, AccessoryData.NAMESPACE).toXML().toString().contains("id='3'"));
	}

	/**
	 * Holds when the scene provider has at least one row with the test scene's uuid; the cursor is
	 * closed before returning.
	 */
	private static boolean scene() {
		Cursor c = Start.top().getContentResolver().query(SceneMetaData.CONTENT_URI, null, "uuid=?", new String[] {SCENE}, null);
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	@Test
	public void homeTileListsTheAccessoriesOfEveryGateway() throws Exception {
		Sensors.launch();
		Sensors.tile("accessory");
		final ListView list = (ListView) Start.await(GatewayAccessorysActivity.class).findViewById(android.R.id.list);
		// Waits until a row for this gateway's jid is listed, then opens the row with aid 1.
		Start.until(() -> Sensors.row(list, "jid", GW + "@localhost") > 0);
		int row = Sensors.row(list, "aid", "1");
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		Start.await(AccessoryDoorSensorActivity.class);
	}
}
