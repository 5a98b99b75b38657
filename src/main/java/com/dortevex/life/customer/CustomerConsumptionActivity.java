package com.dortevex.life.customer;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.api.WebService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Normal user: what was paid, from the paid entries of queryHistory with their cost and pay time.
 */
public class CustomerConsumptionActivity extends CustomerListActivity {

	public CustomerConsumptionActivity() {
		super(new ArrayList<JSONObject>(), "afterserviceHistorys", null);
	}

	@Override
	void load(String username, JsonHttpResponseHandler handler) {
		WebService.queryHistory(username, handler);
	}

	@Override
	boolean accept(JSONObject item) {
		return !item.isNull("paytime");
	}

	@Override
	String detail(JSONObject item) {
		return getString(R.string.customer_cost_money, item.optString("cost")) + "  " + CustomerTimeUtil.formatTime(item.optLong("paytime"));
	}
}
