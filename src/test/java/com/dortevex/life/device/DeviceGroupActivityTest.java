/*
 * Drives the home page's group tab end to end under Robolectric, with the Dj helpers logging in as
 * the test account, pressing the action bar's right button and waiting for the devices table to
 * reflect the server. The first test creates a group through a name dialog and adds djpmet through
 * the chooser. It then opens the group's cards to switch all its devices on and off, and finally
 * removes the member in edit mode. The second test groups two devices directly through the XMPP
 * roster and checks the member count on the group's tile. Each confirmation goes through ok, which
 * presses the positive button of the newest dialog and then lets the app run.
 */
package com.dortevex.life.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;

import java.util.Map;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: device groups from the home group page: create one, fill it, switch it all on and off, empty it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGroupActivityTest {

	/**
	 * Acts on whichever dialog opened last, so each caller must open its dialog immediately before
	 * calling this.
	 */
	private static void ok() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(20);
	}

	@Test
	public void groupIsMadeSwitchedAndEmptied() throws Exception {
		Activity home = Dj.launch(Dj.USER);
		// djpmet must start online and in no group, so the chooser offers it and the new group
		// starts out empty.
		Dj.until("djpmet", "online=1 and rgroup is null");
		home.findViewById(R.id.groupTab).performClick();
		View manager = home.findViewById(R.id.groupManager);
		// The group grid is the listView that sits beside the group manager button, found through
		// their shared parent.
		final GridView grid = (GridView) ((View) manager.getParent()).findViewById(R.id.listView);
		manager.performClick();
		Start.click(home.getString(R.string.create_group));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("DJ Living");
		ok();
		final CreateGroupActivity create = Start.await(CreateGroupActivity.class);
		Dj.right();
		ChooseDeviceActivity choose = Start.await(ChooseDeviceActivity.class);
		ExpandableListView devices = (ExpandableListView) choose.findViewById(R.id.listView);
		ExpandableListAdapter adapter = devices.getExpandableListAdapter();
		// Searches only the chooser's first group for djpmet's row, then calls the child-click
		// handler directly with a freshly built row view.
		for (int c = 0; c < adapter.getChildrenCount(0); c++) {
			if ("djpmet@localhost".equals(((Map<?, ?>) adapter.getChild(0, c)).get("jid"))) {
				choose.onChildClick(devices, adapter.getChildView(0, c, false, null, devices), 0, c, 0);
			}
		}
		Start.await(CreateGroupActivity.class);
		Dj.until("djpmet", "rgroup='DJ Living'");
		Start.until(() -> ((ListView) create.findViewById(R.id.listView)).getCount() == 1);
		create.onBackPressed();

		// the home page's grid has the group's tile, which opens its cards
		Start.await(home.getClass());
		Start.until(() -> grid.getAdapter().getCount() > 0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The grid's items are group names as strings, so the tile whose name matches is the
			// one clicked.
			if ("DJ Living".equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		DeviceGroupActivity cards = Start.await(DeviceGroupActivity.class);
		Start.until(() -> ((ListView) cards.findViewById(R.id.listView)).getCount() == 1);
		assertTrue(((ListView) cards.findViewById(R.id.listView)).getAdapter().getView(0, null, null) instanceof DeviceWidgetView);
		Start.click("All on");
		// The switching is checked against the server's plug state for djpmet, read through
		// Dj.state rather than from the screen.
		Start.until(() -> Dj.state("djpmet", "plug").getBoolean("on"));
		Start.click("All off");
		Start.until(() -> !Dj.state("djpmet", "plug").getBoolean("on"));

		// The cards screen's right button reopens CreateGroupActivity, this time in edit mode, as
		// the title check at the end confirms.
		Dj.right();
		CreateGroupActivity edit = Start.await(CreateGroupActivity.class);
		ListView members = (ListView) edit.findViewById(R.id.listView);
		Start.until(() -> members.getCount() == 1);
		// Clicking the only member asks for confirmation; ok then removes it, which clears the
		// device's group both at the server and in the devices table.
		members.performItemClick(null, 0, members.getItemIdAtPosition(0));
		ok();
		Dj.until("djpmet", "rgroup is null");
		Start.until(() -> members.getCount() == 0);
		assertEquals(edit.getString(R.string.title_activity_edit_group), edit.getTitle().toString());
	}

	/** The home group page's tile of a group with devices shows their count. */
	@Test
	public void groupTileShowsItsDeviceCount() throws Exception {
		Activity home = Dj.launch(Dj.USER);
		// the user grouped two devices earlier
		Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
		String[] udids = {"djpl01", "djshare"};
		for (String udid : udids) {
			Dj.until(udid, "online=1");
			// Re-adding each roster entry with its current name and the single group DJ Count
			// changes only its group; the devices table then shows that group as rgroup.
			roster.createEntry(udid + "@localhost", roster.getEntry(udid + "@localhost").getName(), new String[] {"DJ Count"});
			Dj.until(udid, "rgroup='DJ Count'");
		}
		home.findViewById(R.id.groupTab).performClick();
		GridView grid = (GridView) ((View) home.findViewById(R.id.groupManager).getParent()).findViewById(R.id.listView);
		// A one-element array lets the lambda pass the found tile back out of the loop.
		View[] tile = new View[1];
		Start.until(() -> {
			for (int i = 0; i < grid.getChildCount(); i++) {
				if ("DJ Count".equals(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString())) {
					tile[0] = grid.getChildAt(i);
				}
			}
			return tile[0] != null;
		});
		TextView num = (TextView) tile[0].findViewById(R.id.num);
		assertEquals(View.VISIBLE, num.getVisibility());
		// Two devices were put in the group, so the tile's count badge must read 2.
		assertEquals("2", num.getText().toString());
		// Writes each entry back with no groups, so both devices end the test ungrouped again.
		for (String udid : udids) {
			roster.createEntry(udid + "@localhost", roster.getEntry(udid + "@localhost").getName(), null);
		}
	}
}
