/*
 * One test opens the camera's settings from its live view and sets one option in each of several
 * pick lists. It then formats the storage and, if an update is offered, confirms it. Finally it
 * picks a time zone on TUTKTimezoneActivity and waits until the settings screen shows the values
 * read back from the camera. The helpers text and choose read a field and pick a list item on
 * whatever Activity is passed.
 */
package com.dortevex.life.tutk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: the TUTK camera's settings and time zone, from its live view's menu. */
@RunWith(RobolectricTestRunner.class)
public class TUTKCameraSettingActivityTest {

	@Test
	public void setsTheCameraUpgradesItAndSetsItsTimeZone() throws Exception {
		Cam.list();
		Dj.tap(Cam.TUTK, false);
		final TUTKCameraActivity live = Start.await(TUTKCameraActivity.class);
		// The menu is opened only once the snapshot button is enabled, which the test takes as the
		// live view being ready.
		Start.until(() -> live.findViewById(R.id.snapshotTextView).isEnabled());
		Dj.right();
		Start.click(live.getString(R.string.title_activity_tutkcamera_setting));
		final TUTKCameraSettingActivity set = Start.await(TUTKCameraSettingActivity.class);
		// Both fields are filled from the camera's replies, so waiting for them keeps the model
		// and vendor check from reading empty text.
		Start.until(() -> text(set, R.id.timezoneTextView).length() > 0 && text(set, R.id.systemVersionTextView).length() > 0);
		assertEquals("IPCAM TUTK", text(set, R.id.modelTextView) + " " + text(set, R.id.venderTextView));

		// Each call picks a list index, and the text shown for these picks is checked at the end:
		// "High", "Mirror", "Night", "Max" and "Full time".
		choose(set, R.id.videoQualityTextView, 1);
		choose(set, R.id.videoFlipTextView, 2);
		choose(set, R.id.videoEviromentTextView, 3);
		choose(set, R.id.motionDetectionTextView, 4);
		choose(set, R.id.recordModeTextView, 1);
		// Clicking the storage row formats the card; success is seen only through the latest
		// toast.
		set.findViewById(R.id.storageLinearLayout).performClick();
		Start.until(() -> set.getString(R.string.tips_format_sdcard_success).equals(ShadowToast.getTextOfLatestToast()));
		// The upgrade is taken only when the new-version marker is visible. The test then waits
		// for that marker to become GONE, so a camera with nothing to offer skips this step.
		if (set.findViewById(R.id.new1TextView).getVisibility() == View.VISIBLE) {
			set.findViewById(R.id.systemUpgradeButton).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Start.until(() -> set.findViewById(R.id.new1TextView).getVisibility() == View.GONE);
		}

		set.findViewById(R.id.timezoneButton).performClick();
		TUTKTimezoneActivity zones = Start.await(TUTKTimezoneActivity.class);
		// The index comes from the same string array the zone list is built from. If the name were
		// missing, indexOf would give -1 and the click would go to position -1.
		int shanghai = Arrays.asList(zones.getResources().getStringArray(R.array.TimeZoneName)).indexOf("GMT+08:00 Shanghai");
		ListView list = (ListView) zones.findViewById(R.id.listView);
		list.performItemClick(null, shanghai, shanghai);
		// back on the settings, what the camera now says
		Start.await(TUTKCameraSettingActivity.class);
		Start.until(() -> "Asia/Shanghai".equals(text(set, R.id.timezoneTextView)));
		// All six fields are joined with single spaces and compared in one go. Any field still
		// holding an old value keeps the wait going.
		Start.until(() -> "High Mirror Night Max Full time 1.0.0.2".equals(text(set, R.id.videoQualityTextView) + " " + text(set, R.id.videoFlipTextView) + " "
				+ text(set, R.id.videoEviromentTextView) + " " + text(set, R.id.motionDetectionTextView) + " "
				+ text(set, R.id.recordModeTextView) + " " + text(set, R.id.versionTextView)));
		// After the settings are read back, the upgrade button must not be clickable, whether or
		// not an upgrade was run above.
		assertTrue(!set.findViewById(R.id.systemUpgradeButton).isClickable());
	}

	/**
	 * Reads the current text of a TextView on the given Activity; the id must belong to a TextView
	 * or the cast fails.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps a setting's row and picks an item of its list. */
	private static void choose(Activity a, int id, int item) throws Exception {
		((View) a.findViewById(id).getParent()).performClick();
		// The row click opens an AlertDialog, and the item is clicked on the latest one. Each
		// choose call must therefore open its own dialog before the next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Runs 100 ms so the pick is handled before the next row is tapped.
		Start.run(100);
	}
}
