/*
 * Puts a gateway and five sensors into a roster group "Sensors", opens that group from the group
 * tab and checks each device card. A card's status box must be selected only for the devices
 * reported alarming or firing. The gateway card's accessory grid must open the first accessory's
 * screen. card() finds a card by scrolling the list, and selected() reads that card's status box.
 */
package com.dortevex.life.doorsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceGroupActivity;
import com.dortevex.life.device.DeviceWidgetView;
import com.dortevex.life.gateway.AccessoryDoorSensorActivity;
import com.dortevex.life.gateway.Sensors;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A device group's cards show the sensors' alarms; the gateway's card opens an accessory. */
@RunWith(RobolectricTestRunner.class)
public class DoorsensorWidgetViewTest {
	/**
	 * The gateway, then the gas, smoke and water sensors, the motion sensor and the siren; all but
	 * the gateway are reported before launch.
	 */
	private static final String[] GROUP = {"rfgw0081", "a0b1c2000082", "a0b1c2000083", "a0b1c2000084", "pir010081", "siren010081"};

	@Test
	public void cardsShowAlarmsAndTheGatewayCardOpensAnAccessory() throws Exception {
		Sensors.device("a0b1c2000082", "gasdetector", "alarm=boolean:true");
		Sensors.device("a0b1c2000083", "smokesensor", "alarm=boolean:false");
		Sensors.device("a0b1c2000084", "watersensor", "alarm=boolean:true");
		Sensors.device("pir010081", "Motion", "fire=boolean:true");
		Sensors.device("siren010081", "Siren", "alarm=boolean:false");
		Sensors.launch();
		// the user grouped these devices earlier
		Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
		// Reuses the group if it already exists and adds only entries not yet in it, so the setup
		// can run again without duplicates.
		RosterGroup group = roster.getGroup("Sensors") != null ? roster.getGroup("Sensors") : roster.createGroup("Sensors");
		for (String udid : GROUP) {
			RosterEntry entry = roster.getEntry(udid + "@localhost");
			if (!group.contains(entry)) {
				group.addEntry(entry);
			}
		}
		Start.top().findViewById(R.id.groupTab).performClick();
		final GridView groups = (GridView) Start.top().findViewById(R.id.listView);
		// Waits until the group grid has loaded with "Sensors" at position 0 before tapping it.
		Start.until(() -> groups.getAdapter().getCount() > 0 && groups.getAdapter().getItem(0).equals("Sensors"));
		groups.performItemClick(null, 0, 0);
		final ListView cards = (ListView) Start.await(DeviceGroupActivity.class).findViewById(R.id.listView);
		// selected = online and alarming
		Start.until(() -> selected(cards, "a0b1c2000082") && !selected(cards, "a0b1c2000083") && selected(cards, "a0b1c2000084")
				&& selected(cards, "pir010081") && !selected(cards, "siren010081"));
		GridView accessories = (GridView) card(cards, "rfgw0081").findViewById(R.id.accessorysView);
		// The gateway card must list at least two accessories, and tapping the first must pass its
		// bundle's "_id" as the accessory extra.
		assertTrue(accessories.getAdapter().getCount() >= 2);
		accessories.performItemClick(null, 0, 0);
		assertEquals(((android.os.Bundle) accessories.getAdapter().getItem(0)).getLong("_id"),
				Start.await(AccessoryDoorSensorActivity.class).getIntent().getLongExtra(AccessoryDoorSensorActivity.EXTRA_ACCESSSORY_ID, -1));
	}

	private static boolean selected(ListView cards, String udid) throws Exception {
		return card(cards, udid).findViewById(R.id.statusCheckBox).isSelected();
	}

	/** The card the list shows for that device, scrolled to as the user would. */
	private static View card(ListView cards, String udid) throws Exception {
		// Runs up to 20 rounds. A visible child whose jid matches is returned. Otherwise the
		// device's adapter position is found by scanning from 0. The list then scrolls 100 pixels
		// up if that position is above the first visible row, else 100 down, and runs 20 ms.
		// Example: a device at position 8 with rows 0 to 4 visible scrolls down. After 20 rounds
		// without a match, an AssertionError names the udid.
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < cards.getChildCount(); j++) {
				if (((DeviceWidgetView) cards.getChildAt(j)).jid.equals(udid + "@localhost")) {
					return cards.getChildAt(j);
				}
			}
			int at = 0;
			while (!((Device) cards.getAdapter().getItem(at)).getJid().equals(udid + "@localhost")) {
				at++;
			}
			cards.scrollListBy(at < cards.getFirstVisiblePosition() ? -100 : 100);
			Start.run(20);
		}
		throw new AssertionError(udid);
	}
}
