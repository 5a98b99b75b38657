/*
 * Walks the TUTK camera's live view through a full session. A wrong saved password forces the
 * login dialog, and the typed password has to connect and be saved. Quality and flip are then
 * checked from the camera itself through Cam.ask, along with the listen and talk switch, a
 * snapshot that reaches MediaStore and a recording. Panning has to make the camera report motion
 * as a toast and a notification, and the landscape option changes orientation.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.user.User;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: the TUTK camera's live view (and the TUTK provider's SDK start, which it needs to connect). */
@RunWith(RobolectricTestRunner.class)
public class TUTKCameraActivityTest {

	@Test
	public void logsInShowsVideoAndDrivesTheCamera() throws Exception {
		Cam.list();
		User.get(Start.top()).setString(Cam.UID + "_ACCOUNT", "admin");
		// A wrong saved password makes the first connection fail, which is what opens the login
		// dialog.
		User.get(Start.top()).setString(Cam.UID + "_PASSWORD", "wrong");
		Dj.tap(Cam.TUTK, false);
		final TUTKCameraActivity live = Start.await(TUTKCameraActivity.class);
		// the saved password is refused: the login dialog, then a reconnect with what is typed
		Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) login.findViewById(R.id.passwordEditText)).setText("123456");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Snapshot enabled and the progress bar gone together mean that video is playing.
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled() && live.findViewById(R.id.videoProgressBar).getVisibility() == View.GONE);
		// Only a successful login stores the typed password in place of the wrong one.
		assertEquals("123456", User.get(live).getString(Cam.UID + "_PASSWORD"));
		Dj.until(Cam.TUTK, "version like '1.0.0._'");

		live.findViewById(R.id.videoQualityTextView).performClick();
		// The fifth quality item is the one the view then labels Min.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		Start.until(() -> "Min".equals(((TextView) live.findViewById(R.id.videoQualityTextView)).getText().toString()));
		// Asked as a second client, the reply comes from the camera itself, so the screen's choice
		// has to have reached the device.
		assertEquals(5, Cam.ask(Cam.UID, 802, AVIOCTRLDEFs.SMsgAVIoctrlGetStreamCtrlReq.parseContent(0))[4]);
		live.findViewById(R.id.flipTextView).performClick();
		// Polled, because the flip request reaches the camera asynchronously.
		Start.until(() -> Cam.ask(Cam.UID, 882, AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(0))[4] == 1);

		// listening is on at first; talking stops it, listening stops talking
		assertTrue(live.findViewById(R.id.listenImageView).isSelected());
		live.findViewById(R.id.speakCheckBox).performClick();
		// Talking and listening exclude each other: turning one on clears the other.
		assertTrue(((CheckBox) live.findViewById(R.id.speakCheckBox)).isChecked());
		assertFalse(live.findViewById(R.id.listenImageView).isSelected());
		live.findViewById(R.id.listenImageView).performClick();
		assertFalse(((CheckBox) live.findViewById(R.id.speakCheckBox)).isChecked());

		live.findViewById(R.id.snapshotTextView).performClick();
		// The snapshot's file path is what the MediaStore stub records as its _data value.
		assertEquals(TUTKCameraSnapshotActivity.listFiles(new File(TUTKUtils.DIR_PATH_SNAPSHOT, Cam.UID))[0].getPath(), Cam.gallery.get(0).getAsString("_data"));
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		// 1.2 s of recording, so the timer has moved but still reads under ten seconds.
		Start.run(1200);
		assertTrue(((TextView) live.findViewById(R.id.recordTimeTextView)).getText().toString().startsWith("00:0"));
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		File[] records = TUTKCameraSnapshotActivity.listFiles(new File(TUTKUtils.DIR_PATH_RECORD, Cam.UID));
		// More than 32 bytes shows that frames were written, not just a header.
		assertTrue(records[0].getName().endsWith(".mp4") && records[0].length() > 32);

		// pan: the camera sees the scene move and reports motion, shown as a notification
		live.findViewById(R.id.ptzTextView).performClick();
		live.findViewById(R.id.letLeftImageView).performClick();
		Start.until(() -> live.getString(R.string.evttype_motion_detection).equals(ShadowToast.getTextOfLatestToast()));
		boolean notified = false;
		for (Notification n : shadowOf((NotificationManager) live.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Any one notification with the ticker text and a tap intent is enough.
			notified |= live.getString(R.string.device_ticker_text).equals(n.tickerText) && n.contentIntent != null;
		}
		assertTrue(notified);
		live.findViewById(R.id.ptzTextView).performClick();
		live.findViewById(R.id.letRightImageView).performClick();

		Start.click(live.getString(R.string.camera_landscape));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
		Configuration land = new Configuration(live.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric does not rotate the activity by itself, so the landscape configuration is
		// passed in by hand.
		live.onConfigurationChanged(land);
		assertTrue(live.findViewById(R.id.bottomLinearLayout) != null);
	}
}
