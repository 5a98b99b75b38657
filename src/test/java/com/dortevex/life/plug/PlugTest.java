/*
 * Exercises the plug screens against reported device state: switching a plug from its screen,
 * adding, opening and deleting a timer, stepping the energy chart through day, week, month and
 * year, and toggling the plug cards. Each action is followed by a wait on the device's reported
 * property or on the view, since results arrive asynchronously. The metering plug is used wherever
 * power and voltage are checked.
 */
package com.dortevex.life.plug;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;
import com.dortevex.life.timer.TimerActivity;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugs' screen, timers, energy chart, store and cards. */
@RunWith(RobolectricTestRunner.class)
public class PlugTest {
	private static final String METER = "fjpmet", PLUG = "fjpl01";

	/**
	 * Reports the plug as off with power and current at zero, so each test starts from a known
	 * state whatever earlier runs left.
	 */
	private static void off(String udid) throws Exception {
		Family.report(udid, "plug", "on", "boolean:false", "P", "int:0", "I", "int:0");
	}

	@Test
	public void plugAndTimers() throws Exception {
		off(METER);
		Activity a = Family.open(Family.PLUG, METER);
		assertTrue(a instanceof PlugActivity);
		Family.shows("Plug off\nP : 0 W");
		a.findViewById(R.id.plugStatus).performClick();
		// Waits until the device itself reports on, not just the button, before checking the text.
		Family.until(METER, "plug", "on", true);
		Family.shows("Plug on\nP : 100 W\nV : 220.0 V");
		// a timer
		Start.click(a.getString(R.string.timer_add));
		Activity editor = Start.await(TimerActivity.class);
		// The editor's chosen time is the key used to find the timer both on the device and in the
		// list.
		final int time = Family.time(editor);
		Family.menu(editor);
		Start.await(PlugActivity.class);
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Family.timer(METER, time) != null;
			}
		});
		Family.shows("Plug on\n");
		final ListView list = (ListView) a.findViewById(android.R.id.list);
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		// The search starts at row 1 and walks forward until the row whose time matches the timer
		// just added.
		int at = 1;
		while (((com.dortevex.life.timer.TimerService.Item) list.getAdapter().getItem(at)).getTime() != time) {
			at++;
		}
		list.performItemClick(null, at, list.getAdapter().getItemId(at));
		editor = Start.await(TimerActivity.class);
		assertTrue(editor.getIntent().hasExtra("timer_id"));
		editor.onBackPressed();
		Start.await(PlugActivity.class);
		// The long-click listener is called directly; Family.ok confirms the deletion, and the
		// wait ends once no timer with that time remains.
		list.getOnItemLongClickListener().onItemLongClick(list, null, at, list.getAdapter().getItemId(at));
		Family.ok();
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Family.timer(METER, time) == null;
			}
		});
	}

	/** The chart's points, once the answer for a range has come. */
	private static List<PointValue> points(final LineChartView chart, final int count) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() {
				return chart.getLineChartData().getLines().get(0).getValues().size() == count;
			}
		});
		return chart.getLineChartData().getLines().get(0).getValues();
	}

	@Test
	public void energyChart() throws Exception {
		Family.report(METER, "plug", "on", "boolean:true", "P", "int:100");
		Activity a = Family.open(Family.PLUG, METER);
		Start.run(1000);
		Family.menu(a);
		Start.click(a.getString(R.string.electricity_metering));
		Activity chart = Start.await(ElectricityMeteringAcitivity.class);
		LineChartView view = (LineChartView) chart.findViewById(R.id.lineCharView);
		Calendar now = Calendar.getInstance();
		// today by hour, up to this hour, which has used energy
		List<PointValue> day = points(view, now.get(Calendar.HOUR_OF_DAY) + 1);
		assertTrue(day.get(day.size() - 1).getY() > 0);
		Start.click("Week");
		points(view, 7);
		Start.click("Month");
		// One point per day of this month: 28 in a non-leap February, 31 in March; today's point
		// is at index day minus one.
		List<PointValue> month = points(view, now.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertTrue(month.get(now.get(Calendar.DAY_OF_MONTH) - 1).getY() > 0);
		Start.click("Year");
		// Calendar.MONTH is zero-based, so it indexes the twelve monthly points directly: March is
		// 2.
		assertTrue(points(view, 12).get(now.get(Calendar.MONTH)).getY() > 0);
	}

	/** The plug cards: toggle; the metering card also shows P and V. */
	@Test
	public void cards() throws Exception {
		off(PLUG);
		off(METER);
		View card = Family.card("FJ cards", PLUG, METER);
		assertTrue(card instanceof PlugWidgetView);
		card.findViewById(R.id.statusCheckBox).performClick();
		Family.until(PLUG, "plug", "on", true);
		card = Family.card(METER);
		assertTrue(card instanceof MplugWidgetView);
		card.findViewById(R.id.statusCheckBox).performClick();
		Family.until(METER, "plug", "on", true);
		// The card is looked up again on every poll, so the check sees the current view for the
		// metering plug rather than the one clicked earlier.
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				View card = Family.card(METER);
				return ((CheckBox) card.findViewById(R.id.statusCheckBox)).isChecked()
						&& "P : 100 W".equals(((android.widget.TextView) card.findViewById(R.id.PTextView)).getText().toString());
			}
		});
		Family.card(PLUG).findViewById(R.id.statusCheckBox).performClick();
		// Clicking the plain plug's card again must bring its reported state back to off.
		Family.until(PLUG, "plug", "on", false);
	}
}
