/*
 * Drives the light-switch screen, its timer pages and its home card under Robolectric, against a
 * device whose state is set with Family.report and polled with Family.until. Each test first
 * reports all three gangs off through off(), because all four share one device id. Timer tests add
 * a timer from a gang's page and read its time of day from the editor. They find its row with
 * row(), then poll the stored timer through Family.timer until its fields change or it is gone.
 * Tests that add a timer also delete it, since gangsAndTimers and editedTimerDisabled use the same
 * time of day.
 */
package com.dortevex.life.lightswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;
import com.dortevex.life.timer.TimerLightSwitchActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The three-gang switch, its per-gang timers, its store and its card. */
@RunWith(RobolectricTestRunner.class)
public class LightSwitchTest {
	/**
	 * The device id shared by every test here, so state one test leaves behind is reset only by
	 * off().
	 */
	private static final String UDID = "fjltsw";

	private static void off() throws Exception {
		// Each gang is given as a name followed by a typed value, and all three are set false so
		// the switch and card start fully unchecked.
		Family.report(UDID, "lightswitch", "switch_1", "boolean:false", "switch_2", "boolean:false", "switch_3", "boolean:false");
	}

	/** The row of the gang-2 page showing the timer at time, once it shows. */
	private static int row(final ListView list, final int time) throws Exception {
		// A one-element array lets the anonymous Callable hand the found position back; -1 means
		// not found yet.
		final int[] at = {-1};
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				// Reset on every poll so a row seen in an earlier poll but gone now is not
				// returned.
				at[0] = -1;
				// Starts at position 1, so position 0 is never matched; if several items share the
				// time, the last one wins.
				for (int i = 1; i < list.getAdapter().getCount(); i++) {
					if (((com.dortevex.life.timer.TimerService.Item) list.getAdapter().getItem(i)).getTime() == time) {
						at[0] = i;
					}
				}
				// Also waits for the list to have laid out a child at that position, because
				// callers use getChildAt(at); a timer at position 3 needs at least 4 children.
				return at[0] > 0 && list.getChildCount() > at[0];
			}
		});
		return at[0];
	}

	/**
	 * Gangs are set from the screen, then a gang-2 timer is added, disabled, edited and deleted.
	 */
	@Test
	public void gangsAndTimers() throws Exception {
		off();
		Activity a = Family.open(Family.LIGHTSWITCH, UDID);
		assertTrue(a instanceof LightSwitchActivity);
		// the first box drives switch_2, the second switch_1 (crossed on purpose)
		a.findViewById(R.id.switch_1).performClick();
		Family.until(UDID, "lightswitch", "switch_2", true);
		a.findViewById(R.id.switch_3).performClick();
		Family.until(UDID, "lightswitch", "switch_3", true);
		// The screen must follow what the device reports, not the clicks: switch_2 false shows box
		// 1 unchecked, switch_1 true shows box 2 checked, and switch_3 stays checked from the
		// click above.
		Family.report(UDID, "lightswitch", "switch_1", "boolean:true", "switch_2", "boolean:false");
		Family.shows("[ ] 1\n[x] 2\n[x] 3");
		// a timer for gang 2
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		// Lets the page change settle before the add button of the second page is clicked.
		Start.run(200);
		Start.click(a.getString(R.string.timer_add));
		TimerLightSwitchActivity editor = Start.await(TimerLightSwitchActivity.class);
		// The editor names gang 2, which shows it was opened from the second page.
		Family.shows(a.getString(R.string.lightswitch_device_tow));
		// The timer's time of day is the key used below to find it on the device and in the list.
		int time = Family.time(editor);
		Family.menu(editor);
		Start.await(LightSwitchActivity.class);
		// A timer added on gang 2 stores the action s2=1.
		assertEquals("s2=1", Family.timer(UDID, time).getString("action"));
		// The page's fragment is read from a private field by reflection to reach its list.
		Fragment page = (Fragment) Start.field(LightSwitchActivity.class, "mLightSwitch2Fragment").get(a);
		ListView list = (ListView) page.getView().findViewById(android.R.id.list);
		int at = row(list, time);
		Family.shows("Switch 2 on");
		// its box disables it
		((CheckBox) list.getChildAt(at).findViewById(R.id.timerCheckBox)).performClick();
		// The checkbox change reaches the device later, so the stored enable flag is polled.
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "false".equals(Family.timer(UDID, time).getString("enable"));
			}
		});
		// a tap edits it
		list.performItemClick(list.getChildAt(at), at, list.getAdapter().getItemId(at));
		editor = Start.await(TimerLightSwitchActivity.class);
		assertEquals(a.getString(R.string.timer_edit_task), editor.getTitle().toString());
		// Going back leaves the editor without saving, so the timer stays as it was.
		editor.onBackPressed();
		Start.await(LightSwitchActivity.class);
		// a long press deletes it
		at = row(list, time);
		// The long-click listener is called directly, which opens a popup whose list is taken from
		// the latest popup window.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, list.getAdapter().getItemId(at));
		ListView menu = Family.find(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
		// Entry 0 of that popup removes the timer.
		menu.performItemClick(null, 0, 0);
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both the stored timer and the row's text must be gone.
				return Family.timer(UDID, time) == null && !Start.texts().contains("Switch 2 on");
			}
		});
	}

	/** The screen turned (recreated) on page 2 comes back there, and adding a timer still opens gang 2's editor. */
	@Test
	public void recreatedOnPage2() throws Exception {
		off();
		Activity a = Family.open(Family.LIGHTSWITCH, UDID);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		Start.run(200);
		// Robolectric's recreate asks for the new window's focus at once, which needs a frame drawn at once
		ShadowChoreographer.setPaused(false);
		a.recreate();
		// recreate replaces the activity, so the wait ends when the top activity is no longer the
		// old instance.
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Start.top() != a;
			}
		});
		ShadowChoreographer.setPaused(true);
		Activity b = Start.await(LightSwitchActivity.class);
		// Index 1 is the second page, which the new instance restores.
		assertEquals(1, ((ViewPager) b.findViewById(R.id.pager)).getCurrentItem());
		Start.click(b.getString(R.string.timer_add));
		Start.await(TimerLightSwitchActivity.class);
		Family.shows(b.getString(R.string.lightswitch_device_tow));
	}

	/** Unchecking "Enabled" on an existing timer and pressing done disables it on the device. */
	@Test
	public void editedTimerDisabled() throws Exception {
		off();
		Activity a = Family.open(Family.LIGHTSWITCH, UDID);
		Start.click(a.getString(R.string.timer_add));
		// The pager stays on its first page, so this timer belongs to gang 1 and is found in
		// mLightSwitch1Fragment's list.
		int time = Family.time(Start.await(TimerLightSwitchActivity.class));
		Family.menu(Start.top());
		Start.await(LightSwitchActivity.class);
		ListView list = (ListView) ((Fragment) Start.field(LightSwitchActivity.class, "mLightSwitch1Fragment").get(a)).getView().findViewById(android.R.id.list);
		int at = row(list, time);
		list.performItemClick(list.getChildAt(at), at, list.getAdapter().getItemId(at));
		TimerLightSwitchActivity editor = Start.await(TimerLightSwitchActivity.class);
		((CheckBox) editor.findViewById(R.id.cbSwitchTag)).performClick();
		Family.menu(editor);
		Start.await(LightSwitchActivity.class);
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "false".equals(Family.timer(UDID, time).getString("enable"));
			}
		});
		// it is removed again (gangsAndTimers uses the same time of day)
		at = row(list, time);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(at), at, list.getAdapter().getItemId(at));
		Family.find(shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, 0, 0);
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Family.timer(UDID, time) == null;
			}
		});
	}

	/**
	 * The card's boxes are crossed like the screen's, and its state must come back from the store
	 * when redrawn.
	 */
	@Test
	public void card() throws Exception {
		off();
		View card = Family.card("FJ cards", UDID);
		assertTrue(card instanceof LightSwitchWidgetView);
		assertTrue(((CheckBox) card.findViewById(R.id.statusCheckBox)).isChecked());
		// The card's switch_2 box drives switch_1, the same crossing as the screen's first two
		// boxes.
		card.findViewById(R.id.switch_2).performClick();
		Family.until(UDID, "lightswitch", "switch_1", true);
		Family.card(UDID).findViewById(R.id.switch_3).performClick();
		Family.until(UDID, "lightswitch", "switch_3", true);
		// what the switch reported is what the card shows when it is drawn again
		Start.top().onBackPressed();
		Start.await(com.dortevex.life.activity.HomeActivity.class);
		// Polls the content provider until its first row stores switch_3 as 1.
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				android.database.Cursor c = Start.top().getContentResolver().query(LightSwitchMedaData.CONTENT_URI, null, null, null, null);
				c.moveToFirst();
				boolean got = c.getInt(c.getColumnIndex("switch_3")) == 1;
				c.close();
				return got;
			}
		});
		// Opening the group again draws the card anew from the stored state.
		Family.group("FJ cards", UDID);
		assertTrue(((CheckBox) Family.card(UDID).findViewById(R.id.switch_3)).isChecked());
		// The switch_1 box shows switch_2, which nothing turned on.
		assertTrue(!((CheckBox) Family.card(UDID).findViewById(R.id.switch_1)).isChecked());
	}
}
