/*
 * Tests the local scene mirror against the scenes stored on the server, the scene tab on the home
 * screen, the scene menu screen and the scene editor. The helpers sign in the scene account,
 * delete every server scene, and wait until the local mirror is empty; scenes are then seeded by
 * sending DeviceTigger set IQs, as another client of the account would, and the tests wait for the
 * mirror's count to follow. Editor helpers walk the device picker and text editors and return to
 * the editor each time, so calls can be chained.
 */
package com.dortevex.life.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.activity.HomeActivity;
import com.dortevex.life.activity.SceneListActivity;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.Device;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.iot.DeviceTigger;
import com.dortevex.life.iot.IoTService;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The scene mirror, the scene tab and menu screen, the scene editor. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

	/** The scene account's home once its scene list has loaded; none left on the server. */
	static HomeActivity home() throws Exception {
		// A process starts its providers first: the scene mirror then sees the connection made.
		RuntimeEnvironment.getApplication().getContentResolver().query(SceneMetaData.CONTENT_URI, null, null, null, null).close();
		// Every helper here assumes this account; its devices are the lamp, the metering plug and
		// the others picked by udid.
		HomeActivity home = (HomeActivity) Start.launch("13800000021", "secret21");
		// Sending IQs needs an authenticated connection, and the mirror follows the roster, so
		// both must be ready.
		Start.until(() -> LifeKit.getConnection().isAuthenticated() && Roster.getInstanceFor(LifeKit.getConnection()).isLoaded());
		// Each server scene is removed by sending it back with the remove item type.
		for (DeviceTigger.Item item : list()) {
			item.setItemType(DeviceTigger.ItemType.remove);
			send(item);
		}
		// The wait ends only when the local mirror has dropped them too, so a test starts from an
		// empty list.
		Start.until(() -> scenes() == 0);
		return home;
	}

	/** The scenes the server holds for the account. */
	static List<DeviceTigger.Item> list() throws Exception {
		// A DeviceTigger with no type set is sent as Smack's default get; nextResultOrThrow throws
		// on an error reply or timeout.
		return LifeKit.getConnection().createPacketCollectorAndSend(new DeviceTigger()).<DeviceTigger>nextResultOrThrow().getItems();
	}

	static void send(DeviceTigger.Item item) throws Exception {
		DeviceTigger set = new DeviceTigger();
		set.setType(IQ.Type.set);
		set.addItem(item);
		LifeKit.getConnection().createPacketCollectorAndSend(set).nextResultOrThrow();
	}

	/** A scene saved by another client of the account: light on -> plug off; here once pushed. */
	static UUID seed(String name) throws Exception {
		// The scene's if-service is the lamp turning on, its one then-service the metering plug
		// turning off.
		DeviceTigger.Item item = new DeviceTigger.Item();
		item.setUUID(UUID.randomUUID());
		item.setTiggerType(DeviceTigger.TiggerType.event);
		item.setName(name);
		item.setDescription(name + " text");
		IoTService when = new IoTService("light");
		when.setJid("l5c0021@localhost");
		when.putBoolean("on", true);
		item.setIfService(when);
		IoTService then = new IoTService("plug");
		then.setJid("pmet0021@localhost");
		then.putBoolean("on", false);
		item.addThenService(then);
		// The count is taken before sending, so the wait below ends only once the pushed scene has
		// reached the mirror.
		int n = scenes() + 1;
		send(item);
		Start.until(() -> scenes() == n);
		return item.getUUID();
	}

	/**
	 * Counts the mirror's rows through its provider and closes the cursor.
	 */
	static int scenes() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(SceneMetaData.CONTENT_URI, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static View scenePage(HomeActivity home) {
		home.findViewById(R.id.sceneTab).performClick();
		// The scene page is looked up by its fragment tag after the tab is selected.
		return home.getSupportFragmentManager().findFragmentByTag("page2").getView();
	}

	/** In the scene editor: a device of the grid's picker, set on or off. */
	static void pick(int grid, String udid, boolean on) throws Exception {
		AdapterView<?> cells = (AdapterView<?>) Start.await(SceneActivity.class).findViewById(grid);
		// The last cell of the grid opens the device picker.
		cells.performItemClick(null, cells.getCount() - 1, 0);
		AdapterView<?> list = (AdapterView<?>) Start.await(SceneDeviceListActivity.class).findViewById(android.R.id.list);
		// The search starts at row 1 and walks forward until a device whose jid starts with the
		// udid and "@".
		int row = 1;
		while (!((Device) list.getItemAtPosition(row)).getJid().startsWith(udid + "@")) {
			row++;
		}
		list.performItemClick(null, row, row);
		((CheckBox) Start.await(SourceDevicePropertyActivity.class).findViewById(R.id.switchButton)).setChecked(on);
		done();
		Start.await(SceneActivity.class);
	}

	/** In the scene editor: a text typed in the editor its field opens. */
	static void edit(int field, String text) throws Exception {
		Start.await(SceneActivity.class).findViewById(field).performClick();
		// The text editor is whatever screen replaces the scene editor; it has a view with the
		// same id as the field tapped.
		Start.until(() -> !(Start.top() instanceof SceneActivity));
		((TextView) Start.top().findViewById(field)).setText(text);
		done();
		Start.await(SceneActivity.class);
	}

	static void done() {
		((NavigationBarActivity) Start.top()).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).performClick();
	}

	/**
	 * Long-presses the row through its listener and accepts the confirmation dialog.
	 */
	static void longPressAndConfirm(AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void createdSceneIsListedAfterThePush() throws Exception {
		HomeActivity home = home();
		scenePage(home).findViewById(R.id.emptyView).performClick();
		pick(R.id.whenGridView, "pmet0021", true);
		// turning the phone keeps the scene being edited
		DeviceTigger.Item editing = SceneActivity.getScene();
		// Reads the helper's private screen stack by reflection: its last entry is the top screen,
		// whose controller can replay a rotation.
		List<?> stack = (List<?>) Start.field(Start.class, "stack").get(null);
		Object screen = stack.get(stack.size() - 1);
		ActivityController<?> controller = (ActivityController<?>) Start.field(screen.getClass(), "controller").get(screen);
		// Rotating to landscape and back recreates the editor twice; assertSame then proves the
		// scene under edit is the same object, not a copy or a new scene.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertSame(editing, SceneActivity.getScene());
		pick(R.id.gridView, "l5c0021", true);
		edit(R.id.nameTextView, "Evening");
		done();
		Start.await(HomeActivity.class);
		// The row shows the name, then the when device's state and the action device's state.
		Start.until(() -> Start.texts().contains("Evening\nWhen jd-pmet01 On, jd-l5c On"));
		DeviceTigger.Item stored = list().get(0);
		assertEquals("pmet0021", stored.getIfService().getJid());
		assertEquals("l5c0021", stored.getThenServices().get(0).getJid());
		// The server holds the plug as trigger and the lamp turned on as action, as picked.
		assertEquals(true, stored.getThenServices().get(0).getBoolean("on"));
	}

	@Test
	public void editedSceneKeepsItsUuid() throws Exception {
		HomeActivity home = home();
		View page = scenePage(home);
		UUID uuid = seed("Morning");
		AdapterView<?> rows = (AdapterView<?>) page.findViewById(R.id.listView);
		Start.until(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
		Start.await(SceneActivity.class);
		assertTrue(Start.texts(), Start.texts().contains("[Morning]\njd-l5c On\njd-pmet01 Off\n[Morning text]"));
		// Name and description are changed through their editors; the saved scene must still carry
		// the seeded UUID, so the edit replaced it rather than adding another.
		edit(R.id.nameTextView, "Dawn");
		edit(R.id.descriptionTextView, "Plug off at dawn");
		done();
		Start.await(HomeActivity.class);
		Start.until(() -> Start.texts().contains("Dawn\nPlug off at dawn"));
		assertEquals(1, scenes());
		assertEquals("Dawn", list().get(0).getName());
		assertEquals(uuid, list().get(0).getUUID());
	}

	/** A stored scene whose action device has left the account opens (its cell blank) instead of crashing the editor. */
	@Test
	public void sceneOfARemovedDeviceOpens() throws Exception {
		// After the plug's row goes, the editor shows the lamp line and skips the plug line that a
		// full scene shows.
		View page = scenePage(home());
		seed("Porch");
		// the plug leaves the account: its row goes, as when the roster drops it
		RuntimeEnvironment.getApplication().getContentResolver().delete(DeviceMetaData.CONTENT_URI, "jid=?", new String[] { "pmet0021@localhost" });
		AdapterView<?> rows = (AdapterView<?>) page.findViewById(R.id.listView);
		Start.until(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
		Start.await(SceneActivity.class);
		Start.run(100);
		assertTrue(Start.texts(), Start.texts().contains("[Porch]\njd-l5c On\n[Porch text]"));
	}

	@Test
	public void longPressDeletesTheScene() throws Exception {
		HomeActivity home = home();
		View page = scenePage(home);
		seed("Noon");
		AdapterView<?> rows = (AdapterView<?>) page.findViewById(R.id.listView);
		Start.until(() -> rows.getCount() == 1);
		longPressAndConfirm(rows, 0);
		Start.until(() -> scenes() == 0 && page.findViewById(R.id.emptyView).isShown());
		assertTrue(list().isEmpty());
	}

	@Test
	public void rosterLoadReplacesTheStoredScenes() throws Exception {
		home();
		// A stale row is inserted straight into the mirror, giving two rows; signing in again must
		// reload the list from the server and leave only the seeded scene.
		seed("Dusk");
		ContentValues stale = new ContentValues();
		stale.put("uuid", UUID.randomUUID().toString());
		stale.put("name", "Stale");
		RuntimeEnvironment.getApplication().getContentResolver().insert(SceneMetaData.CONTENT_URI, stale);
		assertEquals(2, scenes());
		scenePage((HomeActivity) Start.launch("13800000021", "secret21"));
		Start.until(() -> scenes() == 1 && Start.texts().contains("Dusk"));
		assertTrue(!Start.texts().contains("Stale"));
	}

	@Test
	public void sceneMenuScreenListsAndOpensTheSceneScreens() throws Exception {
		HomeActivity home = home();
		home.getSupportActionBar().getCustomView().findViewById(R.id.rightImageButton).performClick();
		Start.click("Scenes");
		SceneListActivity scenes = Start.await(SceneListActivity.class);
		// The scene is seeded while the menu screen is open, so its list must pick up the push.
		seed("Night");
		AdapterView<?> rows = (AdapterView<?>) scenes.findViewById(R.id.listView);
		Start.until(() -> rows.getCount() == 1);
		rows.performItemClick(null, 0, rows.getItemIdAtPosition(0));
		Start.await(SceneActivity.class);
		assertTrue(Start.texts(), Start.texts().contains("[Night]\njd-l5c On\njd-pmet01 Off"));
		Start.top().onBackPressed();
		Start.await(SceneListActivity.class);
		// entries[i] opens screens[i]: custom, leave home, get home, door-lock alarm.
		int[] entries = { R.id.custom, R.id.leavehome, R.id.gethome, R.id.settingup };
		Class<?>[] screens = { SceneActivity.class, LeaveHomeActivity.class, GetHomeActivity.class, SettingupActivity.class };
		for (int i = 0; i < entries.length; i++) {
			// The right button opens the add popup anew each round, since the previous pick closed
			// it.
			done();
			PopupWindow popup = (PopupWindow) Start.field(SceneListActivity.class, "mPopupWindow").get(scenes);
			popup.getContentView().findViewById(entries[i]).performClick();
			// Each opened screen is finished at once; the loop only checks that the popup entry
			// opens it.
			Start.await(screens[i].asSubclass(android.app.Activity.class)).finish();
			Start.await(SceneListActivity.class);
		}
		longPressAndConfirm(rows, 0);
		Start.until(() -> scenes() == 0);
		assertTrue(list().isEmpty());
	}
}
