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

import com.dortevex.life.R;
import com.dortevex.life.Start;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: device groups from the home group page: create one, fill it, switch it all on and off, empty it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceGroupActivityTest {

	private static void ok() throws Exception {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Start.run(20);
	}

	@Test
	public void groupIsMadeSwitchedAndEmptied() throws Exception {
		Activity home = Dj.launch(Dj.USER);
		Dj.until("djpmet", "online=1 and rgroup is null");
		home.findViewById(R.id.groupTab).performClick();
		View manager = home.findViewById(R.id.groupManager);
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
			if ("DJ Living".equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		DeviceGroupActivity cards = Start.await(DeviceGroupActivity.class);
		Start.until(() -> ((ListView) cards.findViewById(R.id.listView)).getCount() == 1);
		assertTrue(((ListView) cards.findViewById(R.id.listView)).getAdapter().getView(0, null, null) instanceof DeviceWidgetView);
		Start.click("All on");
		Start.until(() -> Dj.state("djpmet", "plug").getBoolean("on"));
		Start.click("All off");
		Start.until(() -> !Dj.state("djpmet", "plug").getBoolean("on"));

		Dj.right();
		CreateGroupActivity edit = Start.await(CreateGroupActivity.class);
		ListView members = (ListView) edit.findViewById(R.id.listView);
		Start.until(() -> members.getCount() == 1);
		members.performItemClick(null, 0, members.getItemIdAtPosition(0));
		ok();
		Dj.until("djpmet", "rgroup is null");
		Start.until(() -> members.getCount() == 0);
		assertEquals(edit.getString(R.string.title_activity_edit_group), edit.getTitle().toString());
	}
}
