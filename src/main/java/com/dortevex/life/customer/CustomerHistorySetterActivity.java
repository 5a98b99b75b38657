/*
 * Lists the orders a setter has already dealt with, reloaded on each resume from
 * querySetterHistory's "dealed" array. A tap opens CustomerHistoryDetailsSetterActivity with the
 * row's position.
 */
package com.dortevex.life.customer;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.api.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Setter: the orders already dealt with (querySetterHistory "dealed").
 */
public class CustomerHistorySetterActivity extends CustomerListActivity {
	/**
	 * Static list that the base class clears and refills on each successful load.
	 */
	public static List<JSONObject> mList = new ArrayList<JSONObject>();

	public CustomerHistorySetterActivity() {
		super(mList, "dealed", CustomerHistoryDetailsSetterActivity.class);
	}

	@Override
	void load(String username, JsonHttpResponseHandler handler) {
		WebService.querySetterHistory(username, handler);
	}
}
