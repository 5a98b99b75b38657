/*
 * Lists the normal user's past service requests. Each resume runs queryHistory and fills mHistory
 * from "afterserviceHistorys", and a tap opens CustomerHistoryDetailsActivity with the row's
 * position.
 */
package com.dortevex.life.customer;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.api.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Normal user: the past service requests (queryHistory "afterserviceHistorys").
 */
public class CustomerHistoryActivity extends CustomerListActivity {
	/**
	 * Static list that the base class clears and refills on each successful load.
	 */
	public static List<JSONObject> mHistory = new ArrayList<JSONObject>();

	public CustomerHistoryActivity() {
		super(mHistory, "afterserviceHistorys", CustomerHistoryDetailsActivity.class);
	}

	@Override
	void load(String username, JsonHttpResponseHandler handler) {
		WebService.queryHistory(username, handler);
	}
}
