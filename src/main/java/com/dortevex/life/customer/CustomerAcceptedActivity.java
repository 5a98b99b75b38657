/*
 * Lists the orders a setter can claim. On each resume the base class runs queryAggly and refills
 * mList from the "afterserviceList" array.
 */
package com.dortevex.life.customer;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.api.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Setter: the orders waiting to be claimed (queryAggly "afterserviceList").
 */
public class CustomerAcceptedActivity extends CustomerListActivity {
	/**
	 * Static and shared with the base class, which clears and refills it on each successful load.
	 */
	public static List<JSONObject> mList = new ArrayList<JSONObject>();

	public CustomerAcceptedActivity() {
		super(mList, "afterserviceList", CustomerAcceptedDetailsActivity.class);
	}

	@Override
	void load(String username, JsonHttpResponseHandler handler) {
		WebService.queryAggly(username, handler);
	}
}
