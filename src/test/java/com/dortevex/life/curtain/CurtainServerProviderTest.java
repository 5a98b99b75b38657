/*
 * Feeds motor reports to the curtain provider as IoTService status changes and reads the stored
 * row back. It checks learned speeds, snapping to the ends and the offline reset. Speeds start at
 * 10. A sample is the size of the progress change between two reports that have the same status.
 */
package com.dortevex.life.curtain;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.dortevex.life.iot.IoTService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The curtain store's rules: speed learning (mean of at most 30 samples per motor), end snapping, offline reset. */
@RunWith(RobolectricTestRunner.class)
public class CurtainServerProviderTest {
	private static final String JID = "c1@localhost";
	private CurtainServerProvider provider;

	@Before
	public void setUp() {
		provider = Robolectric.setupContentProvider(CurtainServerProvider.class, CurtainMetaData.AUTHORITY_URI.getAuthority());
	}

	/** The device reports motor m's status and progress. */
	private void report(String model, String m, int sta, int pro) {
		IoTService s = new IoTService(CurtainService.NAME);
		s.putInt(m + "Sta", sta);
		s.putInt(m + "Pro", pro);
		provider.onDeviceStatusChange(null, JID, s, model, null);
	}

	private float column(String name) {
		Cursor c = provider.query(CurtainMetaData.CONTENT_URI, null, "jid=?", new String[] {JID}, null);
		c.moveToFirst();
		float value = c.getFloat(c.getColumnIndex(name));
		c.close();
		return value;
	}

	@Test
	public void speedIsTheMeanOfTheSamplesTakenWhileMovingTheSameWay() {
		report("jd-ct81", "c", 0, 40);
		report("jd-ct81", "c", 2, 44); // status changed: no sample
		// There is no sample yet, so the speed still reads its starting value of 10.
		assertEquals(10f, column("cSpeed"), 0);
		report("jd-ct81", "c", 2, 48);
		report("jd-ct81", "c", 2, 50);
		assertEquals(3f, column("cSpeed"), 0);
		report("jd-ct81", "c", 1, 45);
		report("jd-ct81", "c", 1, 36);
		// The change to status 1 at 45 gives no sample; going from 45 to 36 adds a sample of 9, so
		// the mean is (4+2+9)/3 = 5.
		assertEquals(5f, column("cSpeed"), 0);
		// 30 samples at most: later ones leave the mean as it is
		for (int i = 0; i < 27; i++) {
			// Alternating 35 and 34 after 36 gives 27 samples of 1, with rises counted the same as
			// falls.
			report("jd-ct81", "c", 1, 35 - i % 2);
		}
		report("jd-ct81", "c", 1, 99);
		// 3 + 27 = 30 samples summing to 42 give a mean of 1.4; the jump to 99 would be a 31st
		// sample.
		assertEquals((4 + 2 + 9 + 1 + 26) / 30f, column("cSpeed"), 0.001);
	}

	@Test
	public void eachModelLearnsOnlyItsOwnMotors() {
		report("jd-ct83", "h", 2, 10);
		report("jd-ct83", "h", 2, 16);
		report("jd-ct83", "c", 2, 10);
		report("jd-ct83", "c", 2, 30);
		assertEquals(6f, column("hSpeed"), 0);
		// Motor c moved by 20 yet its speed stays at 10, because jd-ct83 learns only h here.
		assertEquals(10f, column("cSpeed"), 0);
		report("jd-ct82", "s", 1, 50);
		report("jd-ct82", "s", 1, 42);
		assertEquals(8f, column("sSpeed"), 0);
		report("jd-ct81", "s", 1, 30);
		// jd-ct81 takes no sample for s, so the change of 12 from 42 to 30 is ignored.
		assertEquals(8f, column("sSpeed"), 0);
	}

	@Test
	public void stoppedNearAnEndShowsTheEndAndOfflineResetsAllButSpeeds() {
		report("jd-ct81", "c", 2, 98);
		assertEquals(98f, column("cPro"), 0);
		report("jd-ct81", "c", 0, 98);
		// Stopped at 98 reads as 100, and stopped at 2 reads as 0.
		assertEquals(100f, column("cPro"), 0);
		report("jd-ct81", "c", 0, 2);
		assertEquals(0f, column("cPro"), 0);
		report("jd-ct81", "c", 1, 2);
		report("jd-ct81", "c", 1, 1);
		provider.onDeviceOffline(null, JID, "jd-ct81", null);
		assertEquals(0f, column("cSta"), 0);
		assertEquals(1f, column("cSpeed"), 0);
	}
}
