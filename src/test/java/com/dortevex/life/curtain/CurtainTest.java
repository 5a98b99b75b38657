/*
 * Drives each curtain model's screen against a simulated device, and checks the app's own curtain
 * table. Every test first posts a known device state with Family.report, opens the screen through
 * Family.open, and then alternates taps or seek-bar drags with Family.until. Family.until polls
 * the device's service until a key holds the expected value, and Family.shows waits for on-screen
 * text. The model under test is picked by the device udid. Each test asserts which Activity
 * subclass the app chose for that device before using the model's view ids. Calibration always
 * goes through the screen's right-hand menu.
 */
package com.dortevex.life.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.widget.SeekBar;

import com.dortevex.life.R;
import com.dortevex.life.Start;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The curtain screens against the curtain stand-ins (10 % a second), and the curtain store. */
@RunWith(RobolectricTestRunner.class)
public class CurtainTest {

	/**
	 * The state is posted before navigating, so the screen's first load already sees these values;
	 * state is key and type-tagged value pairs such as "cPro", "int:0".
	 */
	private static Activity open(String udid, String... state) throws Exception {
		Family.report(udid, "Curtain", state);
		return Family.open(Family.CURTAIN, udid);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The stored Curtain row of a device. */
	private static Cursor row(String udid) {
		// The jid column holds the udid with "@localhost" appended. Callers must close the cursor,
		// and must check getCount() where the row may not exist yet, since moveToFirst leaves an
		// empty cursor unreadable.
		Cursor c = Start.top().getContentResolver().query(CurtainMetaData.CONTENT_URI, null, "jid=?", new String[] {udid + "@localhost"}, null);
		c.moveToFirst();
		return c;
	}

	/**
	 * Opens the action-bar menu and taps the entry whose label is the given string resource, such
	 * as calibrate_curtain.
	 */
	private static void calibrate(Activity a, int item) throws Exception {
		Family.menu(a);
		Start.click(a.getString(item));
	}

	@Test
	public void ct81() throws Exception {
		// Stopped (cSta 0) at position 0, both cPro and cdPro.
		Activity a = open("fjct81", "cSta", "int:0", "cPro", "int:0", "cdPro", "int:0");
		assertTrue(a instanceof CurtainCT81Activity);
		// seek sets the progress and fires onStopTrackingTouch, which is the point where the
		// screen sends the new target, here reported back as cdPro 20.
		Family.seek((SeekBar) a.findViewById(R.id.curtain_one_progress_seekbar), 20);
		// until compares String.valueOf(value) with the key's text, so the int 20 matches "20" and
		// true matches "true".
		Family.until("fjct81", "Curtain", "cdPro", 20);
		Family.shows("20%\n");
		Family.shows("[x] Pause");
		click(a, R.id.curtain_one_open_radiobutton);
		// Each radio button maps to a cSta code: open 2, pause 0, close 1, and calibration 3.
		Family.until("fjct81", "Curtain", "cSta", 2);
		Family.shows("[x] Open");
		click(a, R.id.curtain_one_pause_radiobutton);
		Family.until("fjct81", "Curtain", "cSta", 0);
		click(a, R.id.curtain_one_switching_radiobutton);
		Family.until("fjct81", "Curtain", "cSta", 1);
		Family.shows("[x] Close");
		calibrate(a, R.string.calibrate_curtain);
		Family.until("fjct81", "Curtain", "cSta", 3);
		// Calibration is confirmed by the latest toast carrying the calibrating_curtain text. Only
		// after that toast is the position expected back at 0%.
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return Start.text(R.string.calibrating_curtain).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		Family.shows("0%\n");
	}

	@Test
	public void ctn91() throws Exception {
		Activity a = open("fjctn91", "cSta", "int:0", "cPro", "int:0", "cdPro", "int:0");
		assertTrue(a instanceof CurtainCTN91Activity);
		// the server's speed (% of the width per 20 ms step) is stored with the row
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = row("fjctn91");
				// The speed column is compared as text, so a stored "0.20" would not match.
				boolean got = "0.2".equals(c.getString(c.getColumnIndex("speed")));
				c.close();
				return got;
			}
		});
		click(a, R.id.curtain_one_open_radiobutton);
		Family.until("fjctn91", "Curtain", "cSta", 2);
		// the panes step at that speed, and the text follows them
		Family.shows("[x] Open");
		// At 0.2 % per 20 ms step, 600 ms is 30 steps, about 6 %, enough for the shown position to
		// leave 0 %.
		Start.run(600);
		// The message argument dumps all screen text if the assertion fails.
		assertTrue(Start.texts(), !Start.texts().contains("\n0%\n"));
		click(a, R.id.curtain_one_pause_radiobutton);
		Family.until("fjctn91", "Curtain", "cSta", 0);
		calibrate(a, R.string.calibrate_curtain);
		Family.until("fjctn91", "Curtain", "cSta", 3);
		// back at 0 after calibrating: the calibration dialog
		Family.shows(Start.text(R.string.calibrating_page));
	}

	/** CT82 and CTN92 share the curtain + screen layout; CTN92 also reads both speeds. */
	private static void curtainAndScreen(String udid) throws Exception {
		// Curtain keys (c*) and screen keys (s*) both start stopped at 0.
		Activity a = open(udid, "cSta", "int:0", "cPro", "int:0", "cdPro", "int:0", "sSta", "int:0", "sPro", "int:0", "sdPro", "int:0");
		Family.seek((SeekBar) a.findViewById(R.id.twoCurtainSeekbar), 10);
		Family.until(udid, "Curtain", "cPro", 10);
		// The screening radio button switches the shared layout to the screen's controls before
		// they are tapped.
		click(a, R.id.screeningRadioButton);
		click(a, R.id.twoScreeningOpenRadioButton);
		Family.until(udid, "Curtain", "sSta", 2);
		// sPro only reaches 10 while the screen keeps moving after the open command, and pause
		// then stops it.
		Family.until(udid, "Curtain", "sPro", 10);
		click(a, R.id.twoScreeningPauseRadioButton);
		Family.until(udid, "Curtain", "sSta", 0);
		Start.until(() -> "10%".equals(((android.widget.TextView) a.findViewById(R.id.CurtainProgressTextView)).getText().toString()));
		// The regex needs a non-zero leading digit, so "0%" fails and any positive percentage
		// passes; the exact value depends on when pause landed.
		assertTrue(((android.widget.TextView) a.findViewById(R.id.ScreeningProgressTextView)).getText().toString().matches("[1-9]\\d*%"));
		calibrate(a, R.string.calibrate_screening);
		Family.until(udid, "Curtain", "sSta", 3);
	}

	@Test
	public void ct82() throws Exception {
		curtainAndScreen("fjct82");
		assertTrue(Start.top() instanceof CurtainCT82Activity);
	}

	@Test
	public void ctn92() throws Exception {
		curtainAndScreen("fjctn92");
		assertTrue(Start.top() instanceof CurtainCTN92Activity);
		Cursor c = row("fjctn92");
		assertEquals("0.2", c.getString(c.getColumnIndex("speed")));
		assertEquals("0.2", c.getString(c.getColumnIndex("screenspeed")));
		c.close();
	}

	@Test
	public void ct83() throws Exception {
		// The h* keys drive the single up-and-down curtain of this model: Down sets hSta 2 and Up
		// sets hSta 1.
		Activity a = open("fjct83", "hSta", "int:0", "hPro", "int:0", "hdPro", "int:0");
		assertTrue(a instanceof CurtainCT83Activity);
		click(a, R.id.haylardDowmRadiobutton);
		Family.until("fjct83", "Curtain", "hSta", 2);
		Family.shows("[x] Down");
		Family.until("fjct83", "Curtain", "hPro", 10);
		click(a, R.id.haylardPauseRadiobutton);
		Family.until("fjct83", "Curtain", "hSta", 0);
		click(a, R.id.haylardUpRadiobutton);
		Family.until("fjct83", "Curtain", "hSta", 1);
		Family.seek((SeekBar) a.findViewById(R.id.upAndDowmCurtainProgressSeekBar), 10);
		Family.until("fjct83", "Curtain", "hPro", 10);
		Family.shows("[x] Pause");
		Family.shows("10%");
	}

	@Test
	public void ct84() throws Exception {
		// Holds both an open-close curtain (c*) and an up-down one (h*) on one screen.
		Activity a = open("fjct84", "cSta", "int:0", "cPro", "int:0", "cdPro", "int:0", "hSta", "int:0", "hPro", "int:0", "hdPro", "int:0");
		assertTrue(a instanceof CurtainCT84Activity);
		click(a, R.id.fourCurtainOpenRadioButton);
		Family.until("fjct84", "Curtain", "cSta", 2);
		click(a, R.id.fourCurtainUpAndDowmRadioButton);
		Family.seek((SeekBar) a.findViewById(R.id.fourUpAndDowmSeekbar), 10);
		// hdPro is the target taken from the seek bar, and hPro the position the device then
		// reaches.
		Family.until("fjct84", "Curtain", "hdPro", 10);
		Family.until("fjct84", "Curtain", "hPro", 10);
		click(a, R.id.fourCurtainPauseRadioButton);
		Family.until("fjct84", "Curtain", "cSta", 0);
		Start.until(() -> "10%".equals(((android.widget.TextView) a.findViewById(R.id.fourCurtainUpAndDowmProgressTextView)).getText().toString()));
	}

	/** Rotating the CT84 screen: the new screen takes the pager's restored pages, and its seek bars show the stored positions. */
	@Test
	public void ct84Rotated() throws Exception {
		// The stored positions differ (40 and 30), so each restored seek bar can be told apart.
		Activity a = open("fjct84", "cSta", "int:0", "cPro", "int:40", "cdPro", "int:40", "hSta", "int:0", "hPro", "int:30", "hdPro", "int:30");
		Start.until(() -> "30%".equals(((android.widget.TextView) a.findViewById(R.id.fourCurtainUpAndDowmProgressTextView)).getText().toString()));
		// the user turns the phone: the screen is built anew in landscape and shown (Robolectric's rotation leaves the new window out)
		List<?> stack = (List<?>) Start.field(Start.class, "stack").get(null);
		Object screen = stack.get(stack.size() - 1);
		// Adding the landscape qualifier before configurationChange makes the activity rebuild as
		// it would on a real rotation.
		RuntimeEnvironment.setQualifiers("+land");
		((ActivityController<?>) Start.field(screen.getClass(), "controller").get(screen)).configurationChange().visible();
		Start.run(300);
		Activity b = Start.top();
		// b != a proves the screen was recreated rather than reused.
		assertTrue(b != a && b instanceof CurtainCT84Activity);
		assertEquals(40, ((SeekBar) b.findViewById(R.id.fourCurtainOpenAndCloseSeekbar)).getProgress());
		assertEquals(30, ((SeekBar) b.findViewById(R.id.fourUpAndDowmSeekbar)).getProgress());
	}

	@Test
	public void ct101() throws Exception {
		// This model has no position key; "on" is a boolean, and the screen shows it as 100% or
		// 0%.
		Activity a = open("fjct101", "on", "boolean:false", "cPro", "int:0");
		assertTrue(a instanceof CurtainCT101Activity);
		Family.shows("0%");
		click(a, R.id.curtain_one_open_radiobutton);
		Family.until("fjct101", "Curtain", "on", true);
		Family.shows("100%");
		click(a, R.id.curtain_one_switching_radiobutton);
		Family.until("fjct101", "Curtain", "on", false);
		Family.shows("0%");
	}

	/** At login the state is loaded; each report while moving gives a speed sample, and the row keeps their mean. */
	@Test
	public void storeLoadsAtLoginAndLearnsSpeed() throws Exception {
		// This state is posted before the app starts, so the row must come from the login-time
		// load rather than from a live change.
		Family.report("fjct81", "Curtain", "cSta", "int:0", "cPro", "int:37", "cdPro", "int:37");
		Family.launch();
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = row("fjct81");
				// getCount() is checked first because the row may not exist until the load
				// arrives.
				boolean got = c.getCount() > 0 && c.getInt(c.getColumnIndex("cPro")) == 37;
				c.close();
				return got;
			}
		});
		// the state each device was asked for when it came online lands too, before the device changes
		Start.run(1000);
		// Each report has the curtain moving (cSta 2) at a new position, and the loop waits until
		// the row holds that position before the next report.
		for (final int pro : new int[] {40, 44, 50}) {
			Family.report("fjct81", "Curtain", "cSta", "int:2", "cPro", "int:" + pro);
			Start.until(new Callable<Boolean>() {
				public Boolean call() {
					Cursor c = row("fjct81");
					boolean got = c.getInt(c.getColumnIndex("cPro")) == pro;
					c.close();
					return got;
				}
			});
		}
		Cursor c = row("fjct81");
		// Report-to-report steps are 3 (37→40), 4 (40→44) and 6 (44→50); the expected 5 equals the
		// mean of the last two, with a delta of 0 requiring an exact float.
		assertEquals(5f, c.getFloat(c.getColumnIndex("cSpeed")), 0);
		c.close();
	}
}
