/*
 * Logs in, confirms the keep-alive service is running, then logs a second XMPP client in with the
 * same account and the same resource as the app's connection. The server's conflict ends the app's
 * session, which must raise a dialog; its negative button leads to the login screen and the
 * service stops.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import com.dortevex.life.Start;
import com.dortevex.life.core.LifeKit;
import com.dortevex.life.login.LoginActivity;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.util.XmppStringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The keep-alive service, and the conflict when the same session logs in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

	@Test
	public void conflictDialogLogsOutAndStopsTheService() throws Exception {
		String user = Start.account("secret1");
		Start.launch(user, "secret1");
		assertNotNull(Start.service(ApplicationService.class));
		// another client takes over the same full JID; the server ends this session with <conflict/>
		XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setHost("localhost").setPort(5222).setServiceName("localhost").setUsernameAndPassword(user, "secret1")
				.setResource(XmppStringUtils.parseResource(LifeKit.getConnection().getUser())).build());
		// Logging in with the resource already in use is what makes the server end the app's
		// session.
		other.connect().login();
		try {
			// The dialog can only appear after the server's stream error reaches the app, so the
			// test polls for a showing dialog.
			Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			Start.await(LoginActivity.class);
			Start.run(100);
			assertNull(Start.service(ApplicationService.class));
		} finally {
			// The second client is disconnected even when an assertion fails, so it does not
			// outlive the test.
			other.disconnect();
		}
	}
}
