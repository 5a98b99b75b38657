/*
 * Screen that fetches a list of instruction entries from the server once on creation and shows
 * each entry's title. Tapping an entry opens InstructionWebviewActivity with that entry's title
 * and url. The list lives in mUrls; the network callback fills it and refreshes the adapter, which
 * reads from the same list.
 */
package com.dortevex.life.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstructionActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Holds one JSON object per server entry. Entries can be null, because optJSONObject returns
	 * null for an element that is not an object.
	 */
	private List<JSONObject> mUrls = new ArrayList<JSONObject>();
    private ListView mListView;

    /**
     * getView inflates a new row on every call and does not reuse convertView.
     */
    private BaseAdapter mAdpater = new BaseAdapter(){
		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public JSONObject getItem(int position) {
			return mUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = getLayoutInflater().inflate(R.layout.item_contact_text_view, null);
            TextView textView = (TextView) view.findViewById(R.id.phoneNumberTextView);
			JSONObject item = getItem(position);
			// A null entry shows the door_add_contacts text instead of a title.
			if(item == null) {
				textView.setText(R.string.door_add_contacts);
			} else {
                textView.setText(item.optString("title"));
			}
			return view;
		}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_instruction);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdpater);
        mListView.setOnItemClickListener(this);

        getInstructionList();

	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Tapping a null entry does nothing.
        JSONObject item = mUrls.get(position);
        if (item == null) {
            return;
        }
        Intent it = new Intent(this ,InstructionWebviewActivity.class);

        it.putExtra("title",item.optString("title"));
        it.putExtra("url",item.optString("url"));

        startActivity(it);

    }


	private void getInstructionList(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.post(this, "http://" + getString(R.string.xmpp_host) + "/jdsmart/introduction/list/jdsmart", null, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only a JSON body whose "code" is 200 updates the list; any other code leaves the
                // current entries.
                if (response.optInt("code") == 200) {

                    JSONArray array = response.optJSONArray("introductions");

                    // An empty array leaves the previous entries in place instead of clearing
                    // them.
                    if(array.length() > 0) {
                        mUrls.clear();
                        for (int i = 0; i < array.length(); i++) {
                            mUrls.add(array.optJSONObject(i));
                        }
                    }
                    // The adapter is refreshed even when the array was empty.
                    mAdpater.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures only call the parent handler, so the list stays as it was and no
                // message is shown.
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });


    }
	
}
