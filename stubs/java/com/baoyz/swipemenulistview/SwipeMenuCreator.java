// Stand-in for SwipeMenuCreator of the SwipeMenuListView library (com.baoyz.swipemenulistview),
// written from the app's calls only: fills the menu of each row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
