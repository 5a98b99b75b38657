/*
 * Logs a stored account in, opens the community tab and checks its fragment, found by the tag
 * page3, which holds two pull-to-refresh lists in separate layouts that share the view id
 * listView. The selector list shows first, and the circle radio button swaps which list is
 * visible. A simulated downward drag on the circle list must start a refresh that finishes shortly
 * after.
 */
package com.dortevex.life.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dortevex.life.R;
import com.dortevex.life.Start;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The community page's two lists; a pull refreshes and completes. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFragmentTest {

	@Test
	public void circleTabShowsItsListAndAPullCompletes() throws Exception {
		HomeActivity home = (HomeActivity) Start.launch(Start.account("secret1"), "secret1");
		home.findViewById(R.id.communityTab).performClick();
		View page = home.getSupportFragmentManager().findFragmentByTag("page3").getView();
		PullToRefreshListView selector = (PullToRefreshListView) page.findViewById(R.id.selectorLayout).findViewById(R.id.listView);
		// Each layout holds a list with the same id, so each lookup starts from its own container;
		// a lookup from the page itself would return only the first match.
		PullToRefreshListView circle = (PullToRefreshListView) page.findViewById(R.id.circleLayout).findViewById(R.id.listView);
		// one pull header row above the rows
		assertEquals(3, ((ListView) selector.findViewById(android.R.id.list)).getCount());
		assertTrue(selector.isShown() && !circle.isShown());
		page.findViewById(R.id.circleRadioButton).performClick();
		Start.run(100);
		assertTrue(circle.isShown() && !selector.isShown());
		// Counting the header row as before, five here means four circle rows.
		assertEquals(5, ((ListView) circle.findViewById(android.R.id.list)).getCount());
		// The events drag at x 100 from y 10 to y 600, a 590 pixel pull, and release at the
		// bottom.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		assertTrue(circle.isRefreshing());
		Start.run(50);
		assertTrue(!circle.isRefreshing());
	}
}
