/*
 * Opens the camera's advanced settings from the live view's menu. It waits until motion detection
 * shows as on and the SD card list is visible. It then turns detection off and on again, each time
 * waiting until the cloud's device info reports the new defence value. Finally it formats the
 * first card and checks the success toast and the storage status the cloud then reports.
 */
package com.dortevex.life.videogo;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.dortevex.life.device.Dj;
import com.dortevex.life.tutk.Cam;
import com.videogo.openapi.EzvizAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job: the EZVIZ camera's settings, from its live view's menu: motion alarms off and on, the SD card formatted. */
@RunWith(RobolectricTestRunner.class)
public class VideogoCameraSettingActivityTest {

	@Test
	public void disarmsAndArmsTheCameraAndFormatsItsCard() throws Exception {
		String menu = Cam.ezviz().getString(R.string.advanced_setup);
		Dj.right();
		Start.click(menu);
		final VideogoCameraSettingActivity set = Start.await(VideogoCameraSettingActivity.class);
		final CheckBox defence = (CheckBox) set.findViewById(R.id.motionDetectionCheckBox);
		final ViewGroup cards = (ViewGroup) set.findViewById(R.id.SDcardLinearLayout);
		// The test waits for both the checked box and the visible card list, so the clicks below
		// act on loaded data.
		Start.until(() -> defence.isChecked() && cards.getVisibility() == View.VISIBLE);
		defence.performClick();
		// Each click is checked against the cloud's defence value: 0 after the first click and 1
		// after the second.
		Start.until(() -> EzvizAPI.getInstance().getDeviceInfo("C10000001").getDefence() == 0);
		defence.performClick();
		Start.until(() -> EzvizAPI.getInstance().getDeviceInfo("C10000001").getDefence() == 1);

		assertEquals("SD1", ((TextView) cards.getChildAt(0).findViewById(R.id.name)).getText().toString());
		cards.getChildAt(0).findViewById(R.id.sdcardRelativeLayout).performClick();
		// The format starts only after the dialog's positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast text is the app's format-success message.
		Start.until(() -> "格式化成功".equals(ShadowToast.getTextOfLatestToast()));
		// The cloud must report status 3 for the first storage entry once the format is done.
		assertEquals(3, EzvizAPI.getInstance().getStorageStatus("C10000001").get(0).getStatus());
	}
}
