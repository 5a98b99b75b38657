package com.handmark.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {

	@Test
	public void rowsCountTheHeaderAndPullsRefreshInTheirDirection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView view = new PullToRefreshListView(activity, null);
		activity.setContentView(view);
		view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b")));
		final List<Object> clicked = new ArrayList<Object>();
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				clicked.add(position);
				clicked.add(parent.getAdapter().getItem(position));
			}
		});
		final List<PullToRefreshBase.Mode> refreshes = new ArrayList<PullToRefreshBase.Mode>();
		view.setMode(PullToRefreshBase.Mode.BOTH);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshes.add(refreshView.getCurrentMode());
			}
		});
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) view.findViewById(android.R.id.list);
		assertEquals(3, list.getCount());
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals(Arrays.<Object>asList(1, "a"), clicked);

		pull(view, 10, 400);
		assertTrue(view.isRefreshing());
		view.onRefreshComplete();
		assertFalse(view.isRefreshing());
		pull(view, 400, 10);
		view.onRefreshComplete();
		pull(view, 10, 30);
		assertFalse(view.isRefreshing());
		assertEquals(Arrays.asList(PullToRefreshBase.Mode.PULL_FROM_START, PullToRefreshBase.Mode.PULL_FROM_END), refreshes);
	}

	private static void pull(View view, float fromY, float toY) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(0, i * 10, actions[i], 10, i == 0 ? fromY : toY, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
