/*
 * Drives the camera's live-view screen end to end under Robolectric. The phone's stored verify
 * code differs from the one reported to the cloud, so opening the camera brings up a prompt; the
 * typed code must be saved for the device serial before the snapshot button is enabled. The test
 * then toggles listening, talking and flipping, and picks balanced quality, checking that the
 * choice reached the SDK. It takes a snapshot and a short recording into external storage, then
 * tilts up until the app refuses. Each later step waits with Start.until on a visible result
 * rather than a fixed sleep.
 */
package com.dortevex.life.videogo.ui.realplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;
import com.dortevex.life.user.User;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: the EZVIZ camera's live view, opened from the camera list. */
@RunWith(RobolectricTestRunner.class)
public class EZRealPlayActivityTest {
	/**
	 * Taken from Cam, so the posted report and the tapped row name the same camera.
	 */
	private static final String UDID = Cam.EZVIZ;

	@Test
	public void asksTheVerifyCodePlaysAndDrivesTheCamera() throws Exception {
		// the phone kept a code that is not the camera's
		Dj.post("/core/userhikvideo/vercode/report/" + Cam.USER + "/" + UDID + "/QWERTY", "");
		Cam.list();
		// Stores ZZZZZZ for serial C10000001, so before the tap the phone's code and the reported
		// QWERTY disagree.
		User.get(Start.top()).setVideogoVerifyCode("C10000001", "ZZZZZZ");
		Dj.tap(UDID, false);
		final EZRealPlayActivity live = Start.await(EZRealPlayActivity.class);
		Start.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(ask).getView()).setText("QWERTY");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An enabled snapshot button is the sign that playback started with the typed code.
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled());
		assertEquals("QWERTY", User.get(live).getVideogoVerifyCode("C10000001"));

		live.findViewById(R.id.listenImageView).performClick();
		assertTrue(live.findViewById(R.id.listenImageView).isSelected());
		live.findViewById(R.id.speakCheckBox).performClick();
		assertTrue(((CheckBox) live.findViewById(R.id.speakCheckBox)).isChecked());
		live.findViewById(R.id.flipTextView).performClick();

		live.findViewById(R.id.videoQualityTextView).performClick();
		// The quality chooser is a PopupWindow, so it is found through the application's shadow
		// and not through the activity's views.
		PopupWindow quality = shadowOf(live.getApplication()).getLatestPopupWindow();
		quality.getContentView().findViewById(R.id.quality_balanced_btn).performClick();
		Start.until(() -> live.getString(R.string.quality_balanced).equals(((TextView) live.findViewById(R.id.videoQualityTextView)).getText().toString()));
		// Checks the first camera's level in the SDK, not just the label, so a label-only change
		// would fail here.
		assertEquals(EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED, EZOpenSDK.getInstance().getDeviceInfo("C10000001").getCameraInfoList().get(0).getVideoLevel());
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled());

		live.findViewById(R.id.snapshotTextView).performClick();
		final File photos = new File(Environment.getExternalStorageDirectory(), "JDSmart/Photo");
		Start.until(() -> photos.list() != null && photos.list().length > 0);
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		// Half a second of recording between the start and stop clicks, so the .mp4 checked below
		// can exceed 32 bytes.
		Start.run(500);
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		File[] videos = new File(Environment.getExternalStorageDirectory(), "JDSmart/Video").listFiles();
		assertTrue(videos[0].getName().endsWith(".mp4") && videos[0].length() > 32);

		// tilting up past the end: the camera refuses the sixth step
		live.findViewById(R.id.ptzTextView).performClick();
		View up = live.findViewById(R.id.letUpImageView);
		for (int i = 0; i < 6; i++) {
			long t = SystemClock.uptimeMillis();
			// Each press shares downTime t for both events, and UP comes at t + 50 after about 60
			// ms of run time; six presses in all, and only the sixth is refused.
			up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
			Start.run(60);
			up.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		// Compared exactly with the app's limit toast text, so changing that string breaks this
		// wait.
		Start.until(() -> "已经到极限".equals(ShadowToast.getTextOfLatestToast()));
	}
}
