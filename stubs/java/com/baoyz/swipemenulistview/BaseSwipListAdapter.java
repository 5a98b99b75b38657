// Stand-in for BaseSwipListAdapter of the SwipeMenuListView library (com.baoyz.swipemenulistview),
// written from the app's calls only: the base of adapters shown in a SwipeMenuListView.
package com.baoyz.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {
}
