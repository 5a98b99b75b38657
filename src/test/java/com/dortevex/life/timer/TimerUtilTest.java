/*
 * Checks the rules that the timer screens depend on. Repeat masks are turned into day names and
 * indexes: bit i is row i of the weeks array, with Sunday at row 0. For each model the timer
 * provider supports, the catalogue must list as many timer labels as timer actions, and a switch's
 * actions must follow the on/off pattern per channel.
 */
package com.dortevex.life.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.dortevex.life.R;
import com.dortevex.life.device.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules the timer screens rest on: repeat bit i is row i of the weeks arrays (Sunday first); the catalogue's timer actions. */
@RunWith(RobolectricTestRunner.class)
public class TimerUtilTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void repeatMasksNameTheirDays() {
		// A zero mask has no days, so the repeat text is null rather than empty.
		assertNull(TimerUtil.convertToRepeatString(context, 0));
		assertEquals(context.getString(R.string.weekday), TimerUtil.convertToRepeatString(context, 0x3e));
		assertEquals(context.getString(R.string.weekend), TimerUtil.convertToRepeatString(context, 0x41));
		assertEquals(context.getString(R.string.everyday), TimerUtil.convertToRepeatString(context, 0x7f));
		String[] weeks = context.getResources().getStringArray(R.array.weeks);
		assertEquals(context.getString(R.string.sunday), weeks[0]);
		// Mask 5 is bits 0 and 2, so Sunday and Tuesday, joined with "、" after the week prefix.
		assertEquals(context.getString(R.string.week) + weeks[0] + "、" + weeks[2], TimerUtil.convertToRepeatString(context, 5));
		assertEquals("1,2,3,4,5", TimerUtil.convertToRepeatStringIndex(context, 0x3e));
		assertEquals("0,6", TimerUtil.convertToRepeatStringIndex(context, 0x41));
		// 0x1f is bits 0–4, Sunday to Thursday.
		assertEquals("0,1,2,3,4", TimerUtil.convertToRepeatStringIndex(context, 0x1f));
	}

	@Test
	public void timerModelsHaveParallelActionsAndLabels() {
		// The device catalogue has to be loaded before any description can be looked up.
		DeviceUtil.loadConfig(context, R.xml.devices);
		for (String model : new TimerServiceProvider().getSupportModel()) {
			Bundle description = DeviceUtil.getDeviceDescription(model);
			// Equal lengths let a label's row index also select its action.
			assertEquals(model, context.getResources().getStringArray(description.getInt("timerLabels")).length,
					context.getResources().getStringArray(description.getInt("timerActions")).length);
		}
		// a switch channel's timer is action 2*channel (on) or 2*channel+1 (off)
		assertEquals("[s1=1, s1=0, s2=1, s2=0, s3=1, s3=0]", java.util.Arrays.toString(context.getResources()
				.getStringArray(DeviceUtil.getDeviceDescription("jd-ltswh01").getInt("timerActions"))));
	}
}
