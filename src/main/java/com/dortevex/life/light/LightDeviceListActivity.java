/*
 * Lists local light devices of one fixed model and type that are not yet in the group, and adds
 * one or all of them to that group on the server. setValue reads the device provider once in
 * onCreate, skips udids already in LightCreateGroupActivity.mDeviceList, and fills this screen's
 * own list, which the adapter draws by jid lookup. A row tap sends one udid, while the action
 * sheet sends every matching local device. After any response the screen closes, and the group
 * screen's onResume reloads its members.
 */
package com.dortevex.life.light;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dortevex.life.R;
import com.dortevex.life.core.NavigationBarActivity;
import com.dortevex.life.device.DeviceMetaData;
import com.dortevex.life.device.DeviceUtil;
import com.dortevex.life.user.User;
import com.dortevex.life.util.Util;
import com.dortevex.life.widget.ActionSheet;
import com.dortevex.life.widget.MyProgressDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jxmpp.util.XmppStringUtils;

public class LightDeviceListActivity extends NavigationBarActivity implements AdapterView.OnItemClickListener {

	private static final int REQUEST_CODE = 765;
	private static final String SORT_ORDER = "online DESC,model,type,name";

	private static final String[] from = {
			"name",
			"model",
			"online"
	};

	private static final int[] to = {
			R.id.name,
			R.id.icon,
			R.id.message
	};

	private static final String TAG = LightDeviceListActivity.class.getSimpleName();
	private String mGroup;
	private String mGroupId;
	private String mType;
	private String mModel;
	private List<String> mDeviceList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_list);
		setRightButtonResource(R.drawable.ic_add_selector);
		setTitle(R.string.title_activity_device_list);

		mModel = getIntent().getStringExtra("com.dortevex.EXTRA_MODEL");
		mType = getIntent().getStringExtra("com.dortevex.EXTRA_TYPE");
		mGroup = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP");
		mGroupId = getIntent().getStringExtra("com.dortevex.EXTRA_GROUP_ID");

		// deviceList
		PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.listView);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// A pull does not query anything again; it only ends the refresh indicator after
				// 2000 ms. isFinishing is checked first so a screen that is closing is left alone.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshView.onRefreshComplete();
								}
							});
						}
					}
				}, 2000);
			}
		});
		setValue();
	}


	@Override
	protected void onRightButtonClick(View v) {
		super.onRightButtonClick(v);
		ActionSheet actionSheet = new ActionSheet(this);
		actionSheet.addMenuItem(R.string.light_device_list_add_all, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes every provider row matching the fixed model and type, not only the rows
				// shown, so current members are sent as well. The array is sized to the row count,
				// so each row fills one slot.
				Cursor c = getCursor();
				String[] udids = new String[c.getCount()];
				int i = 0;
				while (c.moveToNext()) {
					String jid = c.getString(c.getColumnIndex("jid"));
					// parseLocalpart keeps the part before "@"; for example, "abc@host" gives
					// "abc".
					udids[i] = XmppStringUtils.parseLocalpart(jid);
					i++;
				}
				c.close();
				addGroupChild(mGroupId, udids);
			}
		});
		actionSheet.show();
	}

	/**
	 * The model and type are fixed here, not taken from the mModel and mType extras. Rows come
	 * back with online devices first, then ordered by model, type and name, and that order becomes
	 * the list order.
	 */
	private Cursor getCursor() {
		String model = "jd-l5c";
		String type = "light";
		ContentResolver resolver = getContentResolver();
		return resolver.query(DeviceMetaData.CONTENT_URI, null, "model=? and type=?", new String[]{model, type}, SORT_ORDER);
	}


	/**
	 * Despite its name, exist stays true only when the udid is not already a group member; the
	 * match ignores case. This runs once, from onCreate, so the list is not rebuilt while the
	 * screen is open.
	 */
	private void setValue() {
		Cursor c = getCursor();
		while (c.moveToNext()) {
			String udid = XmppStringUtils.parseLocalpart(c.getString(c.getColumnIndex("jid")));

			boolean exist = true;
			for (int i = 0; i < LightCreateGroupActivity.mDeviceList.size(); i++) {
				if (udid.equalsIgnoreCase(LightCreateGroupActivity.mDeviceList.get(i))) {
					exist = false;
					break;
				}
			}
			if (exist) {
				mDeviceList.add(udid);
			}

		}
		c.close();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The pull-to-refresh list counts its header row as position 0, so the first device is at
		// position 1.
		String udid = mDeviceList.get(position - 1);
		String[] udids = new String[1];
		udids[0] = udid;
		addGroupChild(mGroupId, udids);
	}


	/**
	 * Builds the same bracketed udid list as the remove requests in LightCreateGroupActivity. Each
	 * outcome handled below dismisses the dialog and calls onBackPressed, returning the user to
	 * the group screen.
	 */
	private void addGroupChild(String groupid, String[] udids) {
		final MyProgressDialog dialog = MyProgressDialog.show(this);
		final User mUser = User.get(this);
		String url = "http://" + mUser.getServerHost() + ":9090/plugins/life/user/group/devices/add";
		RequestParams params = new RequestParams();
		params.add("groupid", groupid);
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < udids.length; i++) {
			sb.append(udids[i]);
			if (i < udids.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]");

		params.add("udids", sb.toString());
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient(Util.getDefaultSchemeRegistry(this));
		asyncHttpClient.get(this, url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				dialog.dismiss();
				onBackPressed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				throwable.printStackTrace();
				dialog.dismiss();
				onBackPressed();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				dialog.dismiss();
				onBackPressed();
			}
		});
	}

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public String getItem(int position) {
			return mDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoldr viewHolder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_device, null);
				viewHolder = new ViewHoldr();

				viewHolder.name = (TextView) convertView.findViewById(R.id.name);
				viewHolder.message = (TextView) convertView.findViewById(R.id.message);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.icon);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHoldr) convertView.getTag();
			}

			String jid = mDeviceList.get(position) + "@" + getString(R.string.xmpp_service);
			// Runs one provider query per bound row. If no record is found, a recycled row keeps
			// the values it showed before. Here the icon uses the device's own model.
			Cursor c = getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{jid}, null);

			if (c.moveToFirst()) {
				viewHolder.name.setText(c.getString(c.getColumnIndex("name")));
				boolean online = c.getInt(c.getColumnIndex("online")) == 1;
				viewHolder.message.setText(online ? R.string.my_online : R.string.my_offline);
				viewHolder.image.setImageResource(DeviceUtil.getDeviceIcon(c.getString(c.getColumnIndex("model")), online));
			}
			c.close();

			return convertView;
		}

	};

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	private class ViewHoldr {
		private TextView name;
		private TextView message;
		private ImageView image;
	}

}
