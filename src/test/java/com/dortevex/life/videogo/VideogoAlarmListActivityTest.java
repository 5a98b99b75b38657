/*
 * Opens the alarm list from the live view's menu. Its second row must match the newest alarm in
 * the cloud. The test opens that alarm's image screen and checks the alarm extra, then deletes the
 * same alarm through the long-press dialog. It waits until the cloud's newest alarm changes and
 * the list no longer shows the deleted alarm's time. The helper newest reads one alarm from the
 * cloud, for camera C10000001, for the current day.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;
import com.dortevex.life.videogo.ui.message.EZMessageImageActivity;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZAlarmInfo;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: the EZVIZ camera's alarms of today, from its live view's menu: a picture opened, one deleted. */
@RunWith(RobolectricTestRunner.class)
public class VideogoAlarmListActivityTest {

	@Test
	public void listsTodaysAlarmsShowsOneAndDeletesOne() throws Exception {
		String menu = Cam.ezviz().getString(R.string.door_notification_message);
		Dj.right();
		Start.click(menu);
		final ListView rows = (ListView) Start.await(VideogoAlarmListActivity.class).findViewById(android.R.id.list);
		// At least two rows must load, and the list must hold at most 11 rows.
		Start.until(() -> rows.getAdapter().getCount() > 1);
		assertTrue(rows.getAdapter().getCount() <= 11);
		// The newest alarm is read before the click, so the check below compares the same alarm.
		EZAlarmInfo newest = newest();
		rows.performItemClick(null, 1, 1);
		// The image screen receives the alarm as a parcelable extra, and its id must be that of
		// the newest alarm.
		assertEquals(newest.getAlarmId(), Start.await(EZMessageImageActivity.class).getIntent()
				.<EZAlarmInfo>getParcelableExtra("com.videogo.EXTRA_ALARM_INFO").getAlarmId());
		Start.top().finish();
		Start.await(VideogoAlarmListActivity.class);
		// The long-press listener is called directly for position 1 with a null view.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		// In this dialog the negative button performs the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The delete is confirmed by the cloud's newest alarm id changing, not by the list.
		Start.until(() -> !newest.getAlarmId().equals(newest().getAlarmId()));
		Start.run(200);
		// Each alarm's start time appears in the screen's text followed by a line break, so that
		// pair must be gone after the delete.
		assertFalse(Start.texts().contains(newest.getAlarmStartTime() + "\n"));
	}

	/** The camera's newest alarm in the EZVIZ cloud. */
	private static EZAlarmInfo newest() throws Exception {
		// The range runs from hour 0, minute 0 of today up to now. The request asks for page 0
		// with one item, so get(0) is the newest alarm.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		return EzvizAPI.getInstance().getAlarmList("C10000001", 0, 1, start, Calendar.getInstance()).get(0);
	}
}
