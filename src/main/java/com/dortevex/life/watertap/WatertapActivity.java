/*
 * Water tap device screen: a MainDeviceActivity that also accepts pull-to-refresh callbacks from
 * PullToRefreshBase views.
 */
package com.dortevex.life.watertap;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.dortevex.life.device.MainDeviceActivity;

public class WatertapActivity extends MainDeviceActivity implements PullToRefreshBase.OnRefreshListener {

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
	}
}
