/*
 * Scans a label QR code into VideogoAddDeviceActivity. An empty verify code gives the empty-code
 * toast, and a wrong one gives the server's wrong-code toast. The right code with a name then adds
 * the camera, opens DeviceListActivity and must leave both a device record and a VideogoMetaData
 * row for its JID. The finally block removes the roster entry so reruns start clean.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.device.DeviceListActivity;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;

import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job: adding an EZVIZ camera by the QR code on its label, with its verify code. */
@RunWith(RobolectricTestRunner.class)
public class VideogoAddDeviceActivityTest {
	/**
	 * The XMPP user part the camera gets, built as the lower-cased model and serial joined by "-",
	 * as VideogoTest checks with getUDID.
	 */
	private static final String UDID = "cs-c1-10f-c10000002";

	@Test
	public void checksTheVerifyCodeRegistersAndAddsTheCamera() throws Exception {
		Cam.list();
		try {
			// The scanned text holds four lines: a web address, the serial, the verify code and
			// the model.
			Dj.scan("http://www.ezviz.com\nC10000002\nASDFGH\nCS-C1-10F");
			final VideogoAddDeviceActivity add = Start.await(VideogoAddDeviceActivity.class);
			TextView key = (TextView) add.findViewById(R.id.keyText);
			// The verify code is filled in from the label.
			assertEquals("ASDFGH", key.getText().toString());
			key.setText("");
			Dj.right();
			// With an empty code the screen shows its own toast.
			assertEquals(add.getString(R.string.videogo_verify_code_null), ShadowToast.getTextOfLatestToast());
			key.setText("QWERTY");
			Dj.right();
			// A wrong code is reported by a toast whose text says adding failed because of the
			// verify code, which the test waits for.
			Start.until(() -> "添加设备失败，验证码错误".equals(ShadowToast.getTextOfLatestToast()));
			key.setText("ASDFGH");
			((TextView) add.findViewById(R.id.name)).setText("Porch");
			Dj.right();
			Start.await(DeviceListActivity.class);
			Dj.until(UDID, "name='Porch' and type='camera' and model='CS-C1-10F' and sn='C10000002' and owner=1 and rgroup='"
					+ add.getString(R.string.home_my_device) + "'");
			// The provider row is looked up by the full JID; the cursor is closed on each poll.
			Start.until(() -> {
				android.database.Cursor c = add.getContentResolver().query(VideogoMetaData.CONTENT_URI, null, "jid=?", new String[] {UDID + "@localhost"}, null);
				boolean found = c.moveToFirst();
				c.close();
				return found;
			});
		} finally {
			// The roster entry is removed in the finally block even if an assertion failed.
			Roster roster = Roster.getInstanceFor(LifeKit.getConnection());
			if (roster.getEntry(UDID + "@localhost") != null) {
				roster.removeEntry(roster.getEntry(UDID + "@localhost"));
			}
		}
	}
}
