/*
 * Base screen for the order lists. Each subclass passes a list to fill, the JSON key of the array
 * to read, and a details screen or null. onResume calls the subclass's load(), and its handler
 * replaces mItems with the entries accept() lets through before refreshing the adapter. Each row
 * shows type and question over detail().
 */
package com.dortevex.life.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.user.User;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of after-sales orders from one WebService query, reloaded on each resume into the
 * subclass's static list. A tap opens the details screen with the row's "position".
 */
abstract class CustomerListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	private final List<JSONObject> mItems;
	private final String mKey;
	private final Class<?> mDetails;

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only their two texts are rewritten for the new
			// position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
			}
			JSONObject item = getItem(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(item.optString("type") + "  " + item.optString("question"));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(detail(item));
			return convertView;
		}
	};

	/**
	 * items is kept by reference, so a subclass that passes a static list sees that same list
	 * refilled by this screen.
	 */
	CustomerListActivity(List<JSONObject> items, String key, Class<?> details) {
		mItems = items;
		mKey = key;
		mDetails = details;
	}

	/** Sends the query for this user. */
	abstract void load(String username, JsonHttpResponseHandler handler);

	/** Whether an answered entry is listed. */
	boolean accept(JSONObject item) {
		return true;
	}

	/** Second line of a row. */
	String detail(JSONObject item) {
		return CustomerTimeUtil.formatTime(item.optLong("applytime"));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		load(User.get(this).getUsername(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The list is cleared only when an answer arrives, so on failure the previous rows
				// stay; a missing key leaves the list empty.
				mItems.clear();
				JSONArray array = response.optJSONArray(mKey);
				for (int i = 0; array != null && i < array.length(); i++) {
					// accept() sees each entry; CustomerConsumptionActivity uses it to keep only
					// paid ones.
					if (accept(array.optJSONObject(i))) {
						mItems.add(array.optJSONObject(i));
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no details class, taps do nothing; the position passed indexes the filtered list.
		if (mDetails != null) {
			startActivity(new Intent(this, mDetails).putExtra("position", position));
		}
	}
}
