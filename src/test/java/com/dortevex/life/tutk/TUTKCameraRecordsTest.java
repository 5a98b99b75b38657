/*
 * Produces a snapshot, a short recording and a pan in the TUTK live view, then opens each of the
 * view's menu screens. The recordings list must start with an mp4 row, and a snapshot must open in
 * a dialog. The event list must show motion detection for this camera's uid.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the TUTK camera's recordings, snapshots and events, from its live view's menu. */
@RunWith(RobolectricTestRunner.class)
public class TUTKCameraRecordsTest {

	@Test
	public void listsWhatTheLiveViewSavedAndTheCameraLogged() throws Exception {
		Cam.list();
		Dj.tap(Cam.TUTK, false);
		final TUTKCameraActivity live = Start.await(TUTKCameraActivity.class);
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled());
		// Waits a little after video starts, so the snapshot has a frame to save.
		Start.run(300);
		live.findViewById(R.id.snapshotTextView).performClick();
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		Start.run(500);
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		live.findViewById(R.id.ptzTextView).performClick();
		// Panning up and down moves the scene, which the camera reports as a motion event.
		live.findViewById(R.id.letUpImageView).performClick();
		live.findViewById(R.id.letDownImageView).performClick();
		Start.run(300);

		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkvideo_record));
		Start.await(TUTKVideoRecordActivity.class);
		ListView records = (ListView) content();
		// A row is the file name, two spaces, then further details.
		assertTrue(records.getAdapter().getItem(0).toString().matches("VIDEO_\\d{8}_\\d{6}\\.mp4  .*"));
		// Finishing the list returns to the live view, whose menu opens the next screen.
		Start.top().finish();

		Start.await(TUTKCameraActivity.class);
		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkcamera_snapshot));
		Start.await(TUTKCameraSnapshotActivity.class);
		GridView snapshots = (GridView) content();
		assertTrue(snapshots.getAdapter().getCount() > 0);
		snapshots.performItemClick(null, 0, 0);
		// Tapping a snapshot opens it in a dialog, not in a new activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Start.top().finish();

		Start.await(TUTKCameraActivity.class);
		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkcamera_event));
		final TUTKCameraEventActivity events = Start.await(TUTKCameraEventActivity.class);
		Start.until(() -> Start.texts().contains(events.getString(R.string.evttype_motion_detection)));
		// The event screen must be opened for this camera's uid.
		assertEquals(Cam.UID, events.getIntent().getStringExtra(TUTKUtils.EXTRA_UID));
	}

	/**
	 * The first child of the content frame is the view the top activity set as its content.
	 */
	private static View content() {
		return ((ViewGroup) Start.top().findViewById(android.R.id.content)).getChildAt(0);
	}
}
