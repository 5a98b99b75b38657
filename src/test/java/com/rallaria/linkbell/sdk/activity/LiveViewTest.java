/*
 * Robolectric tests that drive the bell's live view in RingActivity. Each test reaches the screen
 * through live() or open() and then works its controls. Waits go through Start.until polls, and an
 * enabled snapshot button is the shared sign that the stream is connected. Results are checked on
 * the views, in the DCIM folders, in toasts and dialogs, in the SDK's device list and in the
 * door-lock record served over HTTP.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dortevex.life.Start;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.norvevia.c2c.VideoPlayer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The bell's live view from the camera list, its controls, and opening the door lock from it. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

	/** Home, camera list, tap the bell: live view until it is connected. */
	static RingActivity live() throws Exception {
		// Waiting for the snapshot button keeps callers from touching controls that stay disabled
		// until the connection is up.
		Bell.launch();
		RingActivity ring = open();
		Start.until(() -> ring.findViewById(R.id.btn_snap).isEnabled());
		return ring;
	}

	/**
	 * Shared by live() and the wrong-password test, which cannot wait for the snapshot button
	 * because a password dialog comes first.
	 */
	private static RingActivity open() throws Exception {
		Bell.cameras();
		Bell.tap(false);
		return Start.await(RingActivity.class);
	}

	/** A wrong stored password: the bell refuses (-2), the user gives the right one, which is kept. */
	@Test
	public void wrongPasswordIsAskedAgainAndKept() throws Exception {
		// The stored password here differs from the "12345678" typed into the dialog, so the final
		// assert can only pass if the typed one replaced it.
		Bell.launch("87654321");
		RingActivity ring = open();
		// The refusal arrives asynchronously, so the dialog is polled for instead of read at once.
		Start.until(() -> ShadowDialog.getLatestDialog() != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_password_error_edit_password)).setText("12345678");
		Start.click(ring.getString(R.string.btn_retry));
		Start.until(() -> ring.findViewById(R.id.btn_snap).isEnabled());
		// Reading the first device of the SDK's list shows that the retry password was written
		// back to the device record, not just used for one attempt.
		assertEquals("12345678", LinkBellSdk.getInstance().getDeviceList().get(0).mPassword);
	}

	/**
	 * Gives 0 while the folder does not exist yet, so until() can poll before the first file is
	 * saved.
	 */
	private static int files(File dir) {
		return dir.exists() ? dir.list().length : 0;
	}

	/**
	 * Assumes the video view is the first child of layout_player.
	 */
	private static VideoPlayer player(RingActivity ring) {
		return (VideoPlayer) ((android.view.ViewGroup) ring.findViewById(R.id.layout_player)).getChildAt(0);
	}

	@Test
	public void liveViewShowsThePictureAndTheBattery() throws Exception {
		RingActivity ring = live();
		// Waiting also for a label other than "0fps" makes sure at least one frame was counted,
		// not just that a bitmap exists.
		Start.until(() -> player(ring).getBitmap() != null && !"0fps".equals(((TextView) ring.findViewById(R.id.tv_video_fps)).getText().toString()));
		assertEquals(320, player(ring).getBitmap().getWidth());
		assertTrue(Start.texts().contains("Front"));
		// Polls the BatteryView's "percent" field until it reaches 80, because the battery level
		// can arrive after the first picture.
		Start.until(() -> ((Integer) Start.field(com.rallaria.linkbell.sdk.widget.BatteryView.class, "percent").get(ring.findViewById(R.id.bv_battery))) == 80);
	}

	@Test
	public void talkSnapshotRecordFullScreenAndHangUp() throws Exception {
		RingActivity ring = live();
		Start.until(() -> player(ring).getBitmap() != null);
		View talk = ring.findViewById(R.id.btn_talk);
		talk.performClick();
		// Gives the talk toggle 500 ms before its selected state is checked.
		Start.run(500);
		assertTrue(talk.isSelected());
		ring.findViewById(R.id.btn_snap).performClick();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Exactly one file is expected, so the snapshot folder must start empty in each test.
		Start.until(() -> files(new File(dcim, "Life/Life-snap")) == 1);
		View record = ring.findViewById(R.id.btn_record);
		record.performClick();
		// Recording runs for 1500 ms between the two clicks; the over-10000-byte check below shows
		// that data was written in that time.
		Start.run(1500);
		record.performClick();
		Start.until(() -> files(new File(dcim, "Life/Life-record")) == 1);
		assertTrue(new File(dcim, "Life/Life-record").listFiles()[0].length() > 10000);

		// Four events at t, t+50, t+100 and t+150 alternate DOWN, UP, DOWN, UP at (50,50), which
		// makes two quick taps in the same spot; afterwards the portrait controls must be gone,
		// and Back must bring them back.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 4; i++) {
			player(ring).dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
		}
		assertEquals(View.GONE, ring.findViewById(R.id.layout_player_controller_portrait).getVisibility());
		ring.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, ring.findViewById(R.id.layout_player_controller_portrait).getVisibility());
		// Ending the call must take RingActivity off the top of the stack.
		ring.findViewById(R.id.btn_end_call).performClick();
		Start.until(() -> !(Start.top() instanceof RingActivity));
	}

	/** The unlock password goes to the cloud and the lock; a password under 6 digits is refused at once. */
	@Test
	public void openLockFromLiveView() throws Exception {
		// Sets the lock record to false first, so the check after each attempt shows whether that
		// attempt changed it.
		Bell.post("http://localhost:8080/stub/device/dlpl0131", "service=doorlock&lock=boolean:false");
		RingActivity ring = live();
		// The 5-digit password must give the fail toast and leave lock false; the 6-digit one
		// gives the success toast and sets lock true, as the length test in the asserts traces.
		for (String password : new String[] {"12345", "123456"}) {
			ring.findViewById(R.id.btn_open_lock).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.et_unlock_password)).setText(password);
			Start.click(ring.getString(R.string.btn_ok));
			Start.until(() -> ShadowToast.getLatestToast() != null);
			assertEquals(ring.getString(password.length() < 6 ? R.string.door_unlock_fail : R.string.door_unlock_success), ShadowToast.getTextOfLatestToast());
			// The "\\A" delimiter makes Scanner return the whole response body as one token, which
			// is then parsed as JSON.
			JSONObject lock = new JSONObject(new java.util.Scanner(new java.net.URL("http://localhost:8080/stub/device/dlpl0131").openStream()).useDelimiter("\\A").next())
					.getJSONObject("doorlock");
			assertEquals(password.length() == 6, lock.getBoolean("lock"));
			// Clears the toast so the next round's until() waits for a new one.
			ShadowToast.reset();
		}
		// After a second more, the live view must still be open after unlocking.
		Start.run(1000);
		assertFalse(ring.isFinishing());
	}
}
