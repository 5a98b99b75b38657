/*
 * Checks that the tap's home card and its stored status text follow each reported value of on:
 * false, then true, then false again.
 */
package com.dortevex.life.watertap;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The water tap's card follows what the tap reports; the store keeps its status text. */
@RunWith(RobolectricTestRunner.class)
public class WatertapTest {

	/**
	 * Polls until both the stored status_desc and the card's statusCheckBox selection match on;
	 * for example, with on true it needs the watertap_on text and a selected box. The cursor is
	 * closed on every poll.
	 */
	private static void shows(final boolean on) throws Exception {
		Start.until(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				Cursor c = Family.online("fjtap");
				boolean text = Start.text(on ? R.string.watertap_on : R.string.watertap_off).equals(c.getString(c.getColumnIndex("status_desc")));
				c.close();
				return text && Family.card("fjtap").findViewById(R.id.statusCheckBox).isSelected() == on;
			}
		});
	}

	@Test
	public void card() throws Exception {
		Family.report("fjtap", "Watertap", "on", "boolean:false");
		// Asserts the card class first, so the selection checks in shows read a
		// WatertapWidgetView.
		assertTrue(Family.card("FJ cards", "fjtap") instanceof WatertapWidgetView);
		shows(false);
		Family.report("fjtap", "Watertap", "on", "boolean:true");
		shows(true);
		Family.report("fjtap", "Watertap", "on", "boolean:false");
		shows(false);
	}
}
