package com.dortevex.life.device;

import android.content.ContentResolver;
import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The roster mirror: the user's roster items become devices rows filled from the server's device info; rows of devices gone from it go. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProviderTest {

	@Test
	public void rosterLoadFillsRowsAndDropsStaleOnesButKeepsRfChildren() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues stale = new ContentValues();
		stale.put("jid", "gone@localhost");
		stale.put("owner", true);
		resolver.insert(DeviceMetaData.CONTENT_URI, stale);
		// an RF child bound over HTTP is no roster item and has no owner
		ContentValues child = new ContentValues();
		child.put("jid", "a0b1c2069999@localhost");
		child.put("model", "jd-rfpir01");
		resolver.insert(DeviceMetaData.CONTENT_URI, child);
		Dj.launch(Dj.USER);
		Dj.until("djl5c", "name='jd-l5c' and model='jd-l5c' and type='light' and version='1.0.0' and owner=1 and online=1 and rgroup is null");
		Dj.until("gone", null);
		Dj.until("a0b1c2069999", "model='jd-rfpir01'");
	}
}
