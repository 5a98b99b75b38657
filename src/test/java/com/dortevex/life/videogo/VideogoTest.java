/*
 * Checks the QR label parser and the identity helper of Videogo. A label is read line by line into
 * serial, verify code and model. Text that is not a label gives null, and getUDID builds the
 * lower-case model-serial name.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortevex.life.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The EZVIZ label's QR code, and the camera's XMPP identity the server gives it. */
@RunWith(RobolectricTestRunner.class)
public class VideogoTest {

	@Test
	public void readsTheLabelLineByLine() {
		// Surrounding spaces and CRLF line ends are dropped and the blank line is skipped, so the
		// serial, code and model still come out in order.
		Device d = Videogo.isEzvizResult(" http://www.ezviz.com\r\nC10000002 \r\n\r\nASDFGH\r\nCS-C1-10F\r\n");
		assertEquals("C10000002 ASDFGH CS-C1-10F", d.getSerialNumber() + " " + d.getSerialVerifyCode() + " " + d.getModel());
		assertNull(Videogo.isEzvizResult("iot://localhost/jd-l5c?jid=l5c0001@localhost"));
		// "CS-C1-10F" and "C10000002" become "cs-c1-10f-c10000002": both are lower-cased and
		// joined by "-".
		assertEquals("cs-c1-10f-c10000002", Videogo.getUDID("CS-C1-10F", "C10000002"));
	}
}
