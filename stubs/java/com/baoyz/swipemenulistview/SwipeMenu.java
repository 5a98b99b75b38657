// Stand-in for SwipeMenu of the SwipeMenuListView library (com.baoyz.swipemenulistview),
// written from the app's calls only: the items one row reveals, in the order added.
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}
}
