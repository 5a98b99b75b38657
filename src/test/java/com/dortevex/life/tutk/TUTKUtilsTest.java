/*
 * Checks the pure helpers of TUTKUtils with known inputs: version numbers from an int, text from a
 * zero-terminated byte array, event type names from a code, and file sizes shown in byte, KB or M
 * units.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dortevex.life.R;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** How the camera's IO-control replies and the saved files are read. */
@RunWith(RobolectricTestRunner.class)
public class TUTKUtilsTest {

	@Test
	public void readsVersionsNamesAndEvents() {
		// Each byte of the int becomes one dotted part, high byte first. For example, 0xFF, 0x00,
		// 0x10 and 0x01 give 255, 0, 16 and 1.
		assertEquals("255.0.16.1", TUTKUtils.getVersion(0xFF001001));
		// Text ends at the first zero byte, so the 'X' after it is dropped. The next line shows
		// that without a zero byte the whole array is used.
		assertEquals("IPCAM", TUTKUtils.getString(new byte[] {'I', 'P', 'C', 'A', 'M', 0, 'X'}));
		assertEquals("AB", TUTKUtils.getString(new byte[] {'A', 'B'}));
		Context c = RuntimeEnvironment.getApplication();
		// Code 0 names "all" when the flag is true and full-time recording when it is false; code
		// 16 names the unexpected reboot.
		assertEquals(c.getString(R.string.evttype_all) + c.getString(R.string.evttype_fulltime_recording) + c.getString(R.string.evttype_expt_reboot),
				TUTKUtils.getEventType(c, 0, true) + TUTKUtils.getEventType(c, 0, false) + TUTKUtils.getEventType(c, 16, false));
		// An unknown code such as 7 gives an empty string, not an exception.
		assertEquals("", TUTKUtils.getEventType(c, 7, false));
	}

	@Test
	public void sizesFilesInBytesKilobytesAndMegabytes() throws Exception {
		File f = File.createTempFile("rec", ".mp4");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		String sizes = "";
		// The same file is grown to each length in turn. The outputs are 1023 → "1023byte", 1536 →
		// "1KB" (1.5 KB shown without the fraction), and 1572864 = 1.5 × 1048576 → "1.50M" with
		// two decimals.
		for (long n : new long[] {1023, 1536, 1572864}) {
			raf.setLength(n);
			sizes += TUTKUtils.parseFileSize(f) + " ";
		}
		raf.close();
		assertEquals("1023byte 1KB 1.50M ", sizes);
	}
}
