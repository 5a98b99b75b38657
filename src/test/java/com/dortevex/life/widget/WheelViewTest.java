/*
 * Checks that a cyclic WheelView of 1 to 12 set on item 12 wraps around when dragged. The drag
 * goes upward by one row plus 5 pixels and is then released. After the main looper runs for a
 * second, the wheel must be at index 0, showing "1", and have reported exactly one finished
 * scroll.
 */
package com.dortevex.life.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	@Test
	public void draggingOneRowUpPastTheLastItemWrapsAndFinishes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WheelView wheel = new WheelView(activity, null);
		activity.setContentView(wheel);
		wheel.setCyclic(true);
		wheel.setAdapter(new NumericWheelAdapter(1, 12));
		wheel.setCurrentItem(11);
		assertEquals("12", wheel.getAdapter().getItem(wheel.getCurrentItem()));
		final int[] finished = new int[1];
		wheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView w) {
			}

			@Override
			public void onScrollingFinished(WheelView w) {
				finished[0]++;
			}
		});
		// One row is the current text size plus the additional item height; moving from y 300 to
		// 300 - row - 5 passes one full row with 5 pixels to spare.
		int row = wheel.TEXT_SIZE_CURRENT + wheel.ADDITIONAL_ITEM_HEIGHT;
		touch(wheel, MotionEvent.ACTION_DOWN, 0, 300);
		touch(wheel, MotionEvent.ACTION_MOVE, 1000, 300 - row - 5);
		touch(wheel, MotionEvent.ACTION_UP, 2000, 300 - row - 5);
		// Advances the paused main looper by one second so any settling scroll completes before
		// the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, wheel.getCurrentItem());
		assertEquals("1", wheel.getAdapter().getItem(wheel.getCurrentItem()));
		assertEquals(1, finished[0]);
	}

	/**
	 * Event times are fixed at 0, 1000 and 2000 ms, not clock time; each event is recycled after
	 * dispatch because MotionEvent.obtain takes it from a pool.
	 */
	private static void touch(WheelView wheel, int action, long time, float y) {
		MotionEvent event = MotionEvent.obtain(0, time, action, 10, y, 0);
		wheel.dispatchTouchEvent(event);
		event.recycle();
	}
}
