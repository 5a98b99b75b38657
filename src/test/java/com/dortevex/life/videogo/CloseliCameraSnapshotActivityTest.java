/*
 * Opens the live view through Cam.ezviz. It takes one snapshot, checking that the photo directory
 * gains exactly one file, and makes a short recording. It then opens the snapshot and recording
 * screens from the menu and compares each list's row count with the files on external storage. The
 * helper content reads the list from whichever screen is on top.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;
import com.dortevex.life.videogo.ui.realplay.EZRealPlayActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the EZVIZ live view's snapshots and recordings, from its menu. */
@RunWith(RobolectricTestRunner.class)
public class CloseliCameraSnapshotActivityTest {

	@Test
	public void listsTheSnapshotsAndRecordings() throws Exception {
		EZRealPlayActivity live = Cam.ezviz();
		final File photos = new File(Environment.getExternalStorageDirectory(), "JDSmart/Photo");
		// File.list returns null when the directory does not exist yet, which is counted as zero
		// photos.
		final int before = photos.list() == null ? 0 : photos.list().length;
		live.findViewById(R.id.snapshotTextView).performClick();
		Start.until(() -> photos.list() != null && photos.list().length == before + 1);
		// Recording is switched on, run for 300 ms and switched off again, so the video directory
		// has content when its screen is checked.
		live.findViewById(R.id.videoRecordCheckBox).performClick();
		Start.run(300);
		live.findViewById(R.id.videoRecordCheckBox).performClick();

		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkcamera_snapshot));
		Start.await(CloseliCameraSnapshotActivity.class);
		// The snapshot screen lists one row per photo file, so its count is the earlier count plus
		// one.
		assertEquals(before + 1, content().getAdapter().getCount());
		Start.top().finish();
		Start.await(EZRealPlayActivity.class);
		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkvideo_record));
		Start.await(VideogoVideoRecordActivity.class);
		// The recording screen's count must equal the number of entries in the Video directory at
		// that moment.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "JDSmart/Video").list().length, content().getAdapter().getCount());
	}

	private static AdapterView<?> content() {
		// Takes the first child of the android.R.id.content frame, the screen's own root view, and
		// expects it to be an AdapterView.
		return (AdapterView<?>) ((ViewGroup) Start.top().findViewById(android.R.id.content)).getChildAt(0);
	}
}
