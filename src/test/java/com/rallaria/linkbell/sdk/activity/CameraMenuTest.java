/*
 * Reaches the bell's screens through the camera list's long-press menu, where item 1 opens
 * settings and item 3 the album. The settings test walks device info through the version check,
 * the firmware upgrade and a rename, then sets power frequency twice. The album test seeds one
 * JPEG and one empty MP4 under DCIM/Life, then checks the photo grid, the player's video path and
 * deleting the video.
 */
package com.rallaria.linkbell.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.dortevex.life.Start;
import com.rallaria.linkbell.sdk.Bell;
import com.rallaria.linkbell.sdk.LinkBellSdk;
import com.rallaria.linkbell.sdk.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bell's settings and the album, from the long-press menu of the camera list. */
@RunWith(RobolectricTestRunner.class)
public class CameraMenuTest {

	/**
	 * Launches as the bell's owner, opens the camera list, long-presses the bell's row and clicks
	 * the given item of the resulting dialog; each test calls it once before anything else.
	 */
	private static void menu(int item) throws Exception {
		Bell.launch();
		Bell.cameras();
		Bell.tap(true);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void settingsShowInfoRenameUpgradeAndPowerFrequency() throws Exception {
		menu(1);
		DoorBellSettingActivity setting = Start.await(DoorBellSettingActivity.class);
		ListView items = (ListView) setting.findViewById(R.id.lv_doorbell_setting);
		items.performItemClick(null, 0, 0);
		DoorBellInfoActivity info = Start.await(DoorBellInfoActivity.class);
		ListView infoItems = (ListView) info.findViewById(R.id.lv_doorbell_info);
		// before the bell's info has come, the version row has no version to compare yet
		assertFalse(Start.texts().contains("VDB01"));
		// The first tap on the version row comes before any info, so no checking text may show;
		// the test then waits for VDB01 to arrive.
		infoItems.performItemClick(null, 1, 1);
		assertFalse(Start.texts().contains(info.getString(R.string.doorbell_setting_dev_info_checking_latest_fw)));
		Start.until(() -> Start.texts().contains("VDB01"));
		// the OTA server has DB02 for a DoorBell: the bell takes the upgrade
		infoItems.performItemClick(null, 1, 1);
		// The second tap shows the need-upgrade message, msg1 followed by the current version
		// VDB01.
		Start.until(() -> Start.texts().contains(info.getString(R.string.doorbell_setting_dev_info_need_upgrade_msg1) + "VDB01"));
		Start.click(info.getString(R.string.btn_ok));
		// Waits for the dialog with the fixed upgrade title, then dismisses it so the rename can
		// use the info screen.
		Start.until(() -> "正在升级".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		infoItems.performItemClick(null, 0, 0);
		DevNameSettingActivity name = Start.await(DevNameSettingActivity.class);
		((EditText) name.findViewById(R.id.et_devname)).setText("Gate");
		name.findViewById(R.id.btn_save).performClick();
		// Saving returns to the info screen, where the new name must show and also be stored in
		// the SDK's list.
		Start.await(DoorBellInfoActivity.class);
		Start.until(() -> Start.texts().contains("Gate"));
		assertEquals("Gate", LinkBellSdk.getInstance().getDeviceList().get(0).mDevName);
		// Finishing info leaves the settings screen on top for the loop below.
		info.finish();

		// 50 Hz is set on the bell and read back, then 60 Hz again
		for (int position : new int[] {1, 0}) {
			Start.await(DoorBellSettingActivity.class);
			items.performItemClick(null, 1, 1);
			PwrFreqActivity freq = Start.await(PwrFreqActivity.class);
			Spinner spinner = (Spinner) freq.findViewById(R.id.sp_power_freq);
			// Waits until the connecting text is gone, then gives the spinner 500 ms to take the
			// value read from the bell.
			Start.until(() -> !Start.texts().contains(freq.getString(R.string.ConnectingDot3)));
			Start.run(500);
			// Position 1 is 50 Hz and 0 is 60 Hz: round one sets 1 and expects 1 - 1 = 0 read back
			// first, and round two expects 1, the 50 Hz saved in round one.
			assertEquals(1 - position, spinner.getSelectedItemPosition());
			spinner.setSelection(position);
			freq.findViewById(R.id.btn_pwr_freq_save).performClick();
			// Waits for destruction so the next round's await finds settings on top again.
			Start.until(() -> freq.isDestroyed());
		}
	}

	@Test
	public void albumShowsPhotosAndPlaysAndDeletesVideos() throws Exception {
		// Photos go in Life-snap and videos in Life-record under DCIM/Life, created before the
		// menu opens the album.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Life");
		new File(dir, "Life-snap").mkdirs();
		new File(dir, "Life-record").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "Life-snap/2026-01-01 10.00.00.jpg"));
		Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		File video = new File(dir, "Life-record/2026-01-01 10.00.05.mp4");
		// The video is empty, since only its path is checked in the player.
		new FileOutputStream(video).close();
		menu(3);
		AlbumActivity album = Start.await(AlbumActivity.class);
		album.findViewById(R.id.layout_photos).performClick();
		PhotoListActivity photos = Start.await(PhotoListActivity.class);
		assertEquals(1, ((GridView) photos.findViewById(R.id.gv_photos)).getAdapter().getCount());
		photos.finish();
		Start.await(AlbumActivity.class).findViewById(R.id.layout_videos).performClick();
		VideoListActivity videos = Start.await(VideoListActivity.class);
		ListView list = (ListView) videos.findViewById(R.id.lv_video_list);
		list.performItemClick(null, 0, 0);
		VideoPlayerActivity player = Start.await(VideoPlayerActivity.class);
		// The VideoView is the first child of video_player, and its shadow records the path it was
		// given.
		VideoView view = (VideoView) ((ViewGroup) player.findViewById(R.id.video_player)).getChildAt(0);
		assertEquals(video.getPath(), shadowOf(view).getVideoPath());
		player.finish();
		Start.await(VideoListActivity.class);
		// The row's second child holds the swipe menu, whose first item deletes; OK confirms it.
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		Start.click(videos.getString(R.string.btn_ok));
		// Lets the deletion run before checking the file and the emptied adapter.
		Start.run(200);
		assertFalse(video.exists());
		assertTrue(list.getAdapter().isEmpty());
	}
}
