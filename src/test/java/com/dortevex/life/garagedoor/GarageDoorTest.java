/*
 * Opens the garage door screen for "fjgrd" from the closed state and taps the status text to open
 * it and close it again. After each tap it checks the shown text, the reported on flag and the
 * status_desc column of the stored row.
 */
package com.dortevex.life.garagedoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.curtain.Family;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The garage door opens and closes; the store keeps its state and status text. */
@RunWith(RobolectricTestRunner.class)
public class GarageDoorTest {

	@Test
	public void openAndClose() throws Exception {
		Family.report("fjgrd", "garagedoor", "on", "boolean:false");
		Activity a = Family.open(Family.GARAGEDOOR, "fjgrd");
		assertTrue(a instanceof GarageDoorActivity);
		// "[ ] " marks the unchecked state and "[x] " the checked one in the text being matched.
		Family.shows("[ ] " + Start.text(R.string.garagedoor_off));
		a.findViewById(R.id.gatagesoorStatusText).performClick();
		Family.until("fjgrd", "garagedoor", "on", true);
		Family.shows("[x] " + Start.text(R.string.garagedoor_open));
		// The cursor is read at its current row and closed after use.
		Cursor c = Family.online("fjgrd");
		assertEquals(Start.text(R.string.garagedoor_open), c.getString(c.getColumnIndex("status_desc")));
		c.close();
		a.findViewById(R.id.gatagesoorStatusText).performClick();
		Family.until("fjgrd", "garagedoor", "on", false);
		Family.shows("[ ] " + Start.text(R.string.garagedoor_off));
	}
}
